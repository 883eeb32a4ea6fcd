/*
 * Static pass-through that hands single, data and trace events to the shared EventTransfer
 * singleton unchanged. Its methods are package-private and are reached through EventTransferProxy,
 * which calls them only after confirming that the EventTransfer class can be loaded.
 */
package com.vivo.vcode.transbaseproxy;

import com.vivo.vcodetransbase.EventTransfer;

import java.util.Map;

public class EventTransferBridge {
    static void forwardSingleEvent(String eventId, String key, long intValue, long longValue, Map params) {
        EventTransfer.getInstance().singleEvent(eventId, key, intValue, longValue, params);
    }

    static void forwardDataEvent(String eventId, String key, String json, byte[] bytes, int errorCode) {
        EventTransfer.getInstance().dataEvent(eventId, key, json, bytes, errorCode);
    }

    static void forwardTraceEvent(String eventId, String functionID, Map permList, Map otherMap) {
        EventTransfer.getInstance().traceEvent(eventId, functionID, permList, otherMap);
    }

}
