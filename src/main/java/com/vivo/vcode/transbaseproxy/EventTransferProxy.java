package com.vivo.vcode.transbaseproxy;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EventTransferProxy {

    private static final int GET_CLASS_FAIL_COUNT = 3;
    private static boolean sIsFrameSupport = false;
    private static AtomicInteger getClassFailCount = new AtomicInteger(0);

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

    public static void dataEvent(String str, String string, String string2, byte[] bs, int n) {
        if (checkEventTransferExist()) {
            EventTransferBridge.forwardDataEvent(str, string, string2, bs, n);
        }
    }

    public static void singleEvent(String str, String string, long n, long n2, Map map) {
        if (checkEventTransferExist()) {
            EventTransferBridge.forwardSingleEvent(str, string, n, n2, map);
        }
    }

    public static void traceEvent(String str, String functionID, Map permList, Map otherMap) {
        if (checkEventTransferExist()) {
            EventTransferBridge.forwardTraceEvent(str, functionID, permList, otherMap);
        }
    }
}
