/*
 * Draws a usage gauge as a wave: two wave bitmaps and a highlight bitmap are shifted down to a y
 * level derived from today's usage against a base usage, and a dashed line marks last week's
 * average. Callers feed values through setTodayUsage, setLastWeekUsage and startAnim, or through
 * notifyWidgetBaseChange from RemoteViews, and pick the bitmaps through initSource or
 * setSimpleColor. onDraw recomputes the target levels on every frame and then draws from mDashYTmp
 * and the horizontal offsets, which a delayed AnimatorSet moves toward those targets. Many fields
 * are static, so the bitmaps, desktop settings, wave minimum height and mTodayUsed are shared by
 * every instance in the process.
 */
package com.vivo.widget.timemanager.widget;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.RemoteViews;

import com.vivo.widget.timemanager.R;
import com.vivo.widget.timemanager.util.DisplayUtils;
import com.vivo.widget.timemanager.util.IconProcessor;
import com.vivo.widget.timemanager.util.TimeManagerLog;
import com.vivo.widget.timemanager.util.TimeManagerWidgetUtils;

/**
 * Marks the view as allowed inside RemoteViews layouts, so an app widget can inflate it.
 */
@RemoteViews.RemoteView
public class WaveAnimationView extends View {

    private static final String TAG = "WaveAnimationView";
    /**
     * Smallest last-week usage, in the same unit as the other usage values, for which onDraw draws
     * the average dash line.
     */
    private static final int DASH_MIN_USAGE = 30;
    private static final long ANIM_DURATION_SCAN_HORIZONTAL = 1_500L; //1.5s
    /**
     * The vertical level animation runs 17 ms longer than the two horizontal scrolls;
     * buildAndRunAnim starts all three together.
     */
    private static final long ANIM_DURATION_SCAN_VERTICAL = 1_517L; //1.517s
    private static final int WIDGET_DIS_MIN_DELTA = 1;
    /**
     * The y offset onDraw pins the wave to once today's usage reaches the base; being negative, it
     * places the top of the wave bitmaps 40 px above the view's top edge.
     */
    private static final int WIDGET_DIS_MAX_DELTA = -40;
    private boolean isInit = false;
    private Paint mPaint;
    private Paint mWavePaint;
    private Path mPath;
    private Path mDashLinePath;
    private Path mWavePath;
    private Path mWaveLightPath;
    private int mWidth;
    private int mHeight;
    private float mHeight4;
    private float mHeight5;
    private Bitmap bitmapFrame;

    /**
     * End values of the horizontal scroll for the background and foreground bitmaps (122 dp and
     * 112 dp, set in init); the Tmp fields hold the current animated values, applied as a negative
     * x translation.
     */
    private int mWaveBgDisX;
    private int mWaveFgDisX;
    private int mWaveBgDisXTmp;
    private int mWaveFgDisXTmp;
    //整个视图的重力偏移量
    private int mDashY;
    /**
     * Level computed from mTodayUsed; the vertical animation starts here unless mTodayUsed exceeds
     * mTodayUsage.
     */
    private int mDashYTodayUsed;
    /**
     * Level actually drawn, moved by the vertical animator toward mDashY; onDraw treats 0 as unset
     * and replaces it with mDashY.
     */
    private int mDashYTmp;
    //虚线偏移量
    private int mAvaDashY;
    /**
     * Static and reassigned by init and reInit, so the last instance to run either decides it for
     * all: 15 dp with desktop layout 3, else 22 dp.
     */
    private static int mWidgetWaveHeightMin;
    /**
     * Static; init sets it to 15 dp, and drawWaveLight lifts the highlight bitmap this far above
     * the wave level.
     */
    private static int mWidgetLightHeightDelta;

