/*
 * Sends one blocking HTTP POST with a form content type and returns the whole response body as a
 * String, or null when the status is not 200 or any exception is thrown.
 */
package com.renralia.companion.upgrade;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil
{
	public static String post(String urlAdress, String param)
	{
		String result = null;
		try
		{
			URL url = new URL(urlAdress);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Only a read timeout of 3000 ms is set here; no connect timeout is set.
			connection.setReadTimeout(3000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", param.length() + "");
			connection.setDefaultUseCaches(true);
			connection.setDoOutput(true);
			
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(param.getBytes());
			int responseCode = connection.getResponseCode();
			Log.i("update", "getResponseCode:" + responseCode);
			if (responseCode == 200)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedInputStream buff = new BufferedInputStream(connection.getInputStream());
				int len = -1;
				byte[] buffer = new byte[1024];
				while ((len = buff.read(buffer)) > 0)
				{
					baos.write(buffer, 0, len);
				}
				// The collected bytes are decoded with the platform default charset.
				result = baos.toString();
				buff.close();
				baos.close();
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
}
