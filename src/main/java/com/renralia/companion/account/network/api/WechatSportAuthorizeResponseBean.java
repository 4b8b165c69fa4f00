/*
 * Response of the step platform's authorization: a nested DeviceInfo with the device id and ticket
 * that AccountStore can keep through setWechatDeviceId and setWechatTicket.
 */
package com.renralia.companion.account.network.api;

import java.io.Serializable;

public class WechatSportAuthorizeResponseBean implements Serializable {

    private DeviceInfo deviceInfo;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public static class DeviceInfo implements Serializable {
        private String deviceId;
        private String ticket;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getTicket() {
            return ticket;
        }

        public void setTicket(String ticket) {
            this.ticket = ticket;
        }
    }
}
