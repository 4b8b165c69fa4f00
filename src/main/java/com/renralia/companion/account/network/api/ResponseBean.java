/*
 * Common response shape: a status string plus an error message and code, mapped from err_msg and
 * err_code by the annotated accessors.
 */
package com.renralia.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ResponseBean implements Serializable {

    private static final int ERROR_CODE_ALREADY_SIGNED = 1;

    private static final String SUCCESS = "success";
    private static final String EXPIRED = "expired";
    private static final String ERROR = "error";

    private String status;
    private String errorMsg;
    private int errorCode;

    /**
     * Exact, case-sensitive match; a missing status gives false for both checks.
     */
    public boolean isSuccess() {
        return SUCCESS.equals(status);
    }

    public boolean isExpired() {
        return EXPIRED.equals(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JSONField(name = "err_msg")
    public String getErrorMsg() {
        return errorMsg;
    }

    @JSONField(name = "err_msg")
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @JSONField(name = "err_code")
    public int getErrorCode() {
        return errorCode;
    }

    @JSONField(name = "err_code")
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean alreadySignUp() {
        // Error code 1 marks an existing sign-up; errorCode stays 0 when the response omits
        // err_code.
        return errorCode == ERROR_CODE_ALREADY_SIGNED;
    }
}
