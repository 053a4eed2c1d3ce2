/*
 * TextView that plays an animated gif fetched from a URL. setGifUrl downloads the file into the
 * app's gif folder under a random name, and on success wraps it in a GifDrawalbe and shows it as
 * an ImageSpan over placeholder text. A background thread started by every constructor loops every
 * SPEED milliseconds, advancing each drawable through run() while the window has focus and then
 * calling postInvalidate to redraw. destroy stops that loop and drops the drawables; until it is
 * called the loop keeps running.
 */
package com.teltevik.widget.tagview;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.teltevik.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

/**
 * 这是一个可以显示动态gif的文本控件
 */
public class EmojiconTextView extends TextView implements Runnable {
	/**
	 * Read by the animation thread on each pass; only destroy sets it to false.
	 */
	public boolean mRunning = true;
	 /**
     * 播放速度，以100毫秒为间隔
     */
    private final int SPEED = 100;

    private HttpUtils httpClient=new HttpUtils();
    /**
     * Kept so that the next setGifUrl call can cancel a download still in progress.
     */
    private HttpHandler<File> handler;

    /**
     * Shared between setGifDrawable and the animation thread; run holds its lock while stepping
     * the drawables.
     */
    private Vector<GifDrawalbe> drawables = new Vector<GifDrawalbe>();

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiconTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Goes through the setText override, so the text is a SpannableStringBuilder from the
        // start.
        setText("");
        new Thread(this).start();
    }

    /**
     * 设置要显示的gif的地址
     */
    public void setGifUrl(String url) {
        // Cancels the previous download before a new one starts.
        if (handler!=null) {
            handler.cancel();
        }
        AppContext appContext=AppContext.getAppContext();
        // A random UUID gives each call a fresh file name, so two downloads never write to the
        // same file.
        File imageFile=new File(appContext.getDefaultGifLabelFolder(), UUID.randomUUID().toString()+".gif");
        try {
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            handler= httpClient.download(url, imageFile.getAbsolutePath(),
                    true, true, new RequestCallBack<File>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {

                        }

                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            FileInputStream stream = null;
                            try {
                                stream = new FileInputStream(responseInfo.result);
                                setGifDrawable(new GifDrawalbe(getContext(), stream));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {

                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setGifDrawable(GifDrawalbe drawable) {
        // Clearing first keeps exactly one gif animating at a time.
        drawables.clear();
        drawables.add(drawable);
        // SPEED doubles as the image size: the drawable is drawn at 100 by 100 pixels.
        drawable.setBounds(0, 0, SPEED, SPEED);
        String value="[smile]";
        SpannableString spannable = new SpannableString(value);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        // The span covers the whole placeholder, from 0 to its length, so the text shows only the
        // image.
        spannable.setSpan(span, 0, value.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        setText(spannable);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(new SpannableStringBuilder(text), type);// 这步必须要有，否则不会出现动画效果。
    }

    @Override
    public void run() {
        while (mRunning) {
            // Copied to a local first because destroy may clear and null the field while this loop
            // is running.
            Vector<GifDrawalbe> list = drawables;// destroy()可能同时清空并置空列表
            // Frames advance only while the window has focus; otherwise the thread just sleeps.
            if (super.hasWindowFocus() && list != null) {
                synchronized (list) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).run();
                    }
                }
                // postInvalidate is used because this runs off the UI thread.
                this.postInvalidate();
            }
            sleep();
        }
    }

    private void sleep () {
        try {
            // Each tick waits SPEED, 100 milliseconds.
            Thread.sleep(SPEED);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放资源。当承载动画的activity被destroy的时候，需要调用此方法，释放内存资源
     */
    public void destroy() {
        // The flag goes false before the list is nulled, and run's null check on its local copy
        // covers a pass that is already under way.
        mRunning = false;
        drawables.clear();
        drawables = null;
    }

}
