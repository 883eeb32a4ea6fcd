/*
 * Checks TimeManagerWidgetUtils' duration helpers on fixed millisecond inputs. splitDuration gives
 * {hours, minutes, seconds}, and formatUsageText gives the shown text plus the total minutes as a
 * string. buildTimeSpannable turns that pair into text whose unit parts carry TextAppearanceSpans.
 * spanAt finds the single span over an exact character range, so each check also pins where a span
 * starts and ends.
 */
package com.vivo.widget.timemanager.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import androidx.test.core.app.ApplicationProvider;

import com.vivo.widget.timemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeManagerWidgetUtilsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** The one span over text[start, end). */
    private static TextAppearanceSpan spanAt(SpannableString text, int start, int end) {
        // getSpans also returns spans that only partly overlap the range. Requiring exactly one
        // span with matching start and end therefore fails on stray or shifted spans.
        TextAppearanceSpan[] spans = text.getSpans(start, end, TextAppearanceSpan.class);
        assertEquals(text + " [" + start + "," + end + ")", 1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
        return spans[0];
    }

    @Test
    public void splitDurationGivesHoursMinutesAndSecondsUnderAMinute() {
        assertArrayEquals(new int[]{0, 0, 0}, TimeManagerWidgetUtils.splitDuration(0, context));
        // 500 ms comes out as 1 second, not 0, so part of a second still counts.
        assertArrayEquals(new int[]{0, 0, 1}, TimeManagerWidgetUtils.splitDuration(500, context));
        assertArrayEquals(new int[]{0, 0, 59}, TimeManagerWidgetUtils.splitDuration(59_000, context));
        // From a minute on, seconds read 0: 300,000 ms is 5 min, and 3,900,000 ms is 1 h 5 min.
        assertArrayEquals(new int[]{0, 5, 0}, TimeManagerWidgetUtils.splitDuration(300_000, context));
        assertArrayEquals(new int[]{1, 5, 0}, TimeManagerWidgetUtils.splitDuration(3_900_000, context));
    }

    @Test
    public void formatUsageTextGivesTheTextAndTotalMinutes() {
        // Zero time gives the less_minute string resource and "0" total minutes.
        assertArrayEquals(new String[]{context.getString(R.string.less_minute), "0"},
                TimeManagerWidgetUtils.formatUsageText(0, context));
        assertArrayEquals(new String[]{"30 s", "0"}, TimeManagerWidgetUtils.formatUsageText(30_000, context));
        assertArrayEquals(new String[]{"5 min", "5"}, TimeManagerWidgetUtils.formatUsageText(300_000, context));
        assertArrayEquals(new String[]{"1 h", "60"}, TimeManagerWidgetUtils.formatUsageText(3_600_000, context));
        // 3,900,000 ms gives "1 h 5 min" and 65 total minutes, that is 60 + 5.
        assertArrayEquals(new String[]{"1 h 5 min", "65"}, TimeManagerWidgetUtils.formatUsageText(3_900_000, context));
    }

    @Test
    public void buildTimeSpannableStylesTheUnits() {
        // under a minute, light widget: the unit in the light unit style
        SpannableString seconds = TimeManagerWidgetUtils.buildTimeSpannable(context,
                TimeManagerWidgetUtils.formatUsageText(30_000, context), true, 0, false, false, false, false);
        assertEquals("30 s", seconds.toString());
        assertEquals(context.getColor(R.color.time_usage_unit_color_light),
                spanAt(seconds, 3, 4).getTextColor().getDefaultColor());

        // minutes in simple mode: the unit in the theme colour at the unit size
        SpannableString minutes = TimeManagerWidgetUtils.buildTimeSpannable(context,
                TimeManagerWidgetUtils.formatUsageText(300_000, context), false, Color.GREEN, true, false, false, false);
        // In "5 min", index 2 up to 5 is "min".
        TextAppearanceSpan minuteUnit = spanAt(minutes, 2, 5);
        assertEquals(Color.GREEN, minuteUnit.getTextColor().getDefaultColor());
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.time_usage_list_unit_size), minuteUnit.getTextSize());

        // an hour and more, plain widget: both units in the unit style, the spaces in the blank style
        SpannableString hours = TimeManagerWidgetUtils.buildTimeSpannable(context,
                TimeManagerWidgetUtils.formatUsageText(3_900_000, context), false, 0, false, false, false, false);
        ColorStateList unitColor = ColorStateList.valueOf(context.getColor(R.color.time_usage_unit_color));
        // In "1 h 5 min", index 2 up to 3 is "h" and index 6 up to 9 is "min".
        assertEquals(unitColor.getDefaultColor(), spanAt(hours, 2, 3).getTextColor().getDefaultColor());
        assertEquals(unitColor.getDefaultColor(), spanAt(hours, 6, 9).getTextColor().getDefaultColor());
        // Index 1 up to 2 is the space after the "1". Its span has no text colour, which tells the
        // blank style apart from the unit style.
        assertEquals(null, spanAt(hours, 1, 2).getTextColor());
    }
}
