/*
 * Gson type token keeping the List<AppUsageInfo> element type past erasure.
 */
package com.cymerio.secure.screentimeusagestats;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class AppUsageInfomAppUsageInfoListTypeToken extends TypeToken<List<AppUsageInfo>> {
}
