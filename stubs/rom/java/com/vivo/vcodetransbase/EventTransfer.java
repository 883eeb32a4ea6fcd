/*
 * Stand-in for the vivo ROM's event-transfer service (com.vivo.vcodetransbase, the "vcode" data collector):
 * keeps every event it is handed, in order, and logs it. The real one forwards them to vivo's analytics.
 */
package com.vivo.vcodetransbase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import vivo.log.VivoLogHelper;

public class EventTransfer {
    private static final String TAG = "EventTransfer";
    private static final EventTransfer INSTANCE = new EventTransfer();

    /** The events handed over so far: "single|eventId|key", "data|eventId|key", "trace|eventId|functionId". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static EventTransfer getInstance() {
        return INSTANCE;
    }

    public void singleEvent(String eventId, String key, long intValue, long longValue, Map params) {
        keep("single|" + eventId + "|" + key, intValue + "," + longValue + " " + params);
    }

    public void dataEvent(String eventId, String key, String json, byte[] bytes, int errorCode) {
        keep("data|" + eventId + "|" + key, json + " error=" + errorCode);
    }

    public void traceEvent(String eventId, String functionId, Map permList, Map otherMap) {
        keep("trace|" + eventId + "|" + functionId, permList + " " + otherMap);
    }

    private void keep(String event, String detail) {
        events.add(event);
        VivoLogHelper.logInfo(TAG, event + " " + detail);
    }
}
