/*
 * Sends a confirmation code by SMS through a web API and returns the code to the caller.
 * sendConfirmCode draws a four-digit code and builds a GET URL holding the phone number and a
 * localized message that contains the code. It adds the request to the application's Volley queue
 * and returns at once. The listeners later show a toast if the reply lacks "success" or the
 * request fails.
 */
package com.renralia.companion.sms;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.watch.net.ApiRequest;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Send confirm msg to receiver phone
 */
public class SmsCodeSender {
	private Context context = CompanionApplication.getInstance();
	
	/**
	 * Send the confirm code to receiver
	 * @return return the sms confirm code.
	 */
	public String sendConfirmCode(String destPhone) {
		SecureRandom random = new SecureRandom();
		// nextFloat is below 1, so the value runs from 0 to 9998, and %04d pads it to four digits.
		// For example, 0.0042 times 9999 is 41.9958, which the cast truncates to 41, giving
		// "0041".
		final String smsCode = String.format(Locale.getDefault(), "%04d", (int) (random.nextFloat() * 9999));
		
		ApiRequest strRequest = new ApiRequest(Request.Method.GET, buildSmsUrl(destPhone, smsCode), null, createSuccessListener(), createErrorListener()) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
	            params.put("X-API-ACCESS-TOKEN", "YOUR_API_ACCESS_TOKEN");
	            
	            return params;
			}
		};
		
		((CompanionApplication) context.getApplicationContext()).requestQueue.add(strRequest);
		// The code is returned before the request completes, so a returned code does not mean the
		// SMS was sent.
		return smsCode;
	}
	
	private Response.Listener<String> createSuccessListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// Any reply body without the word "success" counts as a failure.
					if (!response.contains("success")) {
						Toast.makeText(context, context.getString(R.string.sms_send_fail), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		};
	}
	
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network and HTTP errors get a longer toast than a failed reply.
				Toast.makeText(context, context.getString(R.string.sms_send_error), Toast.LENGTH_LONG).show();
			}
		};
	}
	
	private String buildSmsUrl(String destPhone, String smsCode) {
		StringBuilder url = new StringBuilder();
		// The phone number and the message, formed by putting the code into the localized
		// template, are URL-encoded into the query string.
		url.append("http://account.example/v1/send_msg")
		.append("?")
		.append("phone")
		.append("=")
		.append(URLEncoder.encode(String.valueOf(destPhone)))
		.append("&msg")
		.append("=")
		.append(URLEncoder.encode(String.format(context.getString(R.string.confirm_code_sms), smsCode)));
		
		return url.toString();
	}
}
