/*
 * ImageView that shows a placeholder and then the bitmap of a URL, loaded through ImageRequest
 * with the application's ImageCache. A recycled row only shows the bitmap of its latest URL.
 */
package com.dorrara.iquizmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorrara.iquizmobile.IquizBaseApplication;
import com.dorrara.iquizmobile.image.ImageRequest;

public class AsyncImageView extends ImageView implements ImageRequest.ImageRequestCallback {
    private String mUrl;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefault(int resId) {
        setImageResource(resId);
    }

    public void setUrl(String url) {
        mUrl = url;
        IquizBaseApplication application = (IquizBaseApplication) getContext().getApplicationContext();
        new ImageRequest(application.getImageCache()).request(url, this);
    }

    @Override
    public void onImageRequestComplate(String url, Bitmap bmp) {
        if (url.equals(mUrl)) {
            setImageBitmap(bmp);
        }
    }

    @Override
    public void onImageRequestError(String url) {
    }

    @Override
    public void onImageRequestCancel(String url) {
    }
}
