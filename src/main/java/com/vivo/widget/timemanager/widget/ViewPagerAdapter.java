/*
 * Supplies two prebuilt page views to a RecyclerView-backed pager, with no inflation of its own,
 * and wires each page to a debounced tap handler. setData must run before the RecyclerView asks
 * for holders, because onCreateViewHolder takes page 0 or page 1 straight from that list. A tap
 * sends a package-scoped broadcast whose action depends on the light flag, then calls
 * TimeManagerUtils.startTimeManagerActivity. When the second page's holder is created, the adapter
 * keeps that view, looks up its indicator, row, icon and text children, and applies the default
 * sizing set.
 */
package com.vivo.widget.timemanager.widget;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymerio.secure.screentimeusagestats.TimeManagerUtils;
import com.vivo.widget.timemanager.R;
import com.vivo.widget.timemanager.util.BroadcastUtils;
import com.vivo.widget.timemanager.util.DisplayUtils;
import com.vivo.widget.timemanager.util.TimeManagerLog;

import java.util.List;

@RemoteViews.RemoteView
public class ViewPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "TMViewPagerAdapter";
    private Context mContext;
    /**
     * Caller-owned page views; index 0 backs the first page and index 1 the second, so the list
     * needs at least two entries once the second page is requested.
     */
    private List<View> mData;
    private static final int USAGE_DETAIL_1 = 0;
    private static final int USAGE_DETAIL_2 = 1;
    /**
     * Read inside the click listeners at tap time, not when they are created, so a later setData
     * call changes the action that existing listeners send.
     */
    private boolean mIsLight;
    /**
     * Time of the last accepted tap, shared by both pages' listeners, so a tap on either page
     * suppresses a quick tap on the other; starting at 0 lets the first tap through.
     */
    private long mLastClickMillis = 0;
    /**
     * Stays null until the holder for position 1 has been created.
     */
    private View mPager2;
    /**
     * The fields from here down are filled by handleSize from the second page's view and are then
     * resized by the handle*Layout methods.
     */
    private RelativeLayout mIndicator;
    private RelativeLayout mTop2;
    private RelativeLayout mTop3;
    private ImageView mIndicatorView;
    private ImageView mIndicatorViewTop;
    private ImageView mUsageDetailIv1;
    private ImageView mUsageDetailIv2;
    private ImageView mUsageDetailIv3;
    private TextView mUsageDetailTv1;
    private TextView mUsageDetailTv2;
    private TextView mUsageDetailTv3;

    ViewPagerAdapter(Context context) {
        mContext = context;
    }

    /**
     * Stores the page list and the theme flag only; it triggers no refresh, so the values take
     * effect when holders are next created or when a tap is handled.
     */
    public void setData(List<View> datas, boolean isLight) {
        this.mData = datas;
        this.mIsLight = isLight;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 maps to the first page and position 1 to the second; any other position also
        // falls through to USAGE_DETAIL_1.
        if(position == 0) {
            return USAGE_DETAIL_1;
        } else if(position == 1) {
            return USAGE_DETAIL_2;
        }
        return 0;
    }

    /**
     * Returns the second page's view once its holder has been created, and null before that.
     */
    public View getPager2() {
        return mPager2;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder wraps a view taken from mData instead of a freshly inflated one, so the
        // adapter's output depends entirely on what setData supplied.
        View view;
        if(viewType == USAGE_DETAIL_1) {
            view = mData.get(0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps within 500 ms of the last accepted tap are dropped before any broadcast
                    // or activity start.
                    if(isFastDoubleClick()) {
                        return;
                    }
                    // The try block keeps a failure in the broadcast or activity start from
                    // escaping the click handler; the error is only logged.
                    try {
                        Intent intent = new Intent();
                        // The light flag picks the light variant of the wave-check action;
                        // setPackage then limits delivery to that one package.
                        if(!mIsLight) {
                            intent.setAction("com.vivo.widget.timemanager.action.WIDGET_WAVE_CHECK");
                        }else {
                            intent.setAction("com.vivo.widget.timemanager.action.WIDGET_WAVE_CHECK_LIGHT");
                        }
                        intent.setPackage("com.vivo.widget.timemanager");
                        BroadcastUtils.sendBroadcastAsync(mContext, intent);
                        TimeManagerUtils.startTimeManagerActivity(mContext, "com.vivo.widget.timemanager");
                        TimeManagerLog.info(TAG, "TM.pager list check");
                    } catch (Exception e) {
                        TimeManagerLog.info(TAG, "TM.pager wave check error:" + e.toString());
                    }
                }
            });
        } else {
            view = mData.get(1);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isFastDoubleClick()) {
                        return;
                    }
                    try {
                        Intent intent = new Intent();
                        // Same flow as the first page, but with the list-check action pair.
                        if(!mIsLight) {
                            intent.setAction("com.vivo.widget.timemanager.action.WIDGET_LIST_CHECK");
                        }else {
                            intent.setAction("com.vivo.widget.timemanager.action.WIDGET_LIST_CHECK_LIGHT");
                        }
                        intent.setPackage("com.vivo.widget.timemanager");
                        BroadcastUtils.sendBroadcastAsync(mContext, intent);
                        TimeManagerUtils.startTimeManagerActivity(mContext, "com.vivo.widget.timemanager");
                        TimeManagerLog.info(TAG, "TM.pager list check");
                    } catch (Exception e) {
                        TimeManagerLog.info(TAG, "TM.pager list check error:" + e.toString());
                    }
                }
            });
            // The second page's view is stored so that getPager2 can expose it, and its children
            // are looked up and sized once here at creation.
            mPager2 = view;
            handleSize(view);
        }

        return new PagerHolder(view);
    }

    /**
     * Left empty because each page view arrives already built from mData and holds no per-position
     * data to bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so the RecyclerView creates no holders until setData
        // supplies one.
        return mData == null ? 0 : mData.size();
    }

    /**
     * A plain wrapper; the adapter keeps no references in the holder beyond the view itself.
     */
    static final class PagerHolder extends RecyclerView.ViewHolder {

        PagerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A null view only logs a warning. Any exception from the lookups or from handleDefaultLayout,
     * such as a missing child or a layout-params type that does not match the cast, is caught and
     * logged, and the children resized before the failure keep their new sizes.
     */
    private void handleSize(View view) {
        String msg;
        if(view != null) {
            try {
                mIndicator = view.findViewById(R.id.widget_indicator_layout);
                mIndicatorView = view.findViewById(R.id.indicator_view_bottom);
                mIndicatorViewTop = view.findViewById(R.id.indicator_view_top);
                mTop2 = view.findViewById(R.id.list_layout2);
                mTop3 = view.findViewById(R.id.list_layout3);
                mUsageDetailIv1 = view.findViewById(R.id.list_icon1);
                mUsageDetailIv2 = view.findViewById(R.id.list_icon2);
                mUsageDetailIv3 = view.findViewById(R.id.list_icon3);
                mUsageDetailTv1 = view.findViewById(R.id.list_text1);
                mUsageDetailTv2 = view.findViewById(R.id.list_text2);
                mUsageDetailTv3 = view.findViewById(R.id.list_text3);
                handleDefaultLayout();
            } catch (Exception e) {
                msg = "handleSize error:" + e.toString();
                TimeManagerLog.warn(TAG, msg);
            }
        } else {
            msg = "handleSize return";
            TimeManagerLog.warn(TAG, msg);
        }
    }

    /**
     * Uses the absolute difference, so a clock that moves backward is handled the same way. Only
     * accepted taps update the timestamp: with taps at 1000, 1300 and 1600 ms, the one at 1300 is
     * rejected (300 ≤ 500) and the one at 1600 is accepted (600 from 1000).
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = Math.abs(time - mLastClickMillis);
        if (timeD <= 500) {
            return true;
        }
        mLastClickMillis = time;
        return false;
    }

    /**
     * Default sizing: an 18 dp indicator row, 22×2 dp indicator bars with an 8 dp bottom margin,
     * 12 dp top margins on rows 2 and 3, 16 dp icons and 10 dp text.
     */
    private void handleDefaultLayout() {
        // Each cast assumes the parent type in the layout: LinearLayout for the indicator row and
        // list rows, RelativeLayout for the indicator bars and icons. A different parent raises
        // ClassCastException, which handleSize catches.
        LinearLayout.LayoutParams indicatorLp = (LinearLayout.LayoutParams) mIndicator.getLayoutParams();
        indicatorLp.height = DisplayUtils.dpToPx(mContext, 18.0f);
        // The edited params object is set back through setLayoutParams so that the view is laid
        // out again with the new values.
        mIndicator.setLayoutParams(indicatorLp);

        RelativeLayout.LayoutParams indicatorViewLp = (RelativeLayout.LayoutParams) mIndicatorView.getLayoutParams();
        indicatorViewLp.bottomMargin = DisplayUtils.dpToPx(mContext, 8.0f);
        indicatorViewLp.width = DisplayUtils.dpToPx(mContext, 22.0f);
        indicatorViewLp.height = DisplayUtils.dpToPx(mContext, 2.0f);
        mIndicatorView.setLayoutParams(indicatorViewLp);

        RelativeLayout.LayoutParams indicatorViewTopLp = (RelativeLayout.LayoutParams) mIndicatorViewTop.getLayoutParams();
        indicatorViewTopLp.bottomMargin = DisplayUtils.dpToPx(mContext, 8.0f);
        indicatorViewTopLp.width = DisplayUtils.dpToPx(mContext, 22.0f);
        indicatorViewTopLp.height = DisplayUtils.dpToPx(mContext, 2.0f);
        mIndicatorViewTop.setLayoutParams(indicatorViewTopLp);

        LinearLayout.LayoutParams top2Lp = (LinearLayout.LayoutParams) mTop2.getLayoutParams();
        top2Lp.topMargin = DisplayUtils.dpToPx(mContext, 12.0f);
        mTop2.setLayoutParams(top2Lp);

        LinearLayout.LayoutParams top3Lp = (LinearLayout.LayoutParams) mTop3.getLayoutParams();
        top3Lp.topMargin = DisplayUtils.dpToPx(mContext, 12.0f);
        mTop3.setLayoutParams(top3Lp);

        RelativeLayout.LayoutParams usageDetailIv1Lp = (RelativeLayout.LayoutParams) mUsageDetailIv1.getLayoutParams();
        usageDetailIv1Lp.width = DisplayUtils.dpToPx(mContext, 16.0f);
        usageDetailIv1Lp.height = DisplayUtils.dpToPx(mContext, 16.0f);
        mUsageDetailIv1.setLayoutParams(usageDetailIv1Lp);

        RelativeLayout.LayoutParams usageDetailIv2Lp = (RelativeLayout.LayoutParams) mUsageDetailIv2.getLayoutParams();
        usageDetailIv2Lp.width = DisplayUtils.dpToPx(mContext, 16.0f);
        usageDetailIv2Lp.height = DisplayUtils.dpToPx(mContext, 16.0f);
        mUsageDetailIv2.setLayoutParams(usageDetailIv2Lp);

        RelativeLayout.LayoutParams usageDetailIv3Lp = (RelativeLayout.LayoutParams) mUsageDetailIv3.getLayoutParams();
        usageDetailIv3Lp.width = DisplayUtils.dpToPx(mContext, 16.0f);
        usageDetailIv3Lp.height = DisplayUtils.dpToPx(mContext, 16.0f);
        mUsageDetailIv3.setLayoutParams(usageDetailIv3Lp);

        // COMPLEX_UNIT_DIP sizes the text in density-independent pixels, so it ignores the user's
        // font scale, unlike sp.
        mUsageDetailTv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        mUsageDetailTv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        mUsageDetailTv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    }

    /**
     * Compact sizing, smaller than the default set: a 14 dp indicator row, 14×2 dp bars with a 6
     * dp bottom margin, 8 dp row margins and 14 dp icons; the text stays at 10 dp.
     */
    private void handleMiniLayout() {
        LinearLayout.LayoutParams indicatorLp = (LinearLayout.LayoutParams) mIndicator.getLayoutParams();
        indicatorLp.height = DisplayUtils.dpToPx(mContext, 14.0f);
        mIndicator.setLayoutParams(indicatorLp);

        RelativeLayout.LayoutParams indicatorViewLp = (RelativeLayout.LayoutParams) mIndicatorView.getLayoutParams();
        indicatorViewLp.bottomMargin = DisplayUtils.dpToPx(mContext, 6.0f);
        indicatorViewLp.width = DisplayUtils.dpToPx(mContext, 14.0f);
        indicatorViewLp.height = DisplayUtils.dpToPx(mContext, 2.0f);
        mIndicatorView.setLayoutParams(indicatorViewLp);

        RelativeLayout.LayoutParams indicatorViewTopLp = (RelativeLayout.LayoutParams) mIndicatorViewTop.getLayoutParams();
        indicatorViewTopLp.bottomMargin = DisplayUtils.dpToPx(mContext, 6.0f);
        indicatorViewTopLp.width = DisplayUtils.dpToPx(mContext, 14.0f);
        indicatorViewTopLp.height = DisplayUtils.dpToPx(mContext, 2.0f);
        mIndicatorViewTop.setLayoutParams(indicatorViewTopLp);

        LinearLayout.LayoutParams top2Lp = (LinearLayout.LayoutParams) mTop2.getLayoutParams();
        top2Lp.topMargin = DisplayUtils.dpToPx(mContext, 8.0f);
        mTop2.setLayoutParams(top2Lp);

        LinearLayout.LayoutParams top3Lp = (LinearLayout.LayoutParams) mTop3.getLayoutParams();
        top3Lp.topMargin = DisplayUtils.dpToPx(mContext, 8.0f);
        mTop3.setLayoutParams(top3Lp);

        RelativeLayout.LayoutParams usageDetailIv1Lp = (RelativeLayout.LayoutParams) mUsageDetailIv1.getLayoutParams();
        usageDetailIv1Lp.width = DisplayUtils.dpToPx(mContext, 14.0f);
        usageDetailIv1Lp.height = DisplayUtils.dpToPx(mContext, 14.0f);
        mUsageDetailIv1.setLayoutParams(usageDetailIv1Lp);

        RelativeLayout.LayoutParams usageDetailIv2Lp = (RelativeLayout.LayoutParams) mUsageDetailIv2.getLayoutParams();
        usageDetailIv2Lp.width = DisplayUtils.dpToPx(mContext, 14.0f);
        usageDetailIv2Lp.height = DisplayUtils.dpToPx(mContext, 14.0f);
        mUsageDetailIv2.setLayoutParams(usageDetailIv2Lp);

        RelativeLayout.LayoutParams usageDetailIv3Lp = (RelativeLayout.LayoutParams) mUsageDetailIv3.getLayoutParams();
        usageDetailIv3Lp.width = DisplayUtils.dpToPx(mContext, 14.0f);
        usageDetailIv3Lp.height = DisplayUtils.dpToPx(mContext, 14.0f);
        mUsageDetailIv3.setLayoutParams(usageDetailIv3Lp);

        mUsageDetailTv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        mUsageDetailTv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        mUsageDetailTv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
    }

    /**
     * Larger sizing: the indicator matches the default set (18 dp row, 22×2 dp bars, 8 dp margin),
     * but row margins are 9 dp, icons are 18 dp and text is 12 dp. Like the others, it needs
     * handleSize to have filled the view fields first.
     */
    private void handleExType() {
        LinearLayout.LayoutParams indicatorLp = (LinearLayout.LayoutParams) mIndicator.getLayoutParams();
        indicatorLp.height = DisplayUtils.dpToPx(mContext, 18.0f);
        mIndicator.setLayoutParams(indicatorLp);

        RelativeLayout.LayoutParams indicatorViewLp = (RelativeLayout.LayoutParams) mIndicatorView.getLayoutParams();
        indicatorViewLp.bottomMargin = DisplayUtils.dpToPx(mContext, 8.0f);
        indicatorViewLp.width = DisplayUtils.dpToPx(mContext, 22.0f);
        indicatorViewLp.height = DisplayUtils.dpToPx(mContext, 2.0f);
        mIndicatorView.setLayoutParams(indicatorViewLp);

        RelativeLayout.LayoutParams indicatorViewTopLp = (RelativeLayout.LayoutParams) mIndicatorViewTop.getLayoutParams();
        indicatorViewTopLp.bottomMargin = DisplayUtils.dpToPx(mContext, 8.0f);
        indicatorViewTopLp.width = DisplayUtils.dpToPx(mContext, 22.0f);
        indicatorViewTopLp.height = DisplayUtils.dpToPx(mContext, 2.0f);
        mIndicatorViewTop.setLayoutParams(indicatorViewTopLp);

        LinearLayout.LayoutParams top2Lp = (LinearLayout.LayoutParams) mTop2.getLayoutParams();
        top2Lp.topMargin = DisplayUtils.dpToPx(mContext, 9.0f);
        mTop2.setLayoutParams(top2Lp);

        LinearLayout.LayoutParams top3Lp = (LinearLayout.LayoutParams) mTop3.getLayoutParams();
        top3Lp.topMargin = DisplayUtils.dpToPx(mContext, 9.0f);
        mTop3.setLayoutParams(top3Lp);

        RelativeLayout.LayoutParams usageDetailIv1Lp = (RelativeLayout.LayoutParams) mUsageDetailIv1.getLayoutParams();
        usageDetailIv1Lp.width = DisplayUtils.dpToPx(mContext, 18.0f);
        usageDetailIv1Lp.height = DisplayUtils.dpToPx(mContext, 18.0f);
        mUsageDetailIv1.setLayoutParams(usageDetailIv1Lp);

        RelativeLayout.LayoutParams usageDetailIv2Lp = (RelativeLayout.LayoutParams) mUsageDetailIv2.getLayoutParams();
        usageDetailIv2Lp.width = DisplayUtils.dpToPx(mContext, 18.0f);
        usageDetailIv2Lp.height = DisplayUtils.dpToPx(mContext, 18.0f);
        mUsageDetailIv2.setLayoutParams(usageDetailIv2Lp);

        RelativeLayout.LayoutParams usageDetailIv3Lp = (RelativeLayout.LayoutParams) mUsageDetailIv3.getLayoutParams();
        usageDetailIv3Lp.width = DisplayUtils.dpToPx(mContext, 18.0f);
        usageDetailIv3Lp.height = DisplayUtils.dpToPx(mContext, 18.0f);
        mUsageDetailIv3.setLayoutParams(usageDetailIv3Lp);

        mUsageDetailTv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mUsageDetailTv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mUsageDetailTv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    }
}
