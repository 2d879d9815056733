/*
 * Shows one image from the "url" extra full screen with pinch-zoom. It loads the image through the
 * app's shared ImageLoader and hides the progress bar when the bitmap arrives. Without a url the
 * activity finishes at once. On destroy the loaded bitmap is recycled unless the caller passed
 * recycle=false.
 */
package com.solrarix.yuanyoucelue;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrarix.yuanyoucelue.widget.MyActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowPictureActivity extends MyActivity {
    private String url;
    private ImageView imageView;
    private Toolbar toolbar;
    private PhotoViewAttacher photoViewAttacher;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private ProgressBar progressBar;
    private Bitmap bmp;
    /**
     * Defaults to true; callers pass the boolean extra "recycle" as false to keep the bitmap
     * usable after this screen closes.
     */
    private boolean isRecycle = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            url = getIntent().getStringExtra("url");
            isRecycle = getIntent().getBooleanExtra("recycle", true);
        }catch (Exception e){

        }
        if (url == null){
            finish();
        }else{
            // 隐藏状态栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Translucent status and navigation bars are applied only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            setContentView(R.layout.activity_show_picture);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.preview));
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            imageView = (ImageView) findViewById(R.id.imageView);
            // The attacher adds zoom and pan to the ImageView; update() must be called after the
            // bitmap changes so it recomputes its matrix.
            photoViewAttacher = new PhotoViewAttacher(imageView);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            imageLoader = MyApplication.getInstance().imageLoader;
            // 加载图片
            options = new DisplayImageOptions.Builder().build();
            // Only completion is handled; on failure or cancel the progress bar stays visible.
            imageLoader.loadImage(url, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageView.setImageBitmap(loadedImage);
                    photoViewAttacher.update();
                    bmp = loadedImage;
                    progressBar.setVisibility(View.GONE);
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        // bmp is null if loading never completed, and the isRecycled check prevents recycling the
        // same bitmap twice.
        if (bmp != null && !bmp.isRecycled() && isRecycle){
            bmp.recycle();
        }
        super.onDestroy();
    }
}
