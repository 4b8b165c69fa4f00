/*
 * A request variant that extends the base parameters with the app key, the URL-encoded location,
 * the current device time in milliseconds, the device version, an output mode and a signature. It
 * can also add a channel, a task and a recommend flag. The setters only store values and take
 * effect the next time buildParams runs, so call them before the parameters are built.
 */
package com.renralia.speech.online.request;

import android.text.TextUtils;
import android.util.Log;

import com.renralia.speech.location.Location;
import com.renralia.speech.util.SpeechConfig;
import com.renralia.speech.util.StringUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;

public class SignedRequest
  extends BaseRequest
{
  private static final String TAG = SignedRequest.class.getName();
  private String channel;
  private boolean enableRecommend;
  private String output = "app";
  private String task;
  
  public SignedRequest(URI uri, String appKey, String deviceId, Location location, RecognizerCallback callback, String vadTimeout, int connectTimeout, int responseTimeout, int networkType)
  {
    super(uri, appKey, deviceId, location, callback, vadTimeout, connectTimeout, responseTimeout, networkType);
  }
  
  @Override
  protected JSONObject buildParams()
  {
    JSONObject localJSONObject = super.buildParams();
    // On any failure, the partly filled object is still returned, and the exception is logged only
    // in debug builds.
    try
    {
      localJSONObject.put("appkey", getAppKey());
      // The serialized location is URL-encoded as UTF-8 before it is stored.
      localJSONObject.put("device-address", URLEncoder.encode(getLocation().serialize(), "UTF-8"));
      localJSONObject.put("device-time", String.valueOf(new Date().getTime()));
      localJSONObject.put("device-version", getDeviceVersion());
      localJSONObject.put("output", this.output);
      localJSONObject.put("sign", getSign());
      // Channel is skipped when StringUtils.isNotBlank rejects it, and task only when it is null
      // or empty. need_recommend is always sent and is false unless it was enabled.
      if (StringUtils.isNotBlank(this.channel)) {
        localJSONObject.put("channel", this.channel);
      }
      localJSONObject.put("need_recommend", this.enableRecommend);
      if (!TextUtils.isEmpty(this.task)) {
        localJSONObject.put("task", this.task);
      }
    }
    catch (Exception localException)
    {
      if (SpeechConfig.DEBUG) {
        Log.e(TAG, localException.getMessage(), localException);
      }
    }
    return localJSONObject;
  }
  
  public void setChannel(String channel)
  {
    this.channel = channel;
  }
  
  public void setOutput(String output)
  {
    this.output = output;
  }
  
  public void setRecommendEnabled(boolean enabled)
  {
    this.enableRecommend = enabled;
  }
  
  public void setTask(String task)
  {
    this.task = task;
  }
}
