/*
 * A Volley NetworkImageView set to scale each image to fit inside the view, centred, keeping its
 * aspect ratio.
 */
package com.renralia.companion.appstore.ui.view.touchgallery;

import android.content.Context;

import com.android.volley.toolbox.NetworkImageView;

/**
 * One image of the gallery, loaded from its URL and fitted to the page.
 */
public class GalleryImageView extends NetworkImageView {
    public GalleryImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
