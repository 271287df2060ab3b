/*
 * Inflates one page per BeanHolder and loads its preview assets into a RenderingView. The first
 * '#'-separated path becomes the top image and the second becomes the bottom image; a single path
 * is used for both. When the top image arrives, the adapter marks the position loaded and calls
 * the PageLoadListener, which is how the activity learns it can build the background. Views are
 * kept by position so callers can reach the RenderingView for reveals. getItemPosition consults a
 * holder-to-position map and then a refresh counter to redirect or force page rebuilds on
 * notifyDataSetChanged.
 */
package com.melbera.storeplugin.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.model2.BeanHolder;
import com.melbera.storeplugin.model2.Holder;
import com.melbera.storeplugin.util.AssetImageLoader;
import com.melbera.storeplugin.view.RenderingView;
import com.store.module.StoreOnlineBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PreviewPagerAdapter extends PagerAdapter {
    private static final String TAG = PreviewPagerAdapter.class.getName();

    private int refreshCount;
    private Activity activity;
    private ArrayList<Holder> items;
    /**
     * Positions whose top image has arrived. Entries are never cleared, so a position stays loaded
     * after its page is destroyed.
     */
    private SparseBooleanArray loadedFlags = new SparseBooleanArray();
    private PageLoadListener listener;
    /**
     * Position to RenderingView. A new instantiate for a position overwrites the entry, and
     * destroyItem does not remove it.
     */
    private SparseArray<ImageView> imageViews = new SparseArray<>();
    private Map<Holder, Integer> positionByItem = new HashMap<>();

    public PreviewPagerAdapter(Activity activity, ArrayList<Holder> items) {
        this.activity = activity;
        this.items = items;
        this.refreshCount = 0;
    }

    private void loadTopImage(final String path, final RenderingView view, final int position, final int size) {
        if (view != null) {
            AssetImageLoader.create(activity).setAssetPath(path).loadWithCallback(new AssetImageLoader.LoadCallback() {
                @Override
                public void onLoaded(Bitmap result) {
                    view.setTopImage(result);
                    // Set before notifying, so a later isLoaded(position) returns true.
                    if (!loadedFlags.get(position, false)) {
                        loadedFlags.put(position, true);
                    }
                    if (listener != null) {
                        listener.onPageLoaded(position, true);
                    }
                }

                @Override
                public void onLoadFailed() {

                }
            });
        }
    }

    private void loadBottomImage(final String path, final RenderingView view, final int position) {
        if (view != null) {
            AssetImageLoader.create(activity).setAssetPath(path).loadWithCallback(new AssetImageLoader.LoadCallback() {
                @Override
                public void onLoaded(Bitmap result) {
                    view.setBottomImage(result);
                }

                @Override
                public void onLoadFailed() {

                }
            });
        }
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        int position;
        // Map entries take priority. A view whose tag holder is in the map gets the stored
        // position, and the entry is removed so it applies once. Other views get the default,
        // POSITION_UNCHANGED.
        if (positionByItem.size() > 0) {
            View v = (View) object;
            position = super.getItemPosition(object);
            Object item = v.getTag();
            if (item instanceof Holder) {
                Integer value = positionByItem.remove(item);
                if (value != null) {
                    position = value;
                }
            }
        } else if (refreshCount > 0) {
            // Each call consumes one count and returns POSITION_NONE, so the pager destroys and
            // rebuilds that page.
            refreshCount--;
            position = POSITION_NONE;
        } else {
            position = super.getItemPosition(object);
        }
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = null;
        Holder item = items.get(position);
        if (item instanceof BeanHolder) {
            StoreOnlineBean bean = ((BeanHolder) item).getBean();
            view = LayoutInflater.from(activity).inflate(R.layout.a4, null);
            RenderingView imageView = view.findViewById(R.id.da);
            // Stored before the loads start, so getImageView works for this page right away.
            imageViews.put(position, imageView);

            String preview = bean.getPreview();
            String rootUrl = bean.getRootUrl();
            if (preview != null) {
                String[] previews = preview.split("#");
                if (previews.length > 1) {
                    int rootPathLength = 0;
                    if (rootUrl != null) {
                        rootPathLength = rootUrl.length() + 1;
                    }
                    // Both paths lose the root prefix. For example, rootUrl "r" and preview
                    // "r/a.png#r/b.png" give "a.png" on top and "b.png" below.
                    String p1 = previews[0].substring(rootPathLength);
                    String p2 = previews[1].substring(rootPathLength);
                    loadTopImage(p1, imageView, position, 0);
                    loadBottomImage(p2, imageView, 0);
                } else if (previews.length == 1) {
                    int rootPathLength = 0;
                    if (rootUrl != null) {
                        rootPathLength = rootUrl.length() + 1;
                    }
                    String p = previews[0].substring(rootPathLength);
                    loadTopImage(p, imageView, position, 0);
                    // With a single path, the same image fills both layers.
                    loadBottomImage(p, imageView, 0);
                }
            }
        }
        // Items that are not BeanHolder yield null, and nothing is added to the container.
        if (view != null) {
            container.addView(view);
            // The tag carries the Holder so getItemPosition can map the view back to its item.
            view.setTag(item);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setListener(PageLoadListener listener) {
        this.listener = listener;
    }

    public interface PageLoadListener {
        public void onPageLoaded(int position, boolean success);
    }

    public boolean isLoaded(int position) {
        return loadedFlags.get(position, false);
    }

    public ImageView getImageView(int position) {
        return imageViews.get(position);
    }

}