    //更新用时间
    private ValueAnimator mScanAnimXBg;
    private ValueAnimator mScanAnimXFg;
    private ValueAnimator mScanAnimY;
    private AnimatorSet mAnimSet;
    /**
     * Easing for the vertical level change; mWaveHoriPI below eases both horizontal scrolls.
     */
    private PathInterpolator mWaveVerticalPI = new PathInterpolator(0.30f, 0.00f, 0.27f, 1f);
    private PathInterpolator mWaveHoriPI = new PathInterpolator(0.30f, 0.15f, 0.15f, 1f);
    /**
     * Bound to the looper of the thread that builds the view; startAnim posts the delayed
     * animation runnable on it.
     */
    private Handler mHandler = new Handler();
    private Matrix mMatrixBg;
    private Matrix mMatrixFg;
    private Matrix mMatrixLight;

    /**
     * Static, so a later initSource or setSimpleColor call on any instance replaces the bitmaps
     * drawn by all; the fields without Light are drawn in the dark widget, the Light ones in the
     * light widget.
     */
    private static Bitmap mWaveBackBitmap;
    private static Bitmap mWaveForeBitmap;
    private static Bitmap mWaveBackBitmapLight;
    private static Bitmap mWaveForeBitmapLight;
    private static Bitmap mLight;
    private static Bitmap mLightLight;
    private static int mType;
    private static int mLayoutType;
    /**
     * Static, set by startAnim; buildAndRunAnim and onDraw compare it with mTodayUsage to decide
     * whether anything must move.
     */
    private static long mTodayUsed;
    private long mTodayUsage;
    private long mWidgetBaseUse;
    private long mLastWeekUsage;

