package com.vallavel.elog;

import android.text.TextUtils;
import android.util.Log;

/**
 * @description: 日志打印，标签中带有调用者的方法名、文件名和行号
 */
public class CallerLog {


    private static boolean debug = true;


    /**
     * 宏英文日志用
     *
     * @param msg
     */
    public static void log(Object msg) {
        // callerElement must be called straight from here: it takes the first frame past this
        // class, so a wrapper method inside CallerLog would be skipped too. A null msg throws
        // NullPointerException only while debug is true.
        if (debug) printLog(callerElement(), "", msg.toString());
    }

    /**
     * 获取调用者StackTraceElement
     *
     * @return
     */
    private static StackTraceElement callerElement() {
        // 跳过栈获取本身、callerElement和log：VM 不同，其前的帧数也不同（ART 多一帧 VMStack）
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i = 0;
        while (!stack[i].getClassName().equals(CallerLog.class.getName())) i++;
        while (stack[i].getClassName().equals(CallerLog.class.getName())) i++;
        return stack[i];
    }

    /**
     * 打印StackTraceElement信息
     *
     * @param caller
     */
    private static void printLog(StackTraceElement caller, String tag, String msg) {
        // Parentheses in the message become full-width ones, so the only ASCII parentheses left in
        // the line are those around file:line in the tag.
        msg = msg.replace("(", "（");
        msg = msg.replace(")", "）");
        StringBuilder sb = new StringBuilder();
        String fileName = caller.getFileName();
        sb.append(caller.getMethodName()).append("(")
                .append(fileName).append(":")
                .append(caller.getLineNumber()).append(")");
        Log.e((TextUtils.isEmpty(tag) ? "" : tag + ":") + sb.toString(), msg);
    }
}
