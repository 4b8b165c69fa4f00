/*
 * Assertions that report instead of throwing: a failed check sends LogManager one message made of
 * a header, the current stack trace and the extra text, or "null" when there is none. The
 * Throwable overload passes that throwable's stack trace as the extra text. assertMainThread and
 * assertInstanceOf call assertTrue(false, ...) when their checks fail.
 */
package com.renralia.companion.appstore.util;

import android.os.Looper;
import android.text.TextUtils;

import com.renralia.watch.support.LogManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class AssertUtils {
    /**
     * 如果断言不为真，会通过LogManager发送日志消息
     * @param assertExpression 判断条件
     */
    public static void assertTrue(boolean assertExpression) {
        assertTrue(assertExpression, (String) null);
    }

    /**
     * 如果断言不为真，会通过LogManager发送日志消息
     * @param assertExpression 判断条件
     * @param extra            额外的信息
     */
    public static void assertTrue(boolean assertExpression, String extra) {
        if (!assertExpression) {
            StringBuilder builder = new StringBuilder("Assert error");
            // Sections are separated by "\n\r" in this order: header, captured stack, the "extra
            // info :" label, then the extra text.
            builder.append("\n\r");

            // 当前堆栈信息
            builder.append(currentStackTrace()).append("\n\r");

            // 参数
            builder.append("extra info :").append("\n\r");
            if (TextUtils.isEmpty(extra)) {
                builder.append("null");
            } else {
                builder.append(extra);
            }

            LogManager.getInstance().sendMessage(builder.toString());
        }
    }

    /**
     * 如果断言不为真，会通过LogManager发送日志消息
     * @param assertExpression 判断条件
     * @param throwable        如果断言为假的话，这个非null异常的堆栈作为断言的补充工具
     */
    public static void assertTrue(boolean assertExpression, Throwable throwable) {
        assertTrue(assertExpression, getStackTraceText(throwable));
    }

    /**
     * 如果不是主线程调用此方法，则会触发assert
     */
    public static void assertMainThread() {
        final Looper mainLooper = Looper.getMainLooper();

        // The calling thread is on the main thread only when its id equals the id of the main
        // Looper's thread.
        if (Thread.currentThread().getId() != mainLooper.getThread().getId()) {
            assertTrue(false, "必须在主线程中调用");
        }
    }

    /**
     * 判断object是不是clazz的实例
     *
     * @param clazz  判断类
     * @param object 判断对象
     */
    public static void assertInstanceOf(Class<?> clazz, Object object) {
        if (!clazz.isInstance(object)) {
            assertTrue(false, object.toString() + "必须是" + clazz.toString() + "的子类");
        }
    }


    /**
     * 获取throwable堆栈信息
     *
     * @param throwable Throwable信息
     * @return Throwable的详细堆栈信息
     */
    public static String getStackTraceText(Throwable throwable) {
        String throwableStackTrace;

        // Catching Throwable means any failure while rendering the trace, including running out of
        // memory, returns the fixed text below instead.
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            throwableStackTrace = stringWriter.toString();
        } catch (Throwable throwable2) {
            throwableStackTrace = "No Memory, throwable2String failed";
        }

        return throwableStackTrace;
    }

    /**
     * 获取当前线程的堆栈信息
     * @return 堆栈信息
     */
    public static String currentStackTrace() {
        try {
            // Throwing and at once catching a private exception captures the stack at this point,
            // so the text starts at this method and then shows its callers.
            throw new CaptureException();
        } catch (Throwable throwable) {
            return getStackTraceText(throwable);
        }
    }

    /**
     * A separate private type gives the captured trace its own class name in the printed text.
     */
    private static final class CaptureException extends Exception {
    }
}
