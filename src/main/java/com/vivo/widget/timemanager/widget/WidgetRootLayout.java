/*
 * Hosts a two-variant widget (a light and a dark root layout) and recolors its guide, usage-time,
 * wave and flipper views. Normal mode uses color and drawable resources chosen by light variant,
 * night mode and whole-theme state. Simple mode instead tints with back, fore and main colors from
 * a Bundle, built locally from ThemeIconManager or passed in through the remotable
 * updateSimpleOrThemeType. Attaching registers two settings observers, reads icon-size and
 * night-mode settings, finds indicator views inside the pager adapter, recolors, then installs one
 * offset page transformer; detaching undoes the observers and the transformer. onFinishInflate
 * must cache the child views before any color method runs, because those methods dereference the
 * cached fields.
 */
package com.vivo.widget.timemanager.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.framework.themeicon.ThemeIconManager;
import com.vivo.widget.timemanager.R;
import com.vivo.widget.timemanager.util.BroadcastUtils;
import com.vivo.widget.timemanager.util.TimeManagerLog;
import com.vivo.widget.timemanager.util.TimeManagerWidgetUtils;

/**
 * The RemoteView annotation lets RemoteViews inflate this class, and it lets RemoteViews invoke
 * the method marked RemotableViewMethod on it.
 */
