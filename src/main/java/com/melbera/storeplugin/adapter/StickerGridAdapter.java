/*
 * Backs a grid with one module's sticker URL list. Each cell is an ImageView of itemWidth by
 * itemHeight that shows a placeholder until AssetImageLoader loads the asset. The asset path is
 * the URL with the module's root URL and one separator character removed. A null URL list counts
 * as empty.
 */
package com.melbera.storeplugin.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.util.AssetImageLoader;
import com.store.module.StoreOnlineBean;

import java.util.List;

public class StickerGridAdapter extends ArrayAdapter {
    private Activity activity;
    private StoreOnlineBean bean;
    private List<String> stickerUrls;
    private int itemWidth;
    private int itemHeight;
    private boolean ready;

    public StickerGridAdapter(Activity activity, StoreOnlineBean bean, int itemWidth, int itemHeight) {
        super(activity, 0, bean.getStickerUrls());
        this.activity = activity;
        this.stickerUrls = bean.getStickerUrls();
        this.bean = bean;
        this.ready = false;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public String getUrl(int position) {
        // Positions at or beyond the end give null instead of throwing.
        return position < stickerUrls.size() ? stickerUrls.get(position): null;
    }

    public void refresh() {

    }

    @Override
    public int getCount() {
        return stickerUrls != null ? stickerUrls.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        return getUrl(position);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new cell is built only when there is no recycled view; recycled cells keep their size
        // and are reset below.
        if (view == null) {
            view = new ImageView(activity);
            ImageView imageView = (ImageView) view;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
            view.setLayoutParams(params);
        }
        String url = stickerUrls.get(position);
        ImageView imageView = (ImageView) view;
        // Resetting before the load keeps a recycled cell from showing its previous sticker.
        // FIT_XY here replaces the FIT_CENTER set at creation.
        imageView.setImageResource(R.drawable.c3);// 预置占位图片
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        String rootUrl = bean.getRootUrl();
        int rootPathLength = 0;
        if (rootUrl != null) {
            rootPathLength = rootUrl.length() + 1;
        }
        // For example, rootUrl "abc" and url "abc/s1.png" give the asset path "s1.png".
        String s = url.substring(rootPathLength);
        AssetImageLoader.create(activity).setAssetPath(s).loadInto(imageView);
        return view;
    }

    @Override
    public boolean isEmpty() {
        return stickerUrls == null || stickerUrls.size() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

}
