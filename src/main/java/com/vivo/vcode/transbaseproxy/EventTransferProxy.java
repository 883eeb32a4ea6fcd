/*
 * Public entry points for reporting events; they do nothing unless the EventTransfer class is
 * present. Each call first runs a cached class lookup and, only when it succeeds, forwards its
 * arguments to EventTransferBridge, so only that class refers to EventTransfer directly.
 */
package com.vivo.vcode.transbaseproxy;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EventTransferProxy {

    private static final int GET_CLASS_FAIL_COUNT = 3;
    private static boolean sIsFrameSupport = false;
    private static AtomicInteger getClassFailCount = new AtomicInteger(0);

    /**
     * Looks the class up by name until it is found once or three lookups have failed. After a
     * success it never looks again; after the third failure it returns the cached false without
     * trying again.
     */
    private static boolean checkEventTransferExist() {
        if (getClassFailCount.get() >= GET_CLASS_FAIL_COUNT) {
            return sIsFrameSupport;
        }
        if (!sIsFrameSupport) {
            try {
                Class<?> cls = Class.forName("com.vivo.vcodetransbase.EventTransfer");
                if (cls != null) {
                    sIsFrameSupport = true;
                } else {
                    getClassFailCount.incrementAndGet();
                }
            } catch (Exception e) {
                getClassFailCount.incrementAndGet();
            }
        }
        return sIsFrameSupport;
    }

    public static void dataEvent(String eventId, String key, String json, byte[] bytes, int errorCode) {
        if (checkEventTransferExist()) {
            EventTransferBridge.forwardDataEvent(eventId, key, json, bytes, errorCode);
        }
    }

    public static void singleEvent(String eventId, String key, long intValue, long longValue, Map params) {
        if (checkEventTransferExist()) {
            EventTransferBridge.forwardSingleEvent(eventId, key, intValue, longValue, params);
        }
    }

    public static void traceEvent(String eventId, String functionID, Map permList, Map otherMap) {
        if (checkEventTransferExist()) {
            EventTransferBridge.forwardTraceEvent(eventId, functionID, permList, otherMap);
        }
    }
}
