/*
 * Request that reports a step count, with the device id and a version, to the step platform; it
 * overrides url() so the call goes to that platform's fixed host joined with restMethod().
 */
package com.renralia.companion.account.network.api;

/**
 * Sends the watch's step count of the WeChat Sport device that the platform issued.
 */
public class WechatSportSendStepsRequestBean extends RequestBean<ResponseBean> {

    private String deviceId;
    /**
     * Steps travel as a String, so callers format the count themselves before setting it.
     */
    private String steps;
    private String version;

    @Override
    public String restMethod() {
        return "services/pedometer/steps";
    }

    @Override
    public String url() {
        return "http://wechat-platform.example/" + restMethod();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
