/*
 * Shows a full-screen splash that displays an ad image for a short countdown and then moves on to
 * PagerActivity or MainActivity. onCreate starts a spinner and either decodes a cached AD.jpg from
 * the external cache directory or calls downPic, which downloads the image on a worker thread and
 * writes it to that file for the next launch. Both paths arm a 3 s timeout and post the bitmap to
 * the shared handler, whose flags decide whether the image fades in with a 4 s countdown or the
 * splash skips ahead. Tapping the countdown skips at once, and tapping the image (when the network
 * type isn't "-1") opens the ad screen so later messages only close the splash.
 */
package com.jallevan.app.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.lab.ADActivity;
import com.jallevan.app.utils.DeviceMsgUtils;
import com.jallevan.app.utils.SPField;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SplashActivity extends Activity {

    /**
     * Spinner shown while the image loads; cancelled and hidden once a bitmap message arrives.
     */
    ImageView loading;
    ImageView imageView;
    ObjectAnimator rotateAnimation;
    /**
     * Countdown label, made visible when a bitmap is shown; tapping it skips ahead.
     */
    TextView time;

    /**
     * Set by the skip tap, an ad-tap message and onDestroy; once true, the countdown neither
     * updates the label nor navigates.
     */
    boolean hasFinish = false;
    /**
     * Set when the timeout message arrives; from then on the load paths stop posting the bitmap,
     * and unless a bitmap is already shown the handler moves on for any code.
     */
    boolean loadFailed = false;
    /**
     * Set when a bitmap is shown. Example: bitmap at 1 s, timeout at 3 s; the timeout sets
     * loadFailed but, with loadSucceed true, falls through and the 4 s countdown runs to its end.
     */
    boolean loadSucceed = false;
    /**
     * Set by the image tap once the ad screen is started; read by the handler and the countdown on
     * the main thread.
     */
    boolean hasAD = false;

    /**
     * Message codes: 1 carries a bitmap to show, 3 is the 3 s load timeout, 4 means no network,
     * and 0 means the download failed; 0 moves nothing on, as the timeout has or will.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int code = msg.what;

            // After an ad tap every message, whatever its code, closes the splash without opening
            // another screen.
            if (hasAD) {
                hasFinish = true;
                finish();
            } else {
                if (code == 4) {
                    Toast.makeText(getApplicationContext(), "请检查网络连接", Toast.LENGTH_LONG).show();
                    toMainActivity();
                } else {
                    if (code == 3) {
                        loadFailed = true;
                    }
                    // A bitmap that arrives after the timeout also lands here, since loadSucceed
                    // is still false, so it is never shown; the finishing check in toMainActivity
                    // makes this second call do nothing.
                    if (loadFailed && !loadSucceed) {
                        toMainActivity();
                    } else if (code == 1) {
                        loadSucceed = true;
                        rotateAnimation.cancel();
                        loading.setVisibility(View.INVISIBLE);

                        // On the cached path this is null when decoding failed, which leaves the
                        // image empty while the countdown still runs.
                        Bitmap bitmap = (Bitmap) msg.obj;
                        // Stretches the bitmap to the view's bounds without keeping its aspect
                        // ratio.
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageBitmap(bitmap);

                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0, 1);
                        objectAnimator.setDuration(1000);
                        objectAnimator.start();

                        time.setVisibility(View.VISIBLE);
                        // Counts 1 to 4 linearly over 4 s and shows 4 minus the value, so the
                        // label reads 3, 2, 1 and then 0 at the end.
                        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 4);
                        valueAnimator.setDuration(4000);
                        valueAnimator.setInterpolator(new LinearInterpolator());
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                if (!hasFinish) {
                                    time.setText((4 - (int) valueAnimator.getAnimatedValue()) + "");
                                    // The end value 4 comes only on the last frame, about 4 s in;
                                    // cancelling here stops further updates before leaving.
                                    if ((int) valueAnimator.getAnimatedValue() == 4) {
                                        valueAnimator.cancel();
                                        // After an ad tap the splash only closes, as the handler
                                        // does, and leaves the ad screen on top.
                                        if (hasAD) {
                                            finish();
                                        } else {
                                            toMainActivity();
                                        }
                                    }
                                }
                            }
                        });
                        valueAnimator.start();
                    }
                }
            }
        }
    };

    /**
     * Goes to PagerActivity when the firstIn flag is true, otherwise to MainActivity. Either way
     * the splash finishes. Once it is finishing (it went on, or the user left), a late message
     * or the countdown goes nowhere.
     */
    private void toMainActivity() {
        if (isFinishing()) {
            return;
        }
        SPField spField = new SPField(getApplicationContext(), SPField.FileName);
        if (spField.getBoolFiled(SPField.firstIn)) {
            Intent intent = new Intent(this, PagerActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        initUIL();
        time = (TextView) findViewById(R.id.time);
        imageView = (ImageView) findViewById(R.id.imageView);
        loading = (ImageView) findViewById(R.id.loading);

        // 3600 degrees per 10 s cycle is one turn per second, repeated until a bitmap arrives or
        // onDestroy cancels it.
        rotateAnimation = ObjectAnimator.ofFloat(loading, "rotation", 0f, 3600f);
        rotateAnimation.setDuration(10000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.start();

        // Setting hasFinish first stops a running countdown from navigating again after this tap
        // has already left.
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SplashActivity.this != null) {
                    hasFinish = true;
                    toMainActivity();
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ad clicks are ignored while the network type is "-1". The handler and the
                // countdown read hasAD.
                if (SplashActivity.this != null && !TextUtils.equals(DeviceMsgUtils.getNetType(getApplicationContext()), "-1")) {
                    hasAD = true;
                    //启动广告详情
                    Intent intent = new Intent(SplashActivity.this, ADActivity.class);
                    intent.putExtra("url", "http://m.baidu.com");
                    startActivity(intent);
                }
            }
        });

        File file;
        // getExternalCacheDir returns null when shared storage is unavailable; the resulting
        // NullPointerException falls back to downloading.
        try {
            file = new File(getExternalCacheDir().getAbsolutePath(), "AD.jpg");
        } catch (Exception e) {
            downPic();
            return;
        }

        if (file == null) {
            downPic();
            return;
        }

        // A cached image is shown even when offline, with only a toast as warning; with no cache
        // the download path handles the offline case.
        if (!file.exists()) {
            downPic();
        } else {
            if (TextUtils.equals(DeviceMsgUtils.getNetType(getApplicationContext()),"-1")){
                Toast.makeText(getApplicationContext(), "请检查网络连接", Toast.LENGTH_LONG).show();
            }
            //发送处理超时
            Message msg0 = handler.obtainMessage();
            msg0.what = 3;
            // Armed before decoding so the 3 s limit covers this path too; the bitmap message
            // posted right after is handled first unless onCreate itself takes over 3 s.
            handler.sendMessageDelayed(msg0, 3000);

            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (Exception e) {
            }
            // The handler runs on this same main thread only after onCreate returns, so loadFailed
            // is still false here and the bitmap is always posted.
            if (!loadFailed) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = bitmap;
                msg.sendToTarget();
            }
        }
    }


    /**
     * The fetch and the file write run on a new thread; results return through the handler, which
     * alone touches views.
     */
    private void downPic() {
        new Thread(new Runnable() {
            public void run() {
                //检查网络
                if (TextUtils.equals(DeviceMsgUtils.getNetType(getApplicationContext()), "-1")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Offline, code 4 shows a toast and moves on after the 1 s pause; no timeout
                    // is armed on this path.
                    handler.sendEmptyMessage(4);
                } else {
                    //发送处理超时
                    Message msg0 = handler.obtainMessage();
                    msg0.what = 3;
                    handler.sendMessageDelayed(msg0, 3000);

                    try {
                        URL url = new URL("http://img.zcool.cn/community/018920565812266ac7251c949c8353.PNG");
                        InputStream is = url.openStream();
                        if (is == null) {
                            Log.d("logd", "InputStream == null ");
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            // decodeStream returns null for data it cannot decode; then nothing
                            // but the timeout is posted, and that timeout moves the splash on.
                            if (bitmap == null) {
                                Log.d("logd", "bitmap == null ");
                            } else {
                                // loadFailed is written on the main thread; if this read misses a
                                // timeout that just fired, the handler still drops the late
                                // bitmap.
                                if (!loadFailed) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 1;
                                    msg.obj = bitmap;
                                    msg.sendToTarget();
                                }

                                // Posting comes before saving, so the disk write never delays
                                // display; the file is saved even when the timeout dropped the
                                // bitmap.
                                File fileDir = new File(getExternalCacheDir().getAbsolutePath());
                                Log.d("logd", "getExternalCacheDir().getAbsolutePath() = " + getExternalCacheDir().getAbsolutePath());
                                if (!fileDir.exists()) {
                                    fileDir.mkdirs();
                                }
                                File file = new File(fileDir, "AD.jpg");
                                OutputStream out = new FileOutputStream(file);
                                // Re-encodes as JPEG at quality 100 whatever the source format,
                                // under the name the cache check in onCreate looks for.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                            }
                        }
                    } catch (Exception e) {
                        // Code 0 leads nowhere: the timeout has moved on already or will.
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.sendToTarget();

                        //删除文件
                        try {
                            File fileDir = new File(getExternalCacheDir().getAbsolutePath());
                            if (fileDir.exists()) {
                                File file = new File(fileDir, "AD.jpg");
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } catch (Exception ee) {

                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sets up the image loader singleton with memory and disk caching, one cached size per image
     * and newest-first task order; init must run before the loader is used.
     */
    private void initUIL() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown from navigating and the spinner from turning once the activity is
        // destroyed.
        hasFinish = true;
        rotateAnimation.cancel();
        super.onDestroy();
    }
}
