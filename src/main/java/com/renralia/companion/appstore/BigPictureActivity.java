/*
 * Shows a full-screen, swipeable pager of images, taking the URL list from the "bigPicURLList"
 * extra and the start page from "num_id". Each URL is rewritten by
 * AppStoreDeviceInfo.buildThumbnailUrl for the snapshot review size. Each page is a
 * GalleryImageView loaded through the application's imageLoader. A text indicator shows the page
 * as "n/total", and tapping an image closes the screen. onStop tears down the adapter and onStart
 * rebuilds it, returning to the last page selected.
 */
package com.renralia.companion.appstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.appstore.ui.view.touchgallery.GalleryImageView;
import com.renralia.companion.appstore.ui.view.touchgallery.GalleryPagerAdapter;
import com.renralia.companion.appstore.ui.view.touchgallery.GalleryViewPager;
import com.renralia.companion.appstore.util.AppStoreDeviceInfo;
import com.renralia.companion.appstore.util.SystemBarTintHelper;

import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class BigPictureActivity extends Activity implements GalleryViewPager.OnGalleryItemClickListener {

    private GalleryViewPager photoPager;
    private ImagePagerAdapter pagerAdapter;
    private ArrayList<String> imageUrls;
    private int currentIndex;
    private NetworkImageView currentImage;
    private TextView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picture_big_viewpager);
        // On API 19 and later, the status and navigation bars are made translucent and tinted
        // transparent, so the images can extend under them.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            SystemBarTintHelper tintManager = new SystemBarTintHelper(this);
            tintManager.setStatusBarEnabled(true);
            tintManager.setNavigationBarEnabled(true);
            tintManager.setTintColor(Color.TRANSPARENT);
        }
        indicatorView = (TextView) findViewById(R.id.indicator);
        // Must run before setupPager, because the adapter's getCount and instantiateItem read
        // imageUrls.
        readIntentExtras();
        setupPager();
    }

    @Override
    protected void onStart() {
        // On the first start, onCreate has already built the adapter. After onStop has nulled it,
        // the pager is rebuilt here at currentIndex, the page last selected.
        if (pagerAdapter == null) {
            setupPager();
        }
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only forwards to Activity's handling.
        return super.onTouchEvent(event);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // A zero-based page index, since updateIndicator adds 1 to it. When the extra is absent,
        // it is 1, the second page.
        currentIndex = intent.getIntExtra("num_id", 1);
        // Null when the extra is absent; only a non-empty list is rewritten below.
        imageUrls = intent.getStringArrayListExtra("bigPicURLList");
        int w = getResources().getDimensionPixelSize(R.dimen.app_snapshot_review_width);
        int h = getResources().getDimensionPixelSize(R.dimen.app_snapshot_review_heigh);
        if (imageUrls != null && imageUrls.size() > 0) {
            ArrayList<String> thumbs = new ArrayList<String>(imageUrls.size());
            for (String original : imageUrls) {
                // Order is kept, so page i still shows the image at index i of the original list.
                thumbs.add(AppStoreDeviceInfo.buildThumbnailUrl(original, w, h));
            }
            imageUrls = thumbs;
        }
    }

    private void setupPager() {
        photoPager = (GalleryViewPager) findViewById(R.id.viewPager_photos);
        photoPager.setOnItemClickListener(this);
        pagerAdapter = new ImagePagerAdapter(this);
        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateIndicator();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // The true flag draws pages last to first, so the left page is drawn over the page fading
        // in on its right.
        photoPager.setPageTransformer(true, new FadeScaleTransformer());

        // ViewPager does not call onPageSelected when the item does not change (for example, index
        // 0 on a new adapter), so the indicator is set explicitly here.
        photoPager.setCurrentItem(currentIndex);
        updateIndicator();
    }

    // position is the page's offset from the centre, in page widths: 0 is shown, -1 is one page
    // left, 1 is one page right. Pages at or left of centre are shown normally, and pages past ±1
    // are invisible. A page in (0,1] stays in place instead of sliding in, and it fades and
    // shrinks. At 0.5, its alpha is 0.5, its scale is .75 + .25 × 0.5 = 0.875, and it is shifted
    // left by half its width to cancel the slide.
    public class FadeScaleTransformer implements ViewPager.PageTransformer {

        @SuppressLint("NewApi")
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 0) {
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) {
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = .75f + .25f * (1f - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else {
                view.setAlpha(0);
            }
        }
    }

    // For currentIndex 0 with five images, it shows "1/5". Nothing changes while the pager or list
    // is null.
    public void updateIndicator() {
        if (null != photoPager && null != imageUrls) {
            indicatorView.setText((currentIndex + 1) + "/" + imageUrls.size());
        }
    }

    // Builds a new GalleryImageView for each position from the activity's imageUrls field.
    public class ImagePagerAdapter extends GalleryPagerAdapter {

        public ImagePagerAdapter(Context c) {
            super(c);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Stores the page now shown in the pager's currentView field, which requires the
            // container to be a GalleryViewPager.
            super.setPrimaryItem(container, position, object);
            ((GalleryViewPager) container).currentView = (GalleryImageView) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // currentImage holds the most recently created page. ViewPager may create it for a
            // neighbouring position rather than the one shown.
            currentImage = new GalleryImageView(BigPictureActivity.this);
            currentImage.setImageUrl(imageUrls.get(position),
                    CompanionApplication.getInstance().imageLoader);
            currentImage
                    .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(currentImage);
            return currentImage;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        /**
         * instantiateItem returns the view itself as the page key, so identity is the match.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulling the adapter makes onStart rebuild the pager. Detaching the adapter and removing
        // the views lets go of the loaded images while the screen is stopped.
        pagerAdapter = null;
        photoPager.setAdapter(null);
        photoPager.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // A tap on any image closes the viewer.
    @Override
    public void onItemClick(View v, int position) {
        finish();
    }
}
