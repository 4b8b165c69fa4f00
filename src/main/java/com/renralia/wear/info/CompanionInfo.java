/*
 * Plain serializable bundle of the companion phone's account, device and owner details, persisted
 * by CompanionInfoUtil.
 */
package com.renralia.wear.info;

import java.io.Serializable;

public class CompanionInfo implements Serializable {
    public String accountId;
    public String nickName;
    public String deviceId;
    public String sex;
    public String phoneNumber;
    public String model;
    public String systemVersion;
}
