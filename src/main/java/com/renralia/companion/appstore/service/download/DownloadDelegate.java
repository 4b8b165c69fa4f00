/*
 * Callback contract the download service uses to report start, progress and finish for a task
 * identified by an int id. onCompleteCode converts a numeric result index into an ErrorCode and
 * then forwards to onFinish.
 */
package com.renralia.companion.appstore.service.download;

public abstract class DownloadDelegate {
    /**
     * @param status0 任务ID
     * @param status1 错误码索引
     * @param msg     错误消息
     */
    public final void onCompleteCode(final int status0, int status1, final String msg) {
        // The index must lie within ErrorCode's 0 to 6: 0 becomes SUCCESS, and any out-of-range
        // value throws ArrayIndexOutOfBoundsException.
        ErrorCode errorCode = ErrorCode.values()[status1];
        onFinish(status0, errorCode, msg);

    }

    public abstract void onStart(int status0, String status1, String status2, int status3, int status4);

    /**
     * @param status0   任务ID
     * @param total     总大小
     * @param now       当前下载大小
     */
    public abstract void onProgress(int status0, int total, int now, float ratioSize);

    /**
     * @param status0   任务ID
     * @param errorCode 错误码
     * @param msg       错误消息
     */
    public abstract void onFinish(int status0, ErrorCode errorCode, String msg);

    /**
     * 下载结果
     */
    public enum ErrorCode {
        /**
         * Declaration order matters, because onCompleteCode looks values up by ordinal.
         */
        SUCCESS, NO_NET, NET_ERROR, IO_ERROR, NO_SDCARD, NOSPACE, OTHERS
    }
}
