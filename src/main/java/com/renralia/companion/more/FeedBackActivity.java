/*
 * Collects a feedback message and an email address, builds a JSON payload and posts it to a fixed
 * endpoint on a background thread, then closes without waiting for a reply. An image picked from
 * the gallery is downscaled to at most 100 KB and is only shown as a preview. The submit listener
 * checks the suggestion, the email and the network in that order and shows a toast on the first
 * failure. Otherwise it fills the payload using the key constants, getAppVersionName and
 * getDeviceModel, then calls postRequest.
 */
package com.renralia.companion.more;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements
		View.OnClickListener {
	

    /**
     * Field names of the feedback JSON payload built in submitClickListener.
     */
    public static String CHANNEL_CODE_KEY = "channelCode";

    public static String SF_CODE_KEY = "sfCode";

    public static String CONTENT_KEY = "content";

    public static String SF_ID_KEY = "sfId";

    public static String SF_NAME_KEY = "sfName";

    public static String VERSION_KEY = "version";

    public static String APP_NAME_KEY = "appName";

    public static String SOFT_VERSION_KEY = "softVersion";

    public static String PHONE_MODE_KEY = "phoneMode";

    public static String LIANLUO_NUM_KEY = "lianluoNum";

    public static String EMAIL_KEY = "email";
	
	ImageView imagePreview;
    Button  confirmButton;
	private View addPhotoView;
	private EditText suggestionText;
    private EditText emailText;
    /**
     * Endpoint that the submit listener passes to postRequest.
     */
    public String serverUrl  = "http://feedback.example/softapi/fb/fb.htm";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_44);
		
		initViews();
	}

	private void initViews() {
		showTitleBar();
		setTitleBarTitle(getResources().getString(R.string.feedback));
		addPhotoView = this.findViewById(R.id.add_photo);
		imagePreview = (ImageView) findViewById(R.id.cut_pic);
        confirmButton  = (Button)findViewById(R.id.confirm_btn);
        suggestionText = (EditText)findViewById(R.id.suggestion);
        emailText = (EditText)findViewById(R.id.email);
        addPhotoView.setOnClickListener(this);
        // The confirm button has its own listener; onClick below only handles the add-photo row.
        confirmButton.setOnClickListener(submitClickListener);
    }
	
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 1 is the value onActivityResult matches to treat the result as a picked
        // image.
        startActivityForResult(intent, 1);
    }

	/*
	 * 处理选择的图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A cancelled pick carries no data, so return before reading the intent.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 1:
			ContentResolver resolver = getContentResolver();

			Uri uri = intent.getData();

			try {
				Bitmap photo = MediaStore.Images.Media.getBitmap(resolver, uri);
				if (photo != null) {
					// The scaled copy is kept for the preview, and the full-size decode is
					// recycled to free its pixels.
					Bitmap b = scaleBitmap(photo, 100, 2);
					photo.recycle();
					imagePreview.setImageBitmap(b);

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shrinks both sides by currentRatio and retries with ratio + 1 until the thumbnail is at most
	 * maxSize KB. Example at 4 bytes per pixel: a 4000x3000 image gives 105 KB at ratio 21
	 * (190x142) and 96 KB at ratio 22 (181x136), so the ratio 22 thumbnail is returned.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int maxSize, int currentRatio) {
		Bitmap b = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() / currentRatio, bitmap.getHeight() / currentRatio);
		int size = getBitmapSizeKb(b);
		if (size > maxSize) {
			return scaleBitmap(bitmap, maxSize, currentRatio + 1);
		}
		return b;
	}

	/**
	 * Get bitmap size in KB.
	 * 
	 * @param bitmap
	 * @return the size of the bitmap in KB
	 */
	public static int getBitmapSizeKb(Bitmap bitmap) {
		// Uses the most precise size call the running platform offers. The integer division
		// truncates, so a bitmap under 1 KB reports 0.
		int bitmapSize;
		if (Build.VERSION.SDK_INT >= 19) {
			bitmapSize = bitmap.getAllocationByteCount() / 1024;
		} else if (Build.VERSION.SDK_INT >= 12) {
			bitmapSize = bitmap.getByteCount() / 1024;
		} else {
			bitmapSize = (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
		}
		return bitmapSize;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_photo:
		    pickImage();
			break;
		default:
			break;
		}
	}

	 /**
	  * Returns true only when an active network exists and reports both available and connected;
	  * with no active network it returns false.
	  */
	 public boolean isNetworkAvailable(Context context) {
	        ConnectivityManager cm  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        return (info != null && info.isAvailable() && info.isConnected());
	    }


	    public String getAppVersionName(Context context) {
	        String versionName;
	        try {
	            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	            versionName = packageInfo.versionName;
	        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
	            Log.e("update", "getCurVersion:" + nameNotFoundException.getMessage());
	            // Version reported when the package lookup fails.
	            versionName = "1.0.010101";
	        }
	        return versionName;
	    }


	    public  String getDeviceModel() {
	        return Build.MODEL;
	    }

		private View.OnClickListener submitClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order, so an empty suggestion is reported before an empty
				// email.
				if (suggestionText.getText().length() == 0 || suggestionText.getText().equals(null)) {
					Toast.makeText(FeedBackActivity.this ,getResources().getString(R.string.suggestion_is_empty), Toast.LENGTH_SHORT).show();
				} else {
					if (emailText.getText().length() == 0 || emailText.getText().equals(null)) {
						Toast.makeText(FeedBackActivity.this ,getResources().getString(R.string.mail_is_empty), Toast.LENGTH_SHORT).show();
					} else {
						if (isNetworkAvailable(getApplicationContext())) {
							JSONObject object = new JSONObject();

							try {
								object.put(CHANNEL_CODE_KEY, "YOUR_CHANNEL_CODE");
								object.put(CONTENT_KEY, suggestionText.getText());
								object.put(APP_NAME_KEY, getString(R.string.app_name));
								object.put(SOFT_VERSION_KEY, getAppVersionName(getApplicationContext()));
								object.put(PHONE_MODE_KEY, getDeviceModel());
								object.put(LIANLUO_NUM_KEY, "0000");
								object.put(EMAIL_KEY, emailText.getText());
								object.put(SF_CODE_KEY, "2222");
								object.put(SF_ID_KEY, "2");
								object.put(SF_NAME_KEY, "FitWear助手");
								object.put(VERSION_KEY, getAppVersionName(getApplicationContext()));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Log.d("feedback","mContent.getText():"+suggestionText.getText() + emailText.getText());
							final String json = object.toString();
							// Keeps the network I/O off the UI thread; the value postRequest
							// returns is not read here.
							new Thread(new Runnable() {
								@Override
								public void run() {
									postRequest(serverUrl, json);
								}
							}).start();
							// The toast and finish happen at once, before the post completes or
							// fails.
							Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.suggest_toast), Toast.LENGTH_SHORT).show();
							FeedBackActivity.this.finish();
						} else {
							Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.suggest_network_failed), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};


	/**
	 * Writes str as the request body. On HTTP 200 it returns the response body; any other status
	 * or any exception returns null. The read timeout is 500 ms.
	 */
	public static String postRequest(String url, String str) {
		Log.d("feedback", "postRequest.....");
		try {
			URL realURL = new URL(url);
			HttpURLConnection requestConnection = (HttpURLConnection) realURL.openConnection();
			requestConnection.setReadTimeout(500);
			requestConnection.setRequestMethod("POST");
			requestConnection.setDoOutput(true);
			requestConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// Content-Length is the byte count of the encoded body, which can differ from the
			// string length for non-ASCII text.
			requestConnection.setRequestProperty("Content-Length", "" + str.getBytes().length);
			requestConnection.setDefaultUseCaches(true);
			requestConnection.getOutputStream().write(str.getBytes());

			int responseCode = requestConnection.getResponseCode();

			Log.d("feedback", "getResponseCode:" + responseCode);

			if (responseCode == 200) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				BufferedInputStream bis = new BufferedInputStream(
						requestConnection.getInputStream());

				byte[] data = new byte[1024];
				int len = 0;
				// Reads until read returns -1 at end of stream; toString decodes the bytes with
				// the platform default charset.
				while ((len = bis.read(data)) > 0) {
					bos.write(data, 0, len);
				}
				str = bos.toString();
				bis.close();
				bos.close();
			} else {
				str = null;
			}
		} catch (Exception e) {
			str = null;
			e.printStackTrace();
		}
		return str;
	}

	  @Override
		protected void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
}
