/*
 * Thin wrappers over Glide that load a URL or drawable resource into an ImageView. Each URL method
 * builds a RequestOptions with a placeholder and applies it to the request before into() starts
 * the load. The shorter overloads use R.mipmap.img_placeholder. The sized variant takes its Glide
 * context from the ImageView, and the cropped variant adds a center-crop transform.
 */
package com.sylara.bshop.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.sylara.bshop.R;

public class ImageLoader {
    public static void loadImage(Context context, String imageUrl, ImageView imageView) {
        loadImageWithPlaceholder(context, imageUrl, imageView, R.mipmap.img_placeholder);
    }

    public static void loadImageWithPlaceholder(Context context, String imageUrl, ImageView imageView, int placeholderImg) {
        RequestOptions options = new RequestOptions();
        options.placeholder(placeholderImg);
        RequestBuilder<Drawable> req = Glide.with(context)
                .load(imageUrl);
        req.apply(options);
        req.into(imageView);
    }

    public static void loadImageSized(String imageUrl,ImageView imageView ,int w, int h){
        loadImageSizedWithPlaceholder(imageUrl, imageView, w, h, R.mipmap.img_placeholder);
    }

    public static void loadImageSizedWithPlaceholder(String imageUrl, ImageView imageView, int w, int h, int placeholderImg) {
        RequestOptions options = new RequestOptions();
        options.placeholder(placeholderImg);
        // override(w, h) fixes the pixel size the image is loaded at, instead of the size of the
        // ImageView.
        options.override(w, h);
        RequestBuilder<Drawable> req = Glide.with(imageView.getContext())
                .load(imageUrl);
        req.apply(options);
        req.into(imageView);
    }

    public static void loadImageCropped(Context context, String imageUrl, ImageView imageView, int placeholderImg) {
        RequestOptions options = new RequestOptions();
        options.placeholder(placeholderImg);
        // The center-crop transform is merged into the same options, so the placeholder set above
        // is kept.
        options.apply(RequestOptions.bitmapTransform(new CenterCrop()));

        RequestBuilder<Drawable> req = Glide.with(context)
                .load(imageUrl);
        req.apply(options);
        req.into(imageView);
    }

    public static void loadResourceImage(Context context, int resourceId, ImageView imageView) {

        // Uses Glide's defaults only, with no placeholder or transform.
        Glide.with(context).load(resourceId).into(imageView);
    }
}
