package com.tencent.mm.sdk.modelbiz;

/**
 * Stand-in for the WeChat SDK's request to open a public account's profile (no registry serves the
 * com.tencent.mm.sdk packages): the fields this app sets.
 */
public class JumpToBizProfile {

    public static class Req {
        public String toUserName;
        public int profileType;
        public String extMsg;
    }
}