    private static PorterDuffXfermode mMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    private float[] radiusArray;
    private boolean mIsLightWidget;
    /**
     * Set by reInit and setSimpleColor, it makes the draw helpers rebuild their rounded-rect paths
     * and lets onSizeChanged rescale the level; a complete onDraw clears it.
     */
    private boolean mNeedRedraw;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The runnable runs from the handler, where an uncaught exception would end the
            // process, so animator setup failures are only logged.
            try {
                buildAndRunAnim();
            } catch (Exception e) {
                TimeManagerLog.warn(TAG, "build-anim error:" + e.toString());
            }
        }
    };

    public WaveAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public WaveAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveAnimationView(Context context) {
        this(context, null);
    }

    /**
     * Builds three animators that move the drawn level and both horizontal offsets, and reads
     * mDashY and mDashYTodayUsed, which only onDraw computes.
     */
    private void buildAndRunAnim() {
        if (mAnimSet != null) {
            // Ending jumps the running set to its final values before it is dropped, so two sets
            // never drive the same fields at once.
            mAnimSet.end();
            mAnimSet = null;
        }
        // Nothing to animate when the stored usage has not changed, or when mDashY is still 0, its
        // value before any onDraw has computed it.
        if (mTodayUsed == mTodayUsage || mDashY == 0) {
            //do Nothing
            return;
        }

        if (mScanAnimY != null) {
            mScanAnimY.end();
            mScanAnimY = null;
        }

        // When mTodayUsed is larger than mTodayUsage (say 120 against 90) the level rises from the
        // bottom edge, mHeight; otherwise it starts from the level of mTodayUsed. Either way it
        // ends at mDashY, the level of mTodayUsage.
        mScanAnimY = (mTodayUsed > mTodayUsage) ? ValueAnimator.ofInt(mHeight,mDashY) : ValueAnimator.ofInt(mDashYTodayUsed,mDashY);
        mScanAnimY.setDuration(ANIM_DURATION_SCAN_VERTICAL);
        mScanAnimY.setInterpolator(mWaveVerticalPI);
        mScanAnimY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mDashYTmp = (int) animator.getAnimatedValue();
                postInvalidate();
            }
        });

        if (mScanAnimXBg != null) {
            mScanAnimXBg.end();
            mScanAnimXBg = null;
        }

        // The background scroll starts at 1 dp and the foreground at 0, and they end at different
        // distances, so the two layers drift apart while scrolling.
        mScanAnimXBg = ValueAnimator.ofInt(DisplayUtils.dip2px(getContext(),1),mWaveBgDisX);
        mScanAnimXBg.setDuration(ANIM_DURATION_SCAN_HORIZONTAL);
        mScanAnimXBg.setInterpolator(mWaveHoriPI);
        mScanAnimXBg.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mWaveBgDisXTmp = (int) animator.getAnimatedValue();
                postInvalidate();
            }
        });

        if (mScanAnimXFg != null) {
            mScanAnimXFg.end();
            mScanAnimXFg = null;
        }

        mScanAnimXFg = ValueAnimator.ofInt(0,mWaveFgDisX);
        mScanAnimXFg.setDuration(ANIM_DURATION_SCAN_HORIZONTAL);
        mScanAnimXFg.setInterpolator(mWaveHoriPI);
        mScanAnimXFg.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mWaveFgDisXTmp = (int) animator.getAnimatedValue();
                postInvalidate();
            }
        });

        mAnimSet = new AnimatorSet();
        // All three run in parallel; each listener writes its field and asks for a redraw from any
        // thread via postInvalidate.
        mAnimSet.playTogether(mScanAnimXBg,mScanAnimXFg,mScanAnimY);
        mAnimSet.start();
        TimeManagerLog.info(TAG,"anim current:" + mTodayUsage
                + " ,set:" + mTodayUsed
                + " ,WidgetBase:" + mWidgetBaseUse
                + " ,DY:" + mDashY
                + " ,DY-set:" + mDashYTodayUsed);
        TimeManagerLog.info(TAG,"buildAndRunAnim end");
    }

    /**
     * Maps mTodayUsage onto a height above the bottom in four linear segments of the base, then
     * returns mHeight minus that height as a y from the top. The segments join: the height climbs
     * from dashH at zero to mHeight/4 at base/8, to mHeight/2 + dashLow at base/2, then tracks
     * use/base. With mHeight 300 and base 480, use 60 gives 75 and a result of 225; use 240 gives
     * about 156 and a result of 144.
     */
    private int calculateDash() {
        float dashH = 0.15068494f * mHeight;
        float dashLow = 0.020547945f * mHeight;
        float dashHigh = 0.10273973f * mHeight;
        int ydash;
        long base = mWidgetBaseUse;
        long use = mTodayUsage;

        try {
            float yt;
            if (use >= 0 && use <= base / 8) {
                // Float division here, so a zero base does not throw in this segment; the cast of
                // the result truncates toward zero.
                yt = (2 * mHeight - 8 * dashH) / base * use + dashH;
                ydash = (int) (yt);
            } else if (use > base / 8 && use <= base / 2) {
                // Evaluated at base/8 this gives mHeight/4, matching the previous segment's end.
                yt = (2 * mHeight + 8 * dashLow) / (base * 3) * use + (mHeight - 2 * dashLow) / 6;
                ydash = (int) (yt);
            } else if(use > base / 2 && use <= base - 1) {
                // mHeight * use / base is long integer division, truncated before dashLow is
                // added.
                yt = mHeight * use / base + dashLow;
                ydash = (int) (yt);
            } else if (use <= base) {
                // Reached only when use equals base or is negative; the height is 0, so the result
                // is mHeight. onDraw overrides mDashY for any use at or above the base.
                ydash = 0;
            } else {
                // Above the base the height passes mHeight plus dashHigh, so the result is
                // negative, above the top edge.
                yt = mHeight * use / base + dashHigh;
                ydash = (int) (yt);
            }
        } catch (Exception e) {
            // Reached when a long division throws, e.g. a zero base with positive use hits the
            // last branch; the fallback is a plain proportional level raised by
            // mWidgetWaveHeightMin, using float division.
            TimeManagerLog.warn(TAG, "calculateDash error:" + e.toString());
            return (int)(mHeight - (float) mHeight * use / base - mWidgetWaveHeightMin);
        }

        return mHeight - ydash;
    }

    /**
     * Same piecewise mapping as calculateDash, applied to mTodayUsed; onDraw stores the result in
     * mDashYTodayUsed as a possible start of the vertical animation.
     */
    private int calculateDashToday() {
        float dashH = 0.15068494f * mHeight;
        float dashLow = 0.020547945f * mHeight;
        float dashHigh = 0.10273973f * mHeight;
        float yt;
        int ydash;
        long base = mWidgetBaseUse;
        long fday = mTodayUsed;

        try {
            if (fday >= 0 && fday <= base / 8) {
                yt = (2 * mHeight - 8 * dashH) / base * fday + dashH;
                ydash = (int) (yt);
            } else if (mTodayUsed > base / 8 && mTodayUsed <= base / 2) {
                yt = (2 * mHeight + 8 * dashLow) / (base * 3) * fday + (mHeight - 2 * dashLow) / 6;
                ydash = (int) (yt);
            } else if (mTodayUsed > base / 2 && mTodayUsed <= base - 1) {
                yt = mHeight * fday / base + dashLow;
                ydash = (int) (yt);
            } else if (mTodayUsed <= base) {
                ydash = 0;
            } else {
                yt = mHeight * fday / base + dashHigh;
                ydash = (int) (yt);
            }
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "calculateDashToday error:" + e.toString());
            return (int) (mHeight - (float) mHeight * fday / base - mWidgetWaveHeightMin);
        }

        return mHeight - ydash;
    }

    /**
     * Same piecewise mapping applied to mLastWeekUsage, giving the y of the average dash line,
     * with two differences: the equal-to-base case maps to full height and the result is shifted
     * down by dashHigh/2.
     */
    private int calculateDashAva() {
        float dashH = 0.15068494f * mHeight;
        float dashLow = 0.020547945f * mHeight;
        float dashHigh = 0.10273973f * mHeight;
        float yt;
        int ydash;
        long base = mWidgetBaseUse;
        long avg = mLastWeekUsage;

        try {
            if (avg >= 0 && avg <= base / 8) {
                yt = (2 * mHeight - 8 * dashH) / base * avg + dashH;
                ydash = (int) (yt);
            } else if (mLastWeekUsage > base / 8 && mLastWeekUsage <= base / 2) {
                yt = (2 * mHeight + 8 * dashLow) / (base * 3) * avg + (mHeight - 2 * dashLow) / 6;
                ydash = (int) (yt);
            } else if (mLastWeekUsage > base / 2 && mLastWeekUsage <= base - 1) {
                yt = mHeight * avg / base + dashLow;
                ydash = (int) (yt);
            } else if (mLastWeekUsage <= base) {
                // With a full-height mark the return below is just dashHigh/2 truncated, near the
                // top edge.
                ydash = mHeight;
            } else {
                yt = mHeight * avg / base + dashHigh;
                ydash = (int) (yt);
            }
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "calculateDashAva error:" + e.toString());
            // The fallback omits mWidgetWaveHeightMin, unlike the two usage mappings.
            return (int) (mHeight - (float) mHeight * avg / base);
        }

        // With mHeight 300 and base 480, an average of 240 gives a height of about 156 and a y of
        // (int)(144 + 15.41) = 159.
        return (int) (mHeight - ydash + dashHigh / 2);
    }

    /**
     * Draws the dashed average line clipped to the view's rounded rectangle; onDraw calls it last,
     * so the clip does not affect the waves drawn before it.
     */
    private void drawDashLine(Canvas canvas) {
        TimeManagerLog.debug(TAG, " mDashLinePath == null : " + (mDashLinePath == null)
                + " mNeedRedraw : " + mNeedRedraw);
        if (mDashLinePath == null || mNeedRedraw) {
            mDashLinePath = new Path();
            mDashLinePath.addRoundRect(new RectF(0, 0, mWidth, mHeight), radiusArray, Path.Direction.CW);
        }
        canvas.clipPath(mDashLinePath);
        // The line spans getWidth(); the clip trims its ends at the rounded corners.
        canvas.drawLine(0, mAvaDashY , getWidth(),mAvaDashY, mPaint);
    }

    private void drawWaveLight(Canvas canvas) {
        mMatrixLight.reset();
        // Places the highlight bitmap mWidgetLightHeightDelta above the current wave level, and
        // moves it with the vertical animation only.
        mMatrixLight.postTranslate(0, mDashYTmp - mWidgetLightHeightDelta);
        if (mWaveLightPath == null || mNeedRedraw) {
            mWaveLightPath = new Path();
            mWaveLightPath.addRoundRect(new RectF(0, 0, mWidth, mHeight), radiusArray, Path.Direction.CW);
        }
        // setSimpleColor nulls the highlight for its mode, so simple colors draw the waves without
        // any highlight.
        if (!mIsLightWidget) {
            if (mLight != null) {
                canvas.drawBitmap(mLight, mMatrixLight, mWavePaint);
            }
        } else if (mLightLight != null) {
            canvas.drawBitmap(mLightLight, mMatrixLight, mWavePaint);
        }
    }

    /**
     * The waves follow mDashYTmp vertically while the two layers scroll left by their own offsets;
     * the bitmaps for the current mode must already be loaded by initSource or setSimpleColor.
     */
    private void drawWavePath(Canvas canvas) {
        mMatrixBg.reset();
        mMatrixBg.postTranslate(-mWaveBgDisXTmp, mDashYTmp);
        mMatrixFg.reset();
        mMatrixFg.postTranslate(-mWaveFgDisXTmp, mDashYTmp);
        if (mWavePath == null || mNeedRedraw) {
            mWavePath = new Path();
            mWavePath.addRoundRect(new RectF(0, 0, mWidth, mHeight), radiusArray, Path.Direction.CW);
        }
        if (!mIsLightWidget) {
            // Background first, so the foreground layer paints over it.
            canvas.drawBitmap(mWaveBackBitmap, mMatrixBg, mWavePaint);
            canvas.drawBitmap(mWaveForeBitmap, mMatrixFg, mWavePaint);
        } else {
            canvas.drawBitmap(mWaveBackBitmapLight, mMatrixBg, mWavePaint);
            canvas.drawBitmap(mWaveForeBitmapLight, mMatrixFg, mWavePaint);
        }
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void init(Context context) {
        // The constructors all reach here; the flag keeps a second call from replacing paints and
        // matrices.
        if (isInit) return;

        try {
            mHeight4 = getResources().getDimensionPixelSize(R.dimen.common_widget_height_4);
            mHeight5 = getResources().getDimensionPixelSize(R.dimen.common_widget_height_5);
        } catch (Exception e) {
            // Fallback pixel heights used only for the rescaling ratio in onSizeChanged.
            mHeight4 = 142.0f;
            mHeight5 = 119.0f;
        }

        mMatrixBg = new Matrix();
        mMatrixFg = new Matrix();
        mMatrixLight = new Matrix();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.widget_main_page_dash_line_color));
        // 3 px stroke, dashes of 3 dp drawn and 1 dp skipped.
        mPaint.setStrokeWidth(3);
        mPaint.setPathEffect(new DashPathEffect(new float[]{
                DisplayUtils.dip2px(getContext(), 3),
                DisplayUtils.dip2px(getContext(), 1),
        }, 0));
        mPaint.setAntiAlias(true);
        mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        isInit = true;

        // Failures are logged and the static mType and mLayoutType keep whatever value they
        // already held.
        try {
            mType = Settings.System.getInt(getContext().getContentResolver(),
                    "current_desktop_type", 0);
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "getType error:" + e.toString());
        }

        try {
            mLayoutType = Settings.Global.getInt(context.getContentResolver(),
                    "current_desktop_layout", 1);
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "getLayoutType error:" + e.toString());
        }

        float pixel; // 圆角半径设置
        // Corner radius: desktop type 1 uses its own radius, otherwise layout 3 has its own, and
        // every other case uses the default.
        if (mType == 1) {
            pixel = getContext().getResources().getDimension(R.dimen.main_page_bg_radius_ex_java);
        } else {
            if (mLayoutType == 3) {
                pixel = getContext().getResources().getDimension(R.dimen.main_page_bg_radius_5_java);
            } else {
                pixel = getContext().getResources().getDimension(R.dimen.main_page_bg_radius_java);
            }
        }

        // Eight values give the x and y radius of each of the four corners, as Path.addRoundRect
        // expects.
        radiusArray = new float[]{
                pixel, pixel, pixel, pixel, pixel, pixel, pixel, pixel
        };
        int waveHeightDp = (mLayoutType == 3) ? 15 : 22;
        mWaveBgDisX = DisplayUtils.dip2px(getContext(),122);
        mWaveFgDisX = DisplayUtils.dip2px(getContext(),112);
        // Base usage the piecewise mappings divide by; notifyWidgetBaseChange can replace it
        // later.
        mWidgetBaseUse = TimeManagerWidgetUtils.getBaseUsage(context);
        mWidgetWaveHeightMin = DisplayUtils.dip2px(getContext(), waveHeightDp);
        mWidgetLightHeightDelta = DisplayUtils.dip2px(getContext(),15);
    }

    private Bitmap makeRoundRectFrame(int width, int height) {
        Bitmap target;
        if (mType == 1) {
            target = drawableToBitmap(getResources().getDrawable(R.drawable.shape_corner_ex));
        } else {
            target = drawableToBitmap(getResources().getDrawable(R.drawable.shape_corner));
        }

        Canvas canvas = new Canvas(target);

        mPath = new Path();
        mPath.addRoundRect(new RectF(0, 0, width, height), radiusArray, Path.Direction.CW);

        Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
        color.setColor(Color.parseColor("#363A4A"));
        canvas.drawPath(mPath, color);

        return target;
    }

    /**
     * Loads the wave and highlight bitmaps and the dash color for the dark or light widget; the
     * static bitmaps it sets are then drawn by every instance.
     */
    public void initSource(boolean isLightWidget, boolean isVivoNightMode, boolean isWholeTheme) {
        mIsLightWidget = isLightWidget;
        if (!isLightWidget) {
            mPaint.setColor(getResources().getColor(R.color.widget_main_page_dash_line_color));
            mWaveBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_background);
            mWaveForeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_foreground);
            mLight = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_light);
            // Theme bitmaps at most 520 px tall are stretched 100 px taller at the same width;
            // only the background height is checked, but both layers are stretched.
            if (isWholeTheme && mWaveBackBitmap.getHeight() <= 520) {
                mWaveBackBitmap = IconProcessor.scaleBitmap(mWaveBackBitmap,
                        mWaveBackBitmap.getWidth(),
                        mWaveBackBitmap.getHeight() + 100);

                mWaveForeBitmap = IconProcessor.scaleBitmap(mWaveForeBitmap,
                        mWaveForeBitmap.getWidth(),
                        mWaveForeBitmap.getHeight() + 100);
            }
        } else {
            // A light widget in night mode without a whole theme reuses the dark assets and dash
            // color in its light slots.
            if (isVivoNightMode && !isWholeTheme) {
                mPaint.setColor(getResources().getColor(R.color.widget_main_page_dash_line_color));
                mWaveBackBitmapLight = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_background);
                mWaveForeBitmapLight = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_foreground);
                mLightLight = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_light);
            } else {
                mPaint.setColor(getResources().getColor(R.color.widget_main_page_dash_line_color_light));
                mWaveBackBitmapLight = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_background_light);
                mWaveForeBitmapLight = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_foreground_light);
                mLightLight = BitmapFactory.decodeResource(getResources(), R.drawable.wave_anim_light_light);
            }

            if (isWholeTheme && mWaveBackBitmapLight.getHeight() <= 520) {
                mWaveBackBitmapLight = IconProcessor.scaleBitmap(mWaveBackBitmapLight,
                        mWaveBackBitmapLight.getWidth(),
                        mWaveBackBitmapLight.getHeight() + 100);

                mWaveForeBitmapLight = IconProcessor.scaleBitmap(mWaveForeBitmapLight,
                        mWaveForeBitmapLight.getWidth(),
                        mWaveForeBitmapLight.getHeight() + 100);
            }
            TimeManagerLog.debug(TAG, "mWaveBackBitmapLight: " + mWaveBackBitmapLight.getHeight());
        }
    }

    /**
     * Callable through RemoteViews; a changed base restarts the animation from the current
     * mTodayUsed, while an equal base does nothing.
     */
    @RemotableViewMethod
    public void notifyWidgetBaseChange(int base) {
        TimeManagerLog.info(TAG,"notifyWidgetBaseChange:" + base + " ,raw:" + mWidgetBaseUse);
        if (mWidgetBaseUse != base) {
            mWidgetBaseUse = base;
            startAnim(mTodayUsed);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Targets are recomputed on every frame, so changes to usage, base or size take effect on
        // the next draw.
        try {
            mDashY = calculateDash();
            mDashYTodayUsed = calculateDashToday();
            // At or above the base, both the target and the drawn level are pinned to -40 on every
            // frame, overriding any running vertical animation.
            if (mTodayUsage >= mWidgetBaseUse) {
                mDashY = WIDGET_DIS_MAX_DELTA;
                mDashYTmp = WIDGET_DIS_MAX_DELTA;
            }
            // With no pending change the drawn level snaps straight to the target.
            if (mTodayUsed == mTodayUsage) {
                mDashYTmp = mDashY;
            }
            mAvaDashY = calculateDashAva();
            // An average above the base sets the line near the top, but the check below then skips
            // the line.
            if (mLastWeekUsage > mWidgetBaseUse) {
                mAvaDashY = 1;
            }
            if (mDashYTmp == 0) {
                mDashYTmp = mDashY;
            }
            // Height stays 0 until the first onSizeChanged, so nothing is drawn before layout.
            if (mHeight != 0) {
                drawWavePath(canvas);
                drawWaveLight(canvas);
            }
            TimeManagerLog.debug(TAG,  "mLastWeekUsage :" + mLastWeekUsage
                    + " mWidgetBaseUse: " + mWidgetBaseUse
                    + " mHeight : " + mHeight
                    + " mAvaDashY: "
                    + " mIsWeekDay : " + TimeManagerWidgetUtils.fullWeekRecorded
                    + " DASH_MIN_USAGE: " + DASH_MIN_USAGE);
            // The line needs an average within the base and at least DASH_MIN_USAGE, a nonzero y,
            // and a full recorded week.
            if (mLastWeekUsage <= mWidgetBaseUse && mHeight != 0 && mAvaDashY != 0
                    && TimeManagerWidgetUtils.fullWeekRecorded && mLastWeekUsage >= DASH_MIN_USAGE) {
                drawDashLine(canvas);
            }

            // Cleared only after a complete draw, so the paths built above are reused until reInit
            // or setSimpleColor sets the flag again.
            mNeedRedraw = false;
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "ondraw error:" + e.toString());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mWidth = w;
            mHeight = h;
            // After reInit, except on desktop type 1, the drawn level is rescaled by the ratio of
            // the two widget heights; with the fallback heights 142 and 119, a level of 200
            // becomes 167 under layout 3 and 238 otherwise.
            if (mNeedRedraw && mType != 1) {
                if (mLayoutType == 3) {
                    mDashYTmp = (int) (mDashYTmp * (mHeight5 / mHeight4));
                } else {
                    mDashYTmp = (int) (mDashYTmp * (mHeight4 / mHeight5));
                }
            }
        }
    }

    /**
     * Re-reads the desktop settings and recomputes the corner radius and wave minimum height;
     * isSmall changes the radius only on desktop type 1.
     */
    public void reInit(Context context, boolean isSmall) {
        // Makes the next onSizeChanged rescale the level and the next draw rebuild the rounded
        // paths.
        mNeedRedraw = true;
        try {
            mType = Settings.System.getInt(getContext().getContentResolver(),
                    "current_desktop_type", 0);
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "getType error:" + e.toString());
        }
        try {
            mLayoutType = Settings.Global.getInt(context.getContentResolver(),
                    "current_desktop_layout", 1);
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "getLayoutType error:" + e.toString());
        }
        float pixel; // 圆角半径设置
        if (mType == 1) {
            pixel = getContext().getResources().getDimension(!isSmall ? R.dimen.main_page_bg_radius_ex_java
                    : R.dimen.main_page_bg_radius_ex_java_small);
        } else {
            if (mLayoutType == 3) {
                pixel = getContext().getResources().getDimension(R.dimen.main_page_bg_radius_5_java);
            } else {
                pixel = getContext().getResources().getDimension(R.dimen.main_page_bg_radius_java);
            }
        }
        radiusArray = new float[]{
                pixel, pixel, pixel, pixel, pixel, pixel, pixel, pixel
        };
        int waveHeightDp = (mLayoutType == 3) ? 15 : 22;
        mWidgetWaveHeightMin = DisplayUtils.dip2px(getContext(), waveHeightDp);
    }

    public void setLastWeekUsage(long avg) {
        mLastWeekUsage = avg;
    }

    /**
     * Replaces the bitmaps for the chosen mode with tinted simple bitmaps, background color on the
     * back layer and foreground on the front, and takes the dash color from the foreground.
     */
    public void setSimpleColor(int foreground, int background, boolean isLightWidget) {
        mIsLightWidget = isLightWidget;
        mNeedRedraw = true;
        if (mPaint != null) {
            mPaint.setColor(
                    DisplayUtils.resolveColor(
                            DisplayUtils.convertColor(foreground)));
        }
        if (!isLightWidget) {
            mWaveBackBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.wave_anim_background_simple);
            mWaveBackBitmap = DisplayUtils.tintBitmap(mWaveBackBitmap, background);
            mWaveForeBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.wave_anim_foreground_simple);
            mWaveForeBitmap = DisplayUtils.tintBitmap(mWaveForeBitmap, foreground);
            mLight = null;
        } else {
            mLightLight = null;
            mWaveBackBitmapLight = BitmapFactory.decodeResource(getResources(),
                    R.drawable.wave_anim_background_simple);
            mWaveBackBitmapLight = DisplayUtils.tintBitmap(mWaveBackBitmapLight, background);
            mWaveForeBitmapLight = BitmapFactory.decodeResource(getResources(),
                    R.drawable.wave_anim_foreground_simple);
            mWaveForeBitmapLight = DisplayUtils.tintBitmap(mWaveForeBitmapLight, foreground);
        }
    }

    /**
     * Only stores the value; the next onDraw or startAnim picks it up.
     */
    public void setTodayUsage(long today) {
        mTodayUsage = today;
    }

    public void startAnim(long today) {
        TimeManagerLog.info(TAG, "startAnim");

        // Stored in a static field, so every instance compares against this value.
        mTodayUsed = today;
        //init draw -nomal case
        postInvalidate();
        // With no change the redraw alone suffices; otherwise the animation is started 300 ms
        // later from the runnable, after the redraw posted above, since buildAndRunAnim relies on
        // levels that onDraw computes.
        if (mTodayUsed == mTodayUsage) {
            return;
        }
        //dochanged view -nomal case
        mHandler.postDelayed(runnable,300);
    }

    /**
     * Runs buildAndRunAnim at once, without the delay or the exception handling of the runnable.
     */
    public void startHoriAnim() {
        buildAndRunAnim();
    }

    /**
     * Ending jumps the animators to their final values rather than leaving the wave mid-move.
     */
    public void stopAnim() {
        if (mAnimSet != null) {
            mAnimSet.end();
            mAnimSet = null;
        }
    }

    /**
     * Only redraws; the colors come from whatever bitmaps and paint color were last set.
     */
    public void updateWaveColor() {
        TimeManagerLog.info(TAG,"updateWaveColor");
        postInvalidate();
    }
}
