package com.renralia.speech.online.request;

import android.util.Log;

import com.renralia.speech.location.Location;
import com.renralia.speech.util.SpeechConfig;

import java.net.URI;

import org.json.JSONObject;

/**
 * Adds the dictation and silence-detection switches, both sent as the string "enable", to the base
 * parameters.
 */
public class DictationRequest
  extends BaseRequest
{
  private static final String TAG = DictationRequest.class.getName();
  
  public DictationRequest(URI paramURI, String paramString1, String paramString2, Location paramLocation, RecognizerCallback paramRecognizerCallback, String paramString3, int paramInt1, int paramInt2, int paramInt3)
  {
    super(paramURI, paramString1, paramString2, paramLocation, paramRecognizerCallback, paramString3, paramInt1, paramInt2, paramInt3);
  }
  
  @Override
  protected JSONObject buildParams()
  {
    JSONObject localJSONObject = super.buildParams();
    try
    {
      localJSONObject.put("enable_dictation", "enable");
      localJSONObject.put("silence_detection", "enable");
    }
    catch (Exception localException)
    {
      // A failed put is logged only in debug builds; the parameters added so far are still
      // returned.
      if (SpeechConfig.DEBUG) {
        Log.e(TAG, localException.getMessage(), localException);
      }
    }
    return localJSONObject;
  }
}
