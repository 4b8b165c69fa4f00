package com.renralia.speech.online.request;

import com.renralia.speech.location.Location;

import java.net.URI;

import org.json.JSONObject;

/**
 * Sends exactly the base request parameters; the override only delegates.
 */
public class BasicRequest
  extends BaseRequest
{
  public BasicRequest(URI paramURI, String paramString1, String paramString2, Location paramLocation, RecognizerCallback paramRecognizerCallback, String paramString3, int paramInt1, int paramInt2, int paramInt3)
  {
    super(paramURI, paramString1, paramString2, paramLocation, paramRecognizerCallback, paramString3, paramInt1, paramInt2, paramInt3);
  }
  
  @Override
  protected JSONObject buildParams()
  {
    return super.buildParams();
  }
}
