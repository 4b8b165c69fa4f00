/*
 * A request variant whose parameters are the base set plus two flags that enable dictation and
 * silence detection. Construction passes straight through to BaseRequest.
 */
package com.renralia.speech.online.request;

import android.util.Log;

import com.renralia.speech.location.Location;
import com.renralia.speech.util.SpeechConfig;

import java.net.URI;

import org.json.JSONObject;

public class DictationRequest
  extends BaseRequest
{
  private static final String TAG = DictationRequest.class.getName();
  
  public DictationRequest(URI uri, String appKey, String deviceId, Location location, RecognizerCallback callback, String vadTimeout, int connectTimeout, int responseTimeout, int networkType)
  {
    super(uri, appKey, deviceId, location, callback, vadTimeout, connectTimeout, responseTimeout, networkType);
  }
  
  @Override
  protected JSONObject buildParams()
  {
    JSONObject localJSONObject = super.buildParams();
    // If a put fails, the exception is logged only in debug builds. The object is still returned
    // with whatever was added before the failure.
    try
    {
      localJSONObject.put("enable_dictation", "enable");
      localJSONObject.put("silence_detection", "enable");
    }
    catch (Exception localException)
    {
      if (SpeechConfig.DEBUG) {
        Log.e(TAG, localException.getMessage(), localException);
      }
    }
    return localJSONObject;
  }
}
