/*
 * Singleton that records log lines and structured events through a LogWriter and sends logs and
 * files to an HTTP endpoint whose query string describes the device. init must run once with a
 * Context before getInstance returns anything but null. The constructor registers the "/log"
 * listener and feeds location updates into the writer. Router messages are either split into lines
 * and written locally, or posted at once in the background, with a local write as fallback when
 * the post does not return 200. The logging methods return silently when the writer could not be
 * created.
 */
package com.renralia.watch.support;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.renralia.log.Logger;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.message.MessageSender;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.companion.info.GeoLocationCallback;
import com.renralia.log.LogAttributes;
import com.renralia.log.LogParams;
import com.renralia.log.LogWriter;
import com.renralia.speech.ErrorCode;
import com.renralia.speech.location.Location;
import com.renralia.wear.util.FileNameUtil;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.MessageRouter.MessageEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LogManager {
	
	public static final Integer DEFAULT_CODE = -1;
	
	private static LogManager instance = null;
	/**
	 * Produces a twelve-digit year-to-second stamp for generated file names.
	 */
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyMMddHHmmss");
	
    private Context context;
	private LogWriter logWriter;

	public static synchronized void init(Context context) {
		if (null == instance){
			instance = new LogManager(context);
		}
	}
	
	public static synchronized LogManager getInstance() {
		return instance;
	}
	
	/**
	 * A failure to create the writer is only logged and leaves logWriter null. The public logging
	 * methods check for that.
	 */
	private LogManager(Context context) {
		try {
			this.context = context;
			logWriter = LogWriter.create(this.context);
		} catch (Exception e) {
			Log.w("LogManager", "LogManager initialization failed, cause: " + e.getMessage());
		}
		// receiver is a field initializer, so it is already set when the constructor body
		// registers it here.
		MessageRouter.register("/log", receiver);
		
		CompanionLocation.getInstance().addLocationCallback(new GeoLocationCallback() {
			
			@Override
			public void onLocationReceived(Location location, String tag) {
				logWriter.setLocation(location.serialize());
			}
			
			@Override
			public void onFailed() {
				
			}
		});
	}

	public void writeLog(String content){
		if (logWriter == null) {
			return;
		}
		logWriter.write(content);
	}
	
	public void sendMessage(String json) {
		MessageSender.send(context, json);
	}

	public void logSpeechError(ErrorCode errorCode, String errorMsg){
		if (logWriter == null) {
			return;
		}
		
		String eventName;
		// Each listed speech error code maps to a fixed event name. Any other code is recorded as
		// speech_err_unknown.
		switch (errorCode) {
		case AUDIO_ERROR:
			eventName = "speech_err_audio_record";
			break;
		case LONG_SPEECH:
			eventName = "speech_err_long_speech";
			break;
		case NO_NETWORK:
			eventName = "speech_err_no_network";
			break;
		case NO_SPEECH:
			eventName = "speech_err_no_speech";
			break;
		case SYSTEM_ERROR:
			eventName = "speech_err_system";
			break;
		case NETWORK_ERROR:
			eventName = "speech_err_network_error";
			break;
		case BEGIN_OF_SPEECH_SILENCE_TOO_LONG:
			eventName = "speech_err_bos_sil_too_long";
			break;
		default:
			eventName = "speech_err_unknown";
			break;
		}
		
		LogParams params = new LogParams();
		params.put("watch_id", DeviceSettings.getWatchId(context));
		params.put("error_msg", errorMsg);
		
		if (null != logWriter) {
			logWriter.logEvent(eventName, params);
		}
	}

	public void logEvent(String eventName, String errorMsg) {
		// All three must be non-null; otherwise the event is dropped without any record.
		if (logWriter == null || eventName == null || errorMsg == null) {
			return;
		}
		
		LogParams params = new LogParams();
		params.put("msg", errorMsg);
		
		logWriter.logEvent(eventName, params);
	}

	public void logUserConnect() {
		if (logWriter == null) {
			return;
		}
		
		// The serialized last location goes into params as "address", while the watch id and phone
		// model go into attributes.
		String userLocation = CompanionLocation.getInstance().getLastLocation().serialize();

		LogParams params = new LogParams();
		params.put("address", userLocation);
		
		LogAttributes attributes = new LogAttributes();
		attributes.put("watch_device_id", DeviceSettings.getWatchId(context));
		attributes.put("phone_device_type", Build.MODEL);
		
		logWriter.logEventWithAttributes("user_connect", attributes, params);
	}

    /**
     * Joins the prefix, an optional "-timestamp", an optional "-deviceId" and then the extension
     * exactly as FileNameUtil returned it. For example, prefix "trace" and extension ".log" with
     * only appendDeviceId give "trace-" plus the id plus ".log". Returns null when the name is
     * null or cannot be split.
     */
    public String buildFileName(String baseName, boolean appendDateTime, boolean appendDeviceId) {
        if (baseName == null) {
            Log.w("LogManager", "Given base name is null!");
            return null;
        }

        Pair<String, String> splitName = FileNameUtil.splitExtension(baseName);
        if (splitName != null) {
            String pattern;
            String prefix = splitName.first;
            String ext = splitName.second;

            if (appendDateTime) {
                String dateTime = TIMESTAMP_FORMAT.format(new Date());
                pattern = prefix + String.format("-%s", dateTime);
            } else {
                pattern = prefix;
            }

            if (appendDeviceId) {
                // The id is recomputed here. When hashing fails it is a fresh random id, so such
                // names differ on every call.
                String deviceId = DeviceInfo.getInstance().generateDeviceId(context);
                pattern += String.format("-%s", deviceId);
            }

            return pattern + ext;
        } else {
            return null;
        }
    }
    
    /**
     * Streams the file as the POST body, with its length as the content length, and adds the
     * target name to the query after the device parameters. A non-200 status is only logged, and
     * the response is still returned for the caller to read. A null return means the file could
     * not be opened or the request threw.
     */
    public HttpResponse uploadFile(File file, String type, String fileName) {
		try {
			Logger.info("LogManager", String.format(
					"Upload file, src = %s, targetName = %s, size = %d",
					file.getAbsolutePath(), fileName, file.length()));
			
			String url = String.format("%s&filename=%s", buildUploadUrl("file"), encode(fileName));
			HttpPost request = new HttpPost(url);
			HttpEntity inputStreamEntity = new InputStreamEntity(new FileInputStream(file), file.length());
			request.setEntity(inputStreamEntity);

			HttpParams httpRequestParameters = new BasicHttpParams();
			
			// Allows 30 seconds to connect and 5 minutes of inactivity between reads.
			final int CONN_TIMEOUT = 30000;
			final int SO_TIMEOUT = 300000;
			
			HttpConnectionParams.setConnectionTimeout(httpRequestParameters, CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpRequestParameters, SO_TIMEOUT);

			HttpClient client = new DefaultHttpClient(httpRequestParameters);
			HttpResponse response = client.execute(request);
			response.getStatusLine().getStatusCode();
			if (response.getStatusLine().getStatusCode() != 200) {
				Logger.error("LogManager", "Failed to send log file with status " + response.getStatusLine().getStatusCode());
			}

			Logger.info("LogManager", "Finished uploading log");
			return response;
		} catch (FileNotFoundException e) {
			Logger.errorWithCause("LogManager", "Failed to send log file", e);
		} catch (ClientProtocolException e) {
			Logger.errorWithCause("LogManager", "Failed to send log file", e);
		} catch (IOException e) {
			Logger.error("LogManager", e.getMessage());
			Logger.errorWithCause("LogManager", "Failed to send log file", e);
		}
		return null;
	}

	/**
	 * Every value passes through encode, so null or empty values are appended unchanged. As a
	 * result, net_state is always empty, and a null channel or version adds the literal text
	 * "null".
	 */
	private String buildUploadUrl(String type) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://heartbeat.watchvendor.example/query").append("?");
		sb.append("user_id=").append(encode(DeviceInfo.getInstance().generateDeviceId(context)));
		sb.append("&channel=").append(encode(DeviceInfo.getInstance().getChannel(context)));
		sb.append("&net_state=").append(encode(""));
		sb.append("&deviceid=").append(encode(DeviceInfo.getInstance().generateDeviceId(context)));
		sb.append("&version=").append(encode(DeviceInfo.getInstance().getVersionCode(context)));
		sb.append("&version_name=").append(encode(DeviceInfo.getInstance().getVersionName(context)));
		sb.append("&sys_version=").append(encode(Build.VERSION.RELEASE));
		sb.append("&sys_model=").append(encode(Build.MODEL));
		sb.append("&address=").append(encode(CompanionLocation.getInstance().getLastLocation().serialize()));
		sb.append("&type=").append(encode(type));

		return sb.toString();
	}

	/**
	 * Payload bytes are decoded with the platform default charset. Paths other than the two below
	 * are ignored.
	 */
	MessageListener receiver = new MessageListener() {
		@Override
		public void onMessageReceived(MessageEvent message) {
			String path = message.getMessage().getPath();
			String msg = new String(message.getMessage().getData());

			if ("/log/upload_log_file".equals(path)) {
				// Pattern.quote makes the newline a literal delimiter, and each resulting line
				// becomes a separate local log write.
				String[] lines = msg.split(Pattern.quote("\n"));
				if (lines == null || lines.length == 0) {
					return;
				}

				for (String line : lines) {
					writeLog(line);
				}
			} else if ("/log/upload_log_realtime".equals(path)) {
				uploadRealtimeLog(msg);
			}
		}
	};

	// Sends the log line to the server; keeps it locally if the upload does not succeed.
	private void uploadRealtimeLog(final String content) {
		// Runs the POST on the shared thread pool so that several uploads can overlap.
		// onPostExecute then decides on the main thread whether to fall back to the local log.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Integer code = null;
				try {
					DefaultHttpClient s =  new DefaultHttpClient();    
					HttpPost p = new HttpPost(buildUploadUrl("watch"));
					p.addHeader("Content-Type", "text/plain; charset=utf-8");
					p.setEntity(new StringEntity(content, "utf-8"));
					HttpParams httpParam=p.getParams();  
					// Gives up after 5 seconds when connecting and 10 seconds when waiting for
					// data, much shorter than uploadFile allows.
					int timeoutConnection = 5000; 
					HttpConnectionParams.setConnectionTimeout(httpParam, timeoutConnection);  
					int timeoutSocket = 10000;  
					HttpConnectionParams.setSoTimeout(httpParam, timeoutSocket);  
					
					HttpResponse r = null;
                    try {
                        r = s.execute(p);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // code stays null when execute threw or no status line came back, and onResult
                    // treats that as a failure.
                    if (r == null) {
						return code;
					}
					
					StatusLine status = r.getStatusLine();
					if (status == null) {
						return code;
					}
					
					code = status.getStatusCode();
					
					HttpEntity entity = r.getEntity();
					if(entity == null){
						return code;
					}
					
					try {
						// Consuming the body releases the underlying connection; its content is
						// not otherwise used.
						entity.consumeContent();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (java.nio.charset.UnsupportedCharsetException e) {
					e.printStackTrace();
				}
				return code;
			}
			
			@Override 
			protected void onPostExecute(Integer result) {
				onResult(result);
			}
			
			// Any result other than exactly 200 writes the content to the local log. For example,
			// a 500 status and a timeout (null) both keep the line.
			protected void onResult(Integer result) {
				super.onPostExecute(result);
				if (null == result || result != 200) {
					writeLog(content);
				}
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	/**
	 * Returns null or empty input unchanged. Otherwise it applies UTF-8 form encoding, so "a b&c"
	 * becomes "a+b%26c".
	 */
	public static String encode(String src) {
		String dest = src;
		if (!TextUtils.isEmpty(src)) {
			try {
				dest = URLEncoder.encode(src, "utf-8");
			} catch (UnsupportedEncodingException e) {
				;
			}
		}
		return dest;
	}
}
