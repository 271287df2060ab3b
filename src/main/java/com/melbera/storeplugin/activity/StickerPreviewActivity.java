/*
 * Shows a sticker pack's detail screen: the pack comes from StoreConfigLoader, one preview page is
 * built per "#"-separated preview entry, and a sticker grid has square cells sized for four per
 * row. After that an entry transition runs. onCreate sets the layout before initData, because
 * every findViewById in initViews needs the inflated views. The popup flag and popup reference are
 * shared by the grid's click listener, the popup's dismiss listener and onDestroy. Tapping the
 * apply container hands the pack to the host app as JSON, or opens the host download when the host
 * is missing.
 */
package com.melbera.storeplugin.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.adapter.StickerGridAdapter;
import com.melbera.storeplugin.adapter.ViewListPagerAdapter;
import com.melbera.storeplugin.util.AssetImageLoader;
import com.melbera.storeplugin.util.ScreenUtils;
import com.melbera.storeplugin.util.StoreConfigLoader;
import com.melbera.storeplugin.util.TransitionAnimator;
import com.melbera.storeplugin.view.StickerPopup;
import com.store.module.StoreOnlineBean;

import java.util.ArrayList;

public class StickerPreviewActivity extends BasePreviewActivity implements View.OnClickListener{
    //main 贴纸包对象
    private StoreOnlineBean storeBean;
    //preview imageview list
    protected ViewListPagerAdapter pagerAdapter;

    private RelativeLayout detailLayout;//apply container
    private ViewPager previewPager;//preview pager
    private GridView stickerGrid;//Sticker grid
    private StickerGridAdapter stickerAdapter;
    private ScrollView scrollView;//scrolling content view
    private TextView titleView;//title view
    private View overlay;//background view, anchor of the sticker popup
    private StickerPopup popup;
    /**
     * Set when a popup opens and cleared in its dismiss listener, so grid taps made while a popup
     * is open are ignored.
     */
    private boolean popupShowing = false;
    /**
     * One ImageView per preview entry; stays null when the pack has no preview string.
     */
    private ArrayList<View> previewViews;

    /**
     * Without a pack the activity finishes, and neither views nor animation are set up, since both
     * dereference storeBean.
     */
    private void initData(){
        storeBean = StoreConfigLoader.getTypeThreeModule();
        if (storeBean != null){
            initViews();
        }else{
            finish();
        }
        if (storeBean != null){
            startEntryAnimation();
        }
    }

    /**
     * Animates translationY from fromY pixels back to zero, e.g. fromY 200 starts the view 200px
     * below its laid-out spot; startDelay staggers several views.
     */
    private void slideInView(View view, int fromY, int duration, long startDelay){
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", fromY, 0);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.start();
    }

