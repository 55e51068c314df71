package com.belvolio;

import org.robolectric.shadows.ShadowLog;

/** What reached Unity in this test: the stand-in's UnitySendMessage lines, each ended by '|'. */
public final class UnityMessages {

    public static String all() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.append(item.msg).append('|');
        }
        return messages.toString();
    }
}
