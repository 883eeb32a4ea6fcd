/*
 * An activity that shows a layout named by the launching intent's "resId" extra inside a
 * transparent, untitled window, and keeps itself in SdkManager's fullScreenActivities list.
 * onCreate sets up the window and inflates the layout into rootLayout. onAttachedToWindow then
 * adds the activity to the list once and passes rootLayout and the intent extras to the
 * application's showWindow. onDestroy removes it and calls closeWindow with the same extras.
 * dispatchKey and dispatchTouch replay events from any thread through the activity's normal
 * dispatch on the UI thread.
 */
package com.evmerel.widget.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import widget.sdk.SdkManager;
import widget.sdk.core.client.view.ViewUtils;

import com.evmerel.widget.common.util.VivoLog;

public final class FullScreenActivity extends Activity {
    private static final String TAG = "FullScreenActivity";
    /**
     * Read from the "widgetId" extra; it stays 0 when the extra or the intent is absent.
     */
    public int widgetId;
    /**
     * The same bundle goes to both showWindow and closeWindow, so the receiver gets matching
     * extras on open and close.
     */
    public Bundle extras;
    public FrameLayout rootLayout;
    public View inflatedView;
    /**
     * Stays 0 when the intent carries no "resId" extra, and then nothing is inflated.
     */
    public int resId;
    /**
     * Guards onAttachedToWindow so that registration and showWindow happen once per activity;
     * onCreate and onDestroy reset it.
     */
    public boolean windowShown = false;

    @Override
    public final void onAttachedToWindow() {
        VivoLog.d(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        // The window can attach again, so without this check the activity would be added to the
        // list twice and showWindow called twice.
        if (!this.windowShown) {
            SdkManager sdkManager = SdkManager.getInstance();
            VivoLog.d(SdkManager.TAG, "showWindow " + getWidgetId() + ";" + sdkManager.fullScreenActivities.size());
            sdkManager.fullScreenActivities.add(this);
            VivoWidgetApplication application = VivoWidgetApplication.mInstance;
            // With no application instance, the activity is still listed and the flag still set,
            // so showWindow is skipped for good.
            if (application != null) {
                application.showWindow(this.rootLayout, this.extras);
            }
            this.windowShown = true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which runs later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window's own attribute object is edited before super.onCreate. A zero dim amount
        // leaves what is behind undarkened. FLAG_NOT_TOUCH_MODAL lets touches outside the window
        // reach windows behind it. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the bar colors
        // set below to apply.
        lp.dimAmount = 0f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | 
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        super.onCreate(savedInstanceState);

        // Both system bars get this transparent color, so the content shows through behind them.
        int transparentColor = getResources().getColor(android.R.color.transparent, getTheme());
        window.setNavigationBarColor(transparentColor);
        window.setStatusBarColor(transparentColor);
        VivoLog.d(TAG, "statusBarColor " + transparentColor + ";navigationBarColor " + transparentColor);

        setContentView(R.layout.layout);

        Intent intent = getIntent();
        // A new instance starts unregistered, so its first attach registers it.
        this.windowShown = false;

        rootLayout = findViewById(R.id.root_layout);
        ViewUtils.applyStyle(rootLayout, ViewUtils.DEFAULT_STYLE);

        if (intent != null) {
            this.widgetId = intent.getIntExtra("widgetId", 0);
            intent.getParcelableExtra("provider");
            this.extras = intent.getExtras();

            // Without this extra, rootLayout stays empty and inflatedView stays null. With
            // attachToRoot true, inflate adds the layout to rootLayout and returns rootLayout
            // itself, so inflatedView refers to the root.
            if (intent.hasExtra("resId")) {
                try {
                    // If the extra is not an int, the default Integer.MIN_VALUE comes back,
                    // inflate fails and the catch below runs.
                    this.resId = intent.getIntExtra("resId", Integer.MIN_VALUE);

                    // 使用传递的资源 ID 获取布局
                    this.inflatedView = LayoutInflater.from(this).inflate(this.resId, this.rootLayout, true);

                } catch (Exception exp) {
                    // finish() is requested first, then the wrapped failure propagates out of
                    // onCreate.
                    VivoLog.e(TAG, "inflater child resId " + this.resId + " error", exp);
                    finish();
                    throw new IllegalArgumentException(exp);
                }
            }
        }
        VivoLog.d(TAG, "onCreate resId " + this.resId + ";child is " + this.inflatedView);
    }

    @Override
    public final void onDestroy() {
        VivoLog.d(TAG, "onDestroy");
        super.onDestroy();
        SdkManager sdkManager = SdkManager.getInstance();
        // Removal mirrors the add in onAttachedToWindow. If the window never attached, nothing is
        // removed, but closeWindow is still called.
        sdkManager.fullScreenActivities.remove(this);
        VivoWidgetApplication application = VivoWidgetApplication.mInstance;
        if (application != null) {
            application.closeWindow(this.extras);
        }
        this.windowShown = false;
    }

    @Override
    public final void onDetachedFromWindow() {
        VivoLog.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        VivoLog.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    public final void onPause() {
        VivoLog.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public final void onRestart() {
        VivoLog.d(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    public final void onResume() {
        VivoLog.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public final void onStart() {
        VivoLog.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public final void onStop() {
        VivoLog.d(TAG, "onStop");
        super.onStop();
    }

    public final int getWidgetId() {
        return this.widgetId;
    }

    /**
     * componentName and widgetId are ignored. The event is posted to the UI thread, and true is
     * returned at once, whether or not anything consumes the event.
     */
    public final boolean dispatchKey(ComponentName componentName, int widgetId, KeyEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                dispatchKeyEvent(event);
            }
        });
        return true;
    }

    /**
     * Works like dispatchKey for touch events. It returns true before dispatchTouchEvent has run.
     */
    public final boolean dispatchTouch(ComponentName componentName, int widgetId, MotionEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                dispatchTouchEvent(event);
            }
        });
        return true;
    }
}
