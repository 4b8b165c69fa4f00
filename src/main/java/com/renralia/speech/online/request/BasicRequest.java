/*
 * A request variant that adds nothing of its own. The constructor passes every argument to
 * BaseRequest, and buildParams returns the base parameters unchanged.
 */
package com.renralia.speech.online.request;

import com.renralia.speech.location.Location;

import java.net.URI;

import org.json.JSONObject;

public class BasicRequest
  extends BaseRequest
{
  public BasicRequest(URI uri, String appKey, String deviceId, Location location, RecognizerCallback callback, String vadTimeout, int connectTimeout, int responseTimeout, int networkType)
  {
    super(uri, appKey, deviceId, location, callback, vadTimeout, connectTimeout, responseTimeout, networkType);
  }
  
  @Override
  protected JSONObject buildParams()
  {
    return super.buildParams();
  }
}
