/*
 * Gson type token keeping HashMap<Integer, Integer> key and value types past erasure.
 */
package com.cymerio.secure.screentimeusagestats;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class AppUsageStatseachIntervalNotificationsTypeToken extends TypeToken<HashMap<Integer, Integer>> {
}
