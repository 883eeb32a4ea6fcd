/*
 * Reports a named trace event through EventTransferProxy, adding a fresh random UUID to each
 * report so repeated events stay distinct.
 */
package com.vivo.widget.timemanager.util;

import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;
import java.util.UUID;

public final class EventReporter {

    public static void reportTraceEvent(String eventName) {
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("uuid", UUID.randomUUID().toString());
            EventTransferProxy.traceEvent("A517", eventName, null, hashMap);
        } catch (Exception e) {
            TimeManagerLog.warn("TimeManagerWidget", "reportData error:" + e.toString());
        }
    }
}