    private void startEntryAnimation(){
        // The placeholder image is loaded only if the transition actually starts; the listener
        // hides the scroll view at start and reveals the pager at the end.
        boolean started = TransitionAnimator.startTransitionAnimation(this, 300,
                new DecelerateInterpolator(), new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Zero alpha here lets animateIn fade the scroll view from 0 to 1.
                        scrollView.setAlpha(0);

                        animateIn();

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        previewPager.setAlpha(1);
                        // Detaches so later runs of the same animator do not call back into this
                        // listener.
                        animator.removeListener(this);
                    }
                });
        if(started) {
            loadPreviewImage();
        }
    }

    private void animateIn(){
        // The pager stays invisible until the transition ends; meanwhile the placeholder from
        // loadPreviewImage covers it.
        previewPager.setAlpha(0);
        View backView = findViewById(R.id.e6);
        int yOffset = ScreenUtils.dpToPx(getApplicationContext(), 75);
        int duration = 360;
        // Timings over a shared 360ms: the back view slides up 75dp after 200ms, and squareView
        // and the grid slide up 77dp after 320ms.
        slideInView(backView, yOffset, duration, 200);
        scrollView.animate().alpha(1).setDuration(duration).start();

        int stuffYOffset = ScreenUtils.dpToPx(getApplicationContext(), 77);
        View squareView = findViewById(R.id.e8);

        slideInView(squareView, stuffYOffset, duration, 320);
        slideInView(stickerGrid, stuffYOffset, duration, 320);

        overlay.setBackgroundColor(Color.TRANSPARENT);
        // The overlay fades from transparent to opaque white as alpha steps 0 to 255, e.g. about
        // 128 halfway through.
        ValueAnimator animator = ValueAnimator.ofInt(0, 255);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                overlay.setBackgroundColor(Color.argb((Integer)valueAnimator.getAnimatedValue(),255,255,255));
            }
        });
        animator.start();
    }

    /**
     * Sizes a placeholder exactly like the pager and loads only the first preview image into it,
     * using the same root-prefix stripping as initViews.
     */
    private void loadPreviewImage(){
        ImageView placeholderView = findViewById(R.id.ea);
        placeholderView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams)placeholderView.getLayoutParams();
        placeholderParams.height = previewPager.getLayoutParams().height;
        placeholderParams.width = previewPager.getLayoutParams().width;
        placeholderView.setLayoutParams(placeholderParams);
        if (storeBean!=null && !TextUtils.isEmpty(storeBean.getPreview())){
            String[] imgs = storeBean.getPreview().split("#");
            placeholderView.setImageResource(R.drawable.c3);
            String rootUrl = storeBean.getRootUrl();
            // Strips the root URL and its separator: with a 10-character rootUrl, the first 11
            // characters go, so root + "/p1.png" becomes "p1.png"; a null rootUrl keeps the whole
            // entry.
            String name = imgs[0].substring(rootUrl == null ? 0 : rootUrl.length() + 1);
            AssetImageLoader.create(this).setAssetPath(name).loadInto(placeholderView);
        }
    }

    private void initViews(){
        detailLayout = findViewById(R.id.cz);
        detailLayout.setOnClickListener(this);

        overlay = findViewById(R.id.e3);
        scrollView = findViewById(R.id.e4);
        //Init previewpager
        previewPager = findViewById(R.id.e5);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)previewPager.getLayoutParams();
        // Full screen width, two thirds as tall, e.g. 1080px wide gives 720px high.
        params.height = (2 * ScreenUtils.getScreenWidth(this)) / 3;
        params.width = ScreenUtils.getScreenWidth(this);
        previewPager.setLayoutParams(params);

        //Init stickergrid
        stickerGrid = findViewById(R.id.e_);

        //Init title view and set its content.
        titleView = findViewById(R.id.e7);
        titleView.setText(storeBean.getName());

        String[] imgs = null;
        // With no preview string, no pager adapter is set.
        if (!TextUtils.isEmpty(storeBean.getPreview())) {
            imgs = storeBean.getPreview().split("#");
            int size = imgs.length;

            previewViews = new ArrayList<>(size);
            //set value of the imgViews
            for (int i = 0; i < size; i++){
                ImageView imgView = new ImageView(this);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Default drawable shown until the asset loader fills in the image.
                imgView.setImageResource(R.drawable.c3);
                String rootUrl = storeBean.getRootUrl();
                String name = imgs[i].substring(rootUrl == null ? 0 : rootUrl.length() + 1);
                AssetImageLoader.create(this).setAssetPath(name).loadInto(imgView);
                previewViews.add(imgView);
            }

            pagerAdapter = new ViewListPagerAdapter(previewViews);
            previewPager.setAdapter(pagerAdapter);
        }

        if (storeBean.getStickerUrls() != null){
            // Five gaps are subtracted for four cells: a 1080px screen with a 20px gap leaves
            // 980px, so each square cell is 245px.
            int cellsWidth = ScreenUtils.getScreenWidth(this) - getResources().getDimensionPixelSize(R.dimen.c_) * 5;
            int width = cellsWidth / 4;
            int height = width;
            stickerAdapter = new StickerGridAdapter(this, storeBean, width, height);
            stickerGrid.setAdapter(stickerAdapter);
            stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The flag blocks a second popup; the dismiss listener resets it and drops the
                    // reference.
                    if (!popupShowing){
                        popupShowing =true;
                        popup = new StickerPopup(StickerPreviewActivity.this ,storeBean,position);
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                popupShowing = false;
                                popup = null;
                            }
                        });
                        // Anchored to the overlay, centered with no offset.
                        popup.showAt(overlay,Gravity.CENTER,0,0);
                    }
                }
            });
        }
        // Posted so it runs after the pending layout, leaving the scroll view at the top once the
        // grid has been filled.
        stickerGrid.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the apply container registers this listener; other ids fall through.
        switch (v.getId()){
            case R.id.cz:
                if(pluginManager.isHostMissing()) {
                    pluginManager.openHostDownload();
                } else {
                    Intent intent = new Intent();
                    intent.setClassName(pluginManager.getHostPackage(), "com.melbera.camera.service.ViewDetailActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The pack is read again from StoreConfigLoader rather than from the field.
                    intent.putExtra("storeBean", StoreConfigLoader.getTypeThreeModule().toJson());
                    intent.putExtra("type", 3);
                    intent.putExtra("bean_from", 2);
                    intent.setAction("com.android.view.apply");
                    try {
                        startActivity(intent);
                    }catch (Exception e){
                        // ignored when the host activity cannot be started
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ao);
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stickerAdapter != null){
            stickerAdapter.refresh();
        }
        // A popup still showing would keep its window on the destroyed activity.
        if (popup != null){
            // Dismissing here also triggers the dismiss listener, clearing the flag and the
            // reference.
            popup.dismiss();
        }
    }
}
