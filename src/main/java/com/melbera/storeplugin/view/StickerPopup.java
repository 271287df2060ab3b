/*
 * Shows a full-screen popup holding a horizontally paged, scaled carousel of sticker images loaded
 * from assets. The pack constructor turns the pack's sticker urls into keyed entries and passes
 * them to the list constructor, which inflates the layout, sizes the pager's side margins and
 * attaches the private adapter. The adapter inflates one image page per entry and, when a pack is
 * set, strips the pack's root url from each key to get the asset path. showAt toggles the popup:
 * it shows it when hidden and dismisses it when shown.
 */
package com.melbera.storeplugin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.Application;
import com.melbera.storeplugin.model2.Keyed;
import com.melbera.storeplugin.model2.KeyedValues;
import com.melbera.storeplugin.util.AssetImageLoader;
import com.melbera.storeplugin.util.ScreenUtils;
import com.store.module.StoreOnlineBean;
import com.view.pager.transformer.ScalePageTransformer;

import java.util.ArrayList;
import java.util.List;

public class StickerPopup extends PopupWindow {
    /**
     * 156 dp in pixels, used as each sticker's size in buildStickers and as every page image's
     * width and height; computing it at class load needs the Application instance to exist by
     * then.
     */
    private static final int itemWidth = ScreenUtils.dpToPx(Application.getInstance(), 156.0F);
    private static final int itemMargin = ScreenUtils.dpToPx(Application.getInstance(), 42.0F);
    private Context context;
    private ImageView closeButton;
    private ViewPager viewPager;
    private List<Keyed> stickers = new ArrayList<>();
    private StickerPagerAdapter adapter;
    private boolean compact;
    private StoreOnlineBean bean;

    public StickerPopup(Context context, StoreOnlineBean bean, int index) {
        this(context, buildStickers(bean), index, false);
        // Assigned only after the delegating constructor returns; pages read it when they are
        // instantiated, and with the list constructor it stays null.
        this.bean = bean;
    }


    public StickerPopup(Context context, List<? extends Keyed> stickers, int index, boolean compact) {
        this.context = context;
        this.stickers.addAll(stickers);
        this.compact = compact;
        View view = LayoutInflater.from(this.context).inflate(R.layout.a6, null);
        this.closeButton = view.findViewById(R.id.d3);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout layout = view.findViewById(R.id.dh);
        // Touches anywhere on the surrounding layout go to the pager, so a swipe outside the
        // pager's own bounds still turns pages.
        layout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.onTouchEvent(event);
            }
        });
        this.viewPager = view.findViewById(R.id.di);


        viewPager.setPageMargin(context.getResources().getDimensionPixelSize(R.dimen.c9));
        this.viewPager.setPageTransformer(true, new ScalePageTransformer(0.8974359F));
        // Keeps up to three pages on each side of the current one instantiated rather than
        // destroyed.
        viewPager.setOffscreenPageLimit(3);
        // Compact mode uses fixed 42 dp side margins on the pager.
        if (this.compact) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            params.leftMargin = itemMargin;
            params.rightMargin = params.leftMargin;
            viewPager.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            int margin = context.getResources().getDimensionPixelSize(R.dimen.c8);
            // Centres a 156 dp page: for a 1080 px screen, a c8 value of 30 px and 156 dp = 468
            // px, each side margin is (1080 - 60 - 468) / 2 = 276 px.
            params.leftMargin = (ScreenUtils.getScreenWidth(Application.getInstance()) - (margin * 2) - ScreenUtils.dpToPx(context, 156.0F)) / 2;
            params.rightMargin = params.leftMargin;
            viewPager.setLayoutParams(params);
        }
        this.adapter = new StickerPagerAdapter(this.context, this.stickers);
        viewPager.setAdapter(adapter);
        // The starting page is the index passed in, reached with a smooth scroll.
        this.viewPager.setCurrentItem(index, true);

        setAnimationStyle(R.style.ig);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private static List<Keyed> buildStickers(StoreOnlineBean bean) {
        List<String> urls = bean.getStickerUrls();
        List<Keyed> stickers = new ArrayList<Keyed>();
        // Every entry shares this one array, so all stickers get the same square size.
        int[] wh = new int[]{itemWidth, itemWidth};
        for (String url : urls) {
            stickers.add(new KeyedValues(url, wh));
        }
        return stickers;
    }

    /**
     * Calling this again while the popup is showing closes it instead of showing it twice.
     */
    public void showAt(View parent, int gravity, int x, int y) {
        if (!isShowing()) {
            showAtLocation(parent, gravity, x, y);
        } else {
            dismiss();
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private class StickerPagerAdapter extends PagerAdapter {


        private List<Keyed> stickers;
        private Context context;

        public StickerPagerAdapter(Context context, List<Keyed> stickers) {
            this.context = context;
            this.stickers = stickers;
        }

        @Override
        public int getCount() {
            return stickers.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View child = LayoutInflater.from(context).inflate(R.layout.a7, null);
            ImageView imageView = child.findViewById(R.id.dj);
            String url = stickers.get(position).getKey();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.height = itemWidth;
            params.width = itemWidth;
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // A placeholder stays in the image view until the asset loader replaces it.
            imageView.setImageResource(R.drawable.c3);

            String rootPath = bean == null ? null : bean.getRootUrl();
            // Example: root "base" and url "base/a/1.png" give offset 5 and asset path "a/1.png".
            // With no root, or no pack as with the list constructor, the whole url is used.
            int offset = rootPath == null ? 0 : rootPath.length() + 1;//1是斜杠的长度
            String assetPath = url.substring(offset);
            AssetImageLoader.create(context).setAssetPath(assetPath).loadInto(imageView);

            // The returned child is the key object that isViewFromObject compares against, and
            // destroyItem removes that same view.
            container.addView(child);
            return child;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
