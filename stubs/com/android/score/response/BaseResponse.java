package com.android.score.response;

/**
 * Stand-in for the report SDK's answer to a report; its callers read none of its members.
 */
public class BaseResponse {
}
