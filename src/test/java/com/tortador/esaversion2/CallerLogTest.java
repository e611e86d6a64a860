/*
 * Checks that CallerLog tags each entry with the calling method and "File.java:line", and that it
 * writes ASCII parentheses in the message as full-width ones.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;

import com.vallavel.elog.CallerLog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallerLogTest {

    @Test
    public void tagNamesTheCallerAndParenthesesTurnFullWidth() {
        // One more than this statement's line is the line of the log call, so the two statements
        // must stay on adjacent lines.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        CallerLog.log("sent (50)");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        ShadowLog.LogItem item = logs.get(logs.size() - 1);
        assertEquals("tagNamesTheCallerAndParenthesesTurnFullWidth(CallerLogTest.java:" + line + ")", item.tag);
        assertEquals("sent （50）", item.msg);
    }
}