@RemoteViews.RemoteView
public class WidgetRootLayout extends RelativeLayout implements BBKAnimWidgetBase {
    private static final String TAG = "TimeManagerRootLayout";
    private WaveAnimationView mWave;
    private boolean mIsLight;
    private Text65sView mGuideTitle1;
    private TextView mGuideTitle2;
    private WidgetViewFlipper mFlipper;
    private TextView mGuideEnable;
    private CustomPercentRelativeLayout mEnableLayout;
    private ImageView mGuideImg;
    private TextView mEmpty;
    private TextView mHour;
    private TextView mMin;
    private LinearLayout mUsageLayout;
    private CustomNestedScrollLayout mNestedScrollLayout;
    /**
     * Holds at most one OffsetPageTransformer at a time, either the default or the mini one;
     * mAdded and mAddDefault record which one.
     */
    private CompositePageTransformer mCompositePageTransformer = new CompositePageTransformer();
    private OffsetPageTransformer mDefaultTransformer, mMiniTransformer;
    /**
     * Pixel values from dimension resources. Field initializers run after the super constructor,
     * so getResources is already usable here.
     */
    private final float mDefaultHeight =
            getResources().getDimension(R.dimen.main_page_bottom_indicator_height);
    private final float mMiniHeight =
            getResources().getDimension(R.dimen.main_page_bottom_indicator_mini_height);
    private View mPagerView2;
    private RelativeLayout mIndicator;
    private VerticalScrollView mVerticalScrollView;
    private ImageView mIndicatorView;
    private ImageView mIndicatorViewTop;
    /**
     * mAdded is true while a transformer sits in mCompositePageTransformer, and mAddDefault tells
     * whether that transformer is mDefaultTransformer.
     */
    private boolean mAdded, mAddDefault;
    private ThemeIconManager mThemeIconManager = null;
    /**
     * While true, updateViewsColor returns at once, so resource colors never overwrite the
     * simple-mode tints.
     */
    private boolean mIsSimpleMode = false;
    private boolean mIsWholeTheme = false;
    /**
     * Static, so every instance shares it; on the light variant it selects the white-background
     * flipper shape.
     */
    private static boolean sIsLightBg = false;
    private boolean mIsVivoNightMode =  false;
    /**
     * Static and shared; true only when the icon-size setting reads exactly 0, and passed to
     * mWave.reInit.
     */
    private static boolean sIsSmallIcon = false;
    /**
     * Created on the constructing thread's looper, so both observers run their onChange there.
     */
    private Handler mHandler = new Handler();
    public WidgetRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Offsets are negated heights, so a page moves against its position; with a 40 px
        // indicator, a page at position 1 shifts by -40 px.
        mDefaultTransformer = new OffsetPageTransformer(-mDefaultHeight);
        mMiniTransformer = new OffsetPageTransformer(-mMiniHeight);
    }

    /**
     * Builds the same Bundle keys that updateSimpleOrThemeType reads, so local setup and remote
     * updates share one path; icon color modes 1 and 2 count as simple mode. Any Error or
     * Exception is only logged, and the current colors stay in place.
     */
    private void initSimpleOrThemeType() {
        try {
            mThemeIconManager = ThemeIconManager.getInstance();
            int iconColorMode = mThemeIconManager.getIconColorMode();
            TimeManagerLog.info(TAG, "initViews iconColorMode = " + iconColorMode);
            Bundle bundle = new Bundle();
            boolean isSimpleMode;
            if (iconColorMode == 1 || iconColorMode == 2) {
                isSimpleMode = true;
            } else {
                isSimpleMode = false;
            }
            bundle.putBoolean("is_simple_mode", isSimpleMode);
            bundle.putInt("simple_mode_color_back", mThemeIconManager.getIconBackColor());
            bundle.putInt("simple_mode_color_fore", mThemeIconManager.getIconForeColor());
            bundle.putInt("simple_mode_color_main", mThemeIconManager.getIconMainColor());
            bundle.putBoolean("is_mono_style", mThemeIconManager.getIconIsMonoStyle());
            updateSimpleOrThemeType(bundle);
        } catch (Error | Exception e) {
            TimeManagerLog.warn(TAG, "initThemeIconManager error" + e.getMessage());
        }
    }

    /**
     * Caches child views by id; findViewById gives null for an id that is absent. It runs again
     * when the mode flips so the fields match the current hierarchy.
     */
    private void initViews() {
        mGuideTitle1 = findViewById(R.id.widget_guide_title1);
        mGuideTitle2 = findViewById(R.id.widget_guide_title2);
        mGuideImg = findViewById(R.id.widget_guide_img);
        mGuideEnable = findViewById(R.id.tv_enable);
        mEnableLayout = findViewById(R.id.widget_guide_open_btn);
        mFlipper = findViewById(R.id.flipper);
        mEmpty = findViewById(R.id.main_page_usage_empty);
        mHour = findViewById(R.id.hour_text);
        mMin = findViewById(R.id.min_text);
        mUsageLayout = findViewById(R.id.main_page_view_usage_group);
        mWave = findViewById(R.id.main_page_waveview);
        mVerticalScrollView = findViewById(R.id.time_usage_list);
        mNestedScrollLayout = findViewById(R.id.nested_scroll_layout);
    }

    /**
     * Uses the night color only when night mode is on and no whole theme is active; a null view is
     * skipped.
     */
    private void setTextColor(TextView text , int colorId , int nightColorId) {
        if(text != null && text instanceof TextView) {
            if (mIsVivoNightMode && !mIsWholeTheme) {
                text.setTextColor(getResources().getColor(nightColorId));
            } else {
                text.setTextColor(getResources().getColor(colorId));
            }
        }
    }

    /**
     * Tints the flipper shape with backColor, the enable button and guide image with foreColor,
     * and the texts with mainColor. The enable label is the exception: it takes backColor so it
     * contrasts with its fore-tinted button. mIsLight is whatever updateViewsColor last set.
     */
    private void updateSimpleTypeColor(int backColor, int foreColor, int mainColor, boolean isMonoStyle) {
        TimeManagerLog.info(TAG, "updateSimpleTypeColor");
        Drawable flipperDrawable = mIsLight ? getResources().getDrawable(R.drawable.shape_corner_bg_ex_light) :
                getResources().getDrawable(R.drawable.shape_corner_bg_ex);
        flipperDrawable.setTint(backColor);
        mFlipper.setBackground(flipperDrawable);

        // Vector drawables are built with the context theme so any theme attributes they reference
        // resolve before tinting.
        VectorDrawableCompat enableDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.widget_guide_open_bg_simple,
                getContext().getTheme());
        enableDrawable.setTint(foreColor);
        mEnableLayout.setBackground(enableDrawable);

        VectorDrawableCompat guideImgDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.widget_guide_middle_bg_simple,
                getContext().getTheme());
        guideImgDrawable.setTint(foreColor);
        mGuideImg.setImageDrawable(guideImgDrawable);

        ((TextView) findViewById(R.id.widget_guide_title1)).setTextColor(mainColor);
        ((TextView) findViewById(R.id.widget_guide_title2)).setTextColor(mainColor);
        ((TextView) findViewById(R.id.tv_enable)).setTextColor(backColor);
        ((TextView) findViewById(R.id.main_page_usage_empty)).setTextColor(mainColor);
        ((TextView) findViewById(R.id.hour_text)).setTextColor(mainColor);
        ((TextView) findViewById(R.id.hour_unit)).setTextColor(mainColor);
        ((TextView) findViewById(R.id.min_text)).setTextColor(mainColor);
        ((TextView) findViewById(R.id.min_unit)).setTextColor(mainColor);

        mWave.setSimpleColor(foreColor, mainColor, mIsLight);

        mFlipper.setSimpleColor(mainColor, mIsSimpleMode);
    }


    private void updateViewsColor() {
        if (mIsSimpleMode) {
            return;
        }
        // The light variant is recognized only by the root view's id, which lets one class serve
        // both layouts.
        this.mIsLight = (getId() == R.id.widget_root_layout_light);
        mFlipper.setIsLight(mIsLight);
        // Resets the flipper to white, non-simple colors, undoing any earlier simple-mode tint.
        mFlipper.setSimpleColor(Color.WHITE, false);
        // The wave is re-initialized with the current icon size before its sources are chosen for
        // light, night and theme state.
        mWave.reInit(getContext(), sIsSmallIcon);
        mIsWholeTheme = TimeManagerWidgetUtils.isWholeTheme();
        mWave.initSource(mIsLight, mIsVivoNightMode, mIsWholeTheme);
        TimeManagerLog.info(TAG ,
                "updateViewsColor mIsLight =" + mIsLight + " mIsWholeTheme : " + mIsWholeTheme + " mIsVivoNightMode: " + mIsVivoNightMode );
        if (mIsLight) {
            setTextColor(mGuideTitle1 , R.color.guide_text_color_light , R.color.guide_text_color);
            setTextColor(mGuideTitle2 , R.color.guide_text_color_light , R.color.guide_text_color);
            mGuideEnable.setTextColor(getResources().getColor(R.color.open_text_color));
            setTextColor(mEmpty , R.color.time_usage_digital_color_light ,R.color.time_usage_digital_color);
            setTextColor(mHour , R.color.time_usage_digital_color_light ,R.color.time_usage_digital_color);
            setTextColor(mMin , R.color.time_usage_digital_color_light ,R.color.time_usage_digital_color);
            setTextColor((TextView) findViewById(R.id.hour_unit) , R.color.time_usage_unit_color_light ,R.color.time_usage_unit_color);
            setTextColor((TextView) findViewById(R.id.min_unit) , R.color.time_usage_unit_color_light ,R.color.time_usage_unit_color);
            // Light flipper background: with sIsLightBg set, use the white-bg shape; otherwise use
            // bg_5 under night mode without a whole theme, else bg_5_light. The dark variant
            // always uses bg_5.
            if (!sIsLightBg){
                if (mIsVivoNightMode && !mIsWholeTheme) {
                    mFlipper.setBackgroundResource(R.drawable.shape_corner_bg_5);
                } else {
                    mFlipper.setBackgroundResource(R.drawable.shape_corner_bg_5_light);
                }
            } else {
                mFlipper.setBackgroundResource(R.drawable.shape_corner_bg_5_white_bg);
            }

            if (mIsVivoNightMode && !mIsWholeTheme) {
                mGuideImg.setImageResource(R.drawable.widget_guide_middle_bg);
            } else {
                mGuideImg.setImageResource(R.drawable.widget_guide_middle_bg_light);
            }
        } else {
            mGuideTitle1.setTextColor(getResources().getColor(R.color.guide_text_color));
            mGuideTitle2.setTextColor(getResources().getColor(R.color.guide_text_color));
            mGuideEnable.setTextColor(getResources().getColor(R.color.open_text_color));
            mEmpty.setTextColor(getResources().getColor(R.color.time_usage_digital_color));
            mHour.setTextColor(getResources().getColor(R.color.time_usage_digital_color));
            mMin.setTextColor(getResources().getColor(R.color.time_usage_digital_color));
            ((TextView) findViewById(R.id.hour_unit)).setTextColor(getResources().getColor(R.color.time_usage_unit_color));
            ((TextView) findViewById(R.id.min_unit)).setTextColor(getResources().getColor(R.color.time_usage_unit_color));
            mFlipper.setBackgroundResource(R.drawable.shape_corner_bg_5);
            mGuideImg.setImageResource(R.drawable.widget_guide_middle_bg);
        }
        mEnableLayout.setBackgroundResource(R.drawable.widget_guide_open_bg);
        // The indicator views exist only if onAttachedToWindow found the pager view, so this step
        // is skipped before that.
        if (null != mPagerView2) {
            mIndicatorViewTop.setImageDrawable(getResources().getDrawable(R.drawable.widget_main_page_indicator_top));
            mIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.widget_main_page_indicator_bottom));
        }
    }


    /**
     * Does nothing; tag and state are ignored.
     */
    public void onActive(int tag, int state) {
    }

    /**
     * Order matters here. Settings are read first so updateViewsColor sees the current icon size
     * and night flag, and the pager views are found before updateViewsColor uses them. Simple-mode
     * colors are then applied on top of the normal ones.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TimeManagerLog.info(TAG, "onAttachedToWindow");
        try {
            // The scale observer also reports changes to descendant URIs; the night observer below
            // watches only the exact URI.
            getContext().getContentResolver().registerContentObserver(Settings.System.getUriFor("deform_icons_size_explore"), true, mScaleObserver);
            // A missing setting defaults to 1, so small icons apply only when the value is
            // explicitly 0.
            sIsSmallIcon = Settings.System.getInt(getContext().getContentResolver(),
                    "deform_icons_size_explore", 1) == 0;
            TimeManagerLog.info(TAG , "====>regis scale change:" + sIsSmallIcon);

            getContext().getContentResolver().registerContentObserver(Settings.System.getUriFor("vivo_nightmode_used"), false, mNightObserver);
            mIsVivoNightMode =  Settings.System.getInt(getContext().getContentResolver() , "vivo_nightmode_used", 0) == 1;
            // Night mode counts only when BroadcastUtils.isRomVersionSupported also returns true.
            mIsVivoNightMode = mIsVivoNightMode && BroadcastUtils.isRomVersionSupported();
            if (null != mVerticalScrollView && null != mVerticalScrollView.getPager()) {
                RecyclerView.Adapter adapter = mVerticalScrollView.getPager().getAdapter();
                if (null != adapter) {
                    // Assumes the adapter is a ViewPagerAdapter; if the cast fails, the outer
                    // catch logs it and all remaining setup is skipped.
                    ViewPagerAdapter adapter2 = (ViewPagerAdapter) adapter;
                    if (null != adapter2.getPager2()) {
                        mPagerView2 = adapter2.getPager2();
                        mIndicator = mPagerView2.findViewById(R.id.widget_indicator_layout);
                        mIndicatorView = mPagerView2.findViewById(R.id.indicator_view_bottom);
                        mIndicatorViewTop = mPagerView2.findViewById(R.id.indicator_view_top);
                    }
                }
            }
            updateViewsColor();
            initSimpleOrThemeType();
            TimeManagerLog.info(TAG, " mVerticalScrollView : " + (mVerticalScrollView != null)
                    + " mVerticalScrollView.getPager() : " + (mVerticalScrollView != null && mVerticalScrollView.getPager() != null));
            if (null != mVerticalScrollView && null != mVerticalScrollView.getPager()) {
                // mAdded stops a second transformer from being added when attach runs again
                // without a detach in between.
                if (!mAdded) {
                    // The mini offset is used only when the layout is not the default one and the
                    // desktop is the default one; every other combination gets the default offset.
                    if (!TimeManagerWidgetUtils.isDefaultLayout(getContext()) && TimeManagerWidgetUtils.isDefaultDesktop(getContext())) {
                        mCompositePageTransformer.addTransformer(mMiniTransformer);
                        mAddDefault = false;
                    } else {
                        mCompositePageTransformer.addTransformer(mDefaultTransformer);
                        mAddDefault = true;
                    }
                    mAdded = true;
                }
                // Clearing first makes the next call differ from the current transformer, so
                // ViewPager2 applies the composite again instead of ignoring an unchanged
                // transformer.
                mVerticalScrollView.getPager().setPageTransformer(null);
                mVerticalScrollView.getPager().setPageTransformer(mCompositePageTransformer);
                // Every attach starts the pager on its first page.
                mVerticalScrollView.getPager().setCurrentItem(0);
            }
            if (null != mNestedScrollLayout) {
                // Over-scroll is allowed only at the bottom edge.
                mNestedScrollLayout.setTopOverScrollEnable(false);
                mNestedScrollLayout.setBottomOverScrollEnable(true);
            }
        } catch (Exception e) {
            TimeManagerLog.warn(TAG , "onAttachedToWindow error:" + e.toString());
        }
    }

    /**
     * Unregistering stops observer callbacks on this detached view. Removing the transformer lets
     * the next attach choose default or mini again for the then-current layout and desktop.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        TimeManagerLog.info(TAG, "onDetachedFromWindow");
        try {
            getContext().getContentResolver().unregisterContentObserver(mScaleObserver);
            getContext().getContentResolver().unregisterContentObserver(mNightObserver);
        } catch (Exception e) {
            TimeManagerLog.warn(TAG , "====>unregis scale or mNightObserver error:" + e.toString());
        }
        try {
            // Removes only the transformer that onAttachedToWindow recorded in mAddDefault.
            if (null != mVerticalScrollView && null != mVerticalScrollView.getPager() && mAdded) {
                if (mAddDefault) {
                    mCompositePageTransformer.removeTransformer(mDefaultTransformer);
                    mAddDefault = false;
                } else {
                    mCompositePageTransformer.removeTransformer(mMiniTransformer);
                }
                mAdded = false;
            }
        } catch (Exception e) {
            TimeManagerLog.warn(TAG , "====>remove transformer error:" + e.toString());
        }
        // Drops the reference; the next attach fetches it again through getInstance.
        mThemeIconManager = null;
    }


    @Override
    protected void onFinishInflate() {
        // Child views exist only after inflation finishes, so caching them here comes before any
        // color update from attach or a remote call.
        super.onFinishInflate();
        initViews();
        TimeManagerLog.info(TAG, "onFinishInflate");
    }

    /**
     * Does nothing; the tag is ignored.
     */
    public void onInactive(int tag) {
    }

    /**
     * Applies the simple-mode / theme icon colors passed in the bundle.
     */
    @RemotableViewMethod
    public void updateSimpleOrThemeType(Bundle valueBundle) {
        // Missing Bundle keys read as false or 0.
        TimeManagerLog.info(TAG, "updateSimpleOrThemeType");
        boolean isSimpleMode = valueBundle.getBoolean("is_simple_mode");
        TimeManagerLog.info(TAG, "updateSimpleOrThemeType mIsSimpleMode = " + mIsSimpleMode + ", isSimpleMode = " + isSimpleMode);
        int backColor = valueBundle.getInt("simple_mode_color_back");
        int foreColor = valueBundle.getInt("simple_mode_color_fore");
        int mainColor = valueBundle.getInt("simple_mode_color_main");
        boolean isMonoStyle = valueBundle.getBoolean("is_mono_style");
        TimeManagerLog.info(TAG, "updateSimpleOrThemeType backColor = " + backColor +
                ", foreColor = " + foreColor + ", mainColor = " + mainColor + ", isMonoStyle = " + isMonoStyle);
        // Same mode and simple: retint only. Same mode and normal: no recolor. On a switch, for
        // example from false to true, the flag is stored, views are re-cached, and the new mode's
        // colors are applied.
        if (mIsSimpleMode == isSimpleMode) {
            if (isSimpleMode) {
                updateSimpleTypeColor(backColor, foreColor, mainColor, isMonoStyle);
            }
        } else {
            mIsSimpleMode = isSimpleMode;
            TimeManagerLog.info(TAG, "updateSimpleOrThemeType mIsSimpleMode = " + mIsSimpleMode);
            initViews();
            if (!mIsSimpleMode) {
                updateViewsColor();
            } else {
                updateSimpleTypeColor(backColor, foreColor, mainColor, isMonoStyle);
            }
        }
        // The wave and flipper refresh their own colors on every call, whichever branch ran.
        mWave.updateWaveColor();
        mFlipper.updateViewColor();
    }

    /**
     * Refreshes the shared icon-size flag. Views are recolored only when not on the default
     * desktop.
     */
    ContentObserver mScaleObserver = new ContentObserver(mHandler) {
        @Override
        public final void onChange(boolean selfChange) {
            TimeManagerLog.info(TAG , "onchange value:" + String.valueOf(selfChange));
            try {
                sIsSmallIcon = Settings.System.getInt(getContext().getContentResolver(),
                        "deform_icons_size_explore", 1) == 0;
                TimeManagerLog.info(TAG , "is small icon:" + sIsSmallIcon);
                if (!TimeManagerWidgetUtils.isDefaultDesktop(getContext())) {
                    updateViewsColor();
                }
            } catch (Exception e) {
                TimeManagerLog.warn(TAG , "scale onchange error:" + e.toString());
            }
        }
    };

    /**
     * Only refreshes the night flag, again limited by ROM support; the new value takes effect the
     * next time updateViewsColor or setTextColor runs.
     */
    ContentObserver mNightObserver = new ContentObserver(mHandler) {
        @Override
        public final void onChange(boolean selfChange) {
            TimeManagerLog.info(TAG , "onchange value:" + String.valueOf(selfChange));
            try{
                mIsVivoNightMode = Settings.System.getInt(getContext().getContentResolver() , "vivo_nightmode_used", 0) == 1;
                TimeManagerLog.info(TAG , "mIsVivoNightMode:" + mIsVivoNightMode);
                mIsVivoNightMode = mIsVivoNightMode && BroadcastUtils.isRomVersionSupported();
            } catch (Exception e) {
                TimeManagerLog.warn(TAG , " mNightObserver error:" + e.toString());
            }
        }
    };

    /**
     * Translates each page by offset times its position along the pager orientation; with offset
     * -40 and position 0.5, the page moves -20 px.
     */
    final static class OffsetPageTransformer implements ViewPager2.PageTransformer {

        private final float offset;

        public OffsetPageTransformer(float offset) {
            this.offset = offset;
        }

        @Override
        public void transformPage(View page, float position) {
            ViewParent parent = page.getParent();
            ViewParent parent2 = parent.getParent();
            // A page must sit in ViewPager2's internal RecyclerView; any other parent throws
            // before a translation is applied.
            if (!(parent instanceof RecyclerView) || !(parent2 instanceof ViewPager2)) {
                throw new IllegalStateException(
                        "Expected the page view to be managed by a ViewPager2 instance.");
            }
            ViewPager2 viewPager = (ViewPager2) parent2;
            float v = offset * position;
            // Horizontal pagers shift along X and vertical pagers along Y, so the same offset
            // works for both orientations.
            if (viewPager.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL) {
                page.setTranslationX(v);
            } else {
                page.setTranslationY(v);
            }
        }
    }
}
