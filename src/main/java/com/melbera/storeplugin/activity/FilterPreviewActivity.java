/*
 * Shows the child entries of the category module from StoreConfigLoader.getTypeTwoModule in a
 * ViewPager. The selected entry's name, author and story appear below it, with a blurred copy of
 * its preview behind. onCreate must run loadData before initViews, because initViews reads
 * storeBean and items. Page selection and the adapter's load callbacks both go through
 * onPageLoaded. It takes the blurred bitmap from the cache, or starts at most one background task
 * per preview key to build it. Tapping the action layout either shows the update dialog or opens
 * the host's detail screen with the module as JSON.
 */
package com.melbera.storeplugin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.adapter.PreviewPagerAdapter;
import com.melbera.storeplugin.model2.BeanHolder;
import com.melbera.storeplugin.model2.Holder;
import com.melbera.storeplugin.util.AssetImageLoader;
import com.melbera.storeplugin.util.BlurUtil;
import com.melbera.storeplugin.util.PreviewImageWorker;
import com.melbera.storeplugin.util.ScreenUtils;
import com.melbera.storeplugin.util.StoreConfigLoader;
import com.melbera.storeplugin.view.ObservableScrollView;
import com.melbera.storeplugin.view.RenderingView;
import com.store.module.StoreOnlineBean;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterPreviewActivity extends BasePreviewActivity implements View.OnClickListener,
        PreviewPagerAdapter.PageLoadListener, ObservableScrollView.OnScrollChangedListener {
    ObservableScrollView scrollView;
    ImageView previewImage;
    TextView titleView;
    TextView nameView;
    TextView authorView;
    TextView storyView;
    ViewPager pager;
    RelativeLayout actionLayout;

    private ArrayList<Holder> items;
    private PreviewPagerAdapter adapter;
    private int currentIndex = 0;
    private StoreOnlineBean storeBean;
    private PreviewImageWorker bitmapCache; // 模块的预览图缓存
    /**
     * Preview keys with a blur task in flight. A key stays here until its task posts its result,
     * which stops a second task for the same image.
     */
    private HashMap<String, AsyncTask> loadingTasks = new HashMap<>();

    private void initViews() {
        scrollView = findViewById(R.id.ct);
        previewImage = findViewById(R.id.cs);
        titleView = findViewById(R.id.cy);
        nameView = findViewById(R.id.cv);
        authorView = findViewById(R.id.cw);
        storyView = findViewById(R.id.cx);
        pager = findViewById(R.id.cu);
        actionLayout = findViewById(R.id.cz);
        actionLayout.setOnClickListener(this);
        authorView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        authorView.setVisibility(View.GONE);

        scrollView.setOnScrollChangedListener(this);
        titleView.setText(storeBean.getName());

        adapter = new PreviewPagerAdapter(this, items);
        adapter.setListener(this);
        pager.setAdapter(adapter);
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Keeps a 3:4 width-to-height ratio on the screen width minus 60dp. For example, a 1080px
        // screen where 60dp is 180px gives (1080 − 180) × 4 / 3 = 1200px.
        lp.height = (int) ((ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPx(this, 60.0f)) * 4.0f / 3.0f);
        pager.setLayoutParams(lp);
        pager.setPageMargin(ScreenUtils.dpToPx(this, 16.0f));
        // ViewPager raises limits below 1 to 1, so one neighbour on each side is still built.
        pager.setOffscreenPageLimit(0);
        pager.setCurrentItem(currentIndex);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only a real change of page refreshes the texts and background.
                if (currentIndex != position) {
                    currentIndex = position;
                    updateInfo();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a drag starts the current page is revealed, but only if it is a RenderingView
                // whose progress is still 0.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Same reveal rule as onScrollChanged: only a RenderingView whose progress is
                    // still 0 starts its reveal.
                    ImageView imageView = adapter.getImageView(currentIndex);
                    if (imageView != null && imageView instanceof RenderingView
                            && ((RenderingView) imageView).getProgress() == 0.0f) {
                        ((RenderingView) imageView).startReveal();
                    }
                }
            }
        });
        // Fills the initial page, because onPageSelected does not fire for the starting item.
        updateInfo();
    }

    private void loadData() {
        // Only a category module fills items and storeBean, and each child becomes one page in
        // order.
        StoreOnlineBean bean = StoreConfigLoader.getTypeTwoModule();
        if (bean != null) {
            bitmapCache = new PreviewImageWorker(this);

            items = new ArrayList<>();
            if (bean.getType() == StoreOnlineBean.TYPE_CATEGORY) {
                currentIndex = 0;
                ArrayList<StoreOnlineBean> children = bean.getChildModules();
                if (children != null && children.size() > 0) {
                    for (StoreOnlineBean child : children) {
                        // Wrapped as BeanHolder so the adapter and updateInfo can cast back to the
                        // bean.
                        items.add(new BeanHolder(child));
                    }
                }
                storeBean = bean;
            }
        }
    }

    private void updateInfo() {
        // Refreshes the background first. If the page is already loaded, onPageLoaded uses the
        // cache or starts a blur; otherwise the adapter's callback triggers it later.
        onPageLoaded(currentIndex, adapter.isLoaded(currentIndex));
        // The cast holds because loadData adds only BeanHolder items.
        BeanHolder holder = (BeanHolder) items.get(currentIndex);
        StoreOnlineBean bean = holder.getBean();
        nameView.setText(bean.getName());
        authorView.setText(bean.getAuthor());
        storyView.setText(bean.getStory());
    }

    @Override
    public void onPageLoaded(int position, boolean success) {
        // The adapter reports every page it loads, including neighbours, so results for pages
        // other than the current one are dropped.
        if (position == currentIndex) {
            if (success) {
                String preview = null;
                Holder holder = items.get(currentIndex);
                if (holder instanceof BeanHolder) {
                    StoreOnlineBean bean = ((BeanHolder) holder).getBean();
                    String rootUrl = bean.getRootUrl();
                    preview = bean.getPreview();
                    int rootPathLength = 0;
                    if (rootUrl != null) {
                        rootPathLength = rootUrl.length() + 1;
                    }
                    // Strips the root URL plus one separator character. For example, rootUrl "abc"
                    // and preview "abc/x.jpg#abc/y.jpg" give "x.jpg#abc/y.jpg", and the split
                    // below keeps "x.jpg", the same path the adapter loads as the top image.
                    preview = preview.substring(rootPathLength);
                    String[] previews = preview.split("#");
                    if (previews.length > 1) {
                        preview = previews[0];
                    }
                }

                Bitmap bitmap = bitmapCache.getBitmap(preview);
                if (bitmap == null) {
                    // If a task for this key is already running, its result will set the image,
                    // provided the page is still current.
                    if (!loadingTasks.containsKey(preview)) {
                        // Captures the requested position, shadowing the field, so publishBitmap
                        // can compare it with the field's value when the task finishes.
                        final int currentIndex = position;
                        final String key = preview;
                        AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Object[] objects) {
                                return loadAndScale(objects);
                            }

                            @Override
                            protected void onPostExecute(Bitmap result) {
                                publishBitmap(result);
                            }

                            protected Bitmap loadAndScale(Object... params) {
                                Bitmap result;
                                Bitmap bitmap = AssetImageLoader.create(FilterPreviewActivity.this)
                                        .setAssetPath(key)
                                        .loadBitmap();
                                if (bitmap == null) {
                                    result = null;
                                } else {
                                    // Shrinks each side to a fifth before a radius-15 blur, so
                                    // 1000×800 becomes 200×160. The result is cached here so later
                                    // visits skip the task.
                                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 5,
                                            bitmap.getHeight() / 5, false);
                                    result = BlurUtil.blur(scaled, 15, true);
                                    bitmapCache.putBitmap(key, result, true, true);
                                }
                                return result;
                            }

                            protected void publishBitmap(Bitmap result) {
                                // Shown only if the user is still on the page that asked for it;
                                // otherwise it just stays in the cache.
                                if (result != null && currentIndex == FilterPreviewActivity.this.currentIndex) {
                                    previewImage.setImageBitmap(result);
                                }
                                // Removed whatever the result, so a failed load can start a new
                                // task on the next call.
                                loadingTasks.remove(key);
                            }
                        }.execute();
                        // Runs after execute on the main thread. onPostExecute is posted to that
                        // same thread, so this put always precedes the remove in publishBitmap.
                        loadingTasks.put(preview, task);
                    }
                } else {
                    previewImage.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Any scroll of the outer ScrollView starts the current page's reveal under the same
        // progress-0 rule as a drag.
        ImageView imageView = adapter.getImageView(currentIndex);
        if (imageView != null && imageView instanceof RenderingView
                && ((RenderingView) imageView).getProgress() == 0.0f) {
            ((RenderingView) imageView).startReveal();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a1);
        // loadData must come first, since initViews reads storeBean and items.
        loadData();
        initViews();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cz) {
            // While the helper still wants its dialog, the tap only shows it again.
            if (pluginManager.shouldShowDialog()) {
                pluginManager.showDialog();
            } else {
                Intent intent = new Intent();
                // Targets an activity in the host package by explicit class name plus action,
                // passing the module JSON and two integer extras.
                intent.setClassName(pluginManager.getHostPackage(), "com.melbera.camera.service.ViewDetailActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("storeBean", StoreConfigLoader.getTypeTwoModule().toJson());
                intent.putExtra("type", 1);
                intent.putExtra("bean_from", 2);
                intent.setAction("com.android.view.apply");
                // Any exception from startActivity, such as a missing target activity, is ignored
                // and the tap does nothing.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
    }
}
