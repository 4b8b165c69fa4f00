package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud): its result codes. */
public class ErrorCode {
    public static final int SUCCESS = 0;
    /** The session ended before any speech was heard. */
    public static final int MSP_ERROR_NO_DATA = 10118;
}
