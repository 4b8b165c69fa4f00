/*
 * Dialog-style activity that collects a phone number for a watch request, parsed from the JSON
 * extra "request". Every edit is sent to the watch on "/phonenum/get_phone" as a non-final update.
 * Confirm sends an SMS code and opens TaxiConfirmCodeActivity with request code 1, and its result
 * decides whether the final number is sent. Intents without "showing" set to true finish the
 * activity at once. While shown, it registers with PhoneNumMessageReceiver, so a cancel from there
 * closes it.
 */
package com.renralia.companion.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.renralia.companion.R;
import com.renralia.watch.WatchMessenger;

public class PhoneNumInputDialog extends Activity implements PhoneNumMessageReceiver.CancelListener {

	/**
	 * Static, so the flag is shared by every instance. It is set only once a dialog is actually
	 * shown, and cleared in each onDestroy.
	 */
	public static boolean isDialogShowing = false;
	private PhoneNumRequest request;
	private String phoneNumber;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("tpr", "PhoneNumInputDialog onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// TaxiConfirmCodeActivity returns 2 when the code was accepted and 3 when it failed.
		// RESULT_OK or 2 sends the final number and closes the dialog. A 3 keeps the dialog open
		// so the number can be entered again. Any other result, such as backing out, does nothing.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Log.d("tpr", "PhoneNumInputDialog onActivityResult showCodeInputPrompt() phoneNum = " + phoneNumber);
			sendPhoneNumResult(phoneNumber, true, false);
			finish();
		} else if (requestCode == 1 && resultCode == 2) {
			sendPhoneNumResult(phoneNumber, true, false);
			finish();
		} else if (requestCode == 1 && resultCode == 3) {
			//提示验证码输入失败，让用户从新输入
			Toast.makeText(this, "短信验证失败，请重新输入手机号码，进行短信验证！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The thread policy logs disk and network access on this thread. The VM policy is
		// process-wide and kills the process on leaked SQLite objects.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build();
		StrictMode.setVmPolicy(vmPolicy);
		super.onCreate(savedInstanceState);
		// Returning here skips listener registration and request parsing, leaving request null.
		if (!isShowingRequested(getIntent())) {
			return;
		}
		isDialogShowing = true;
		PhoneNumMessageReceiver.addListener(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String json = getIntent().getStringExtra("request");
		Log.d("tpr", "PhoneNumInputDialog onCreate json = " + json);
		this.request = JSON.parseObject(json, PhoneNumRequest.class);
		setContentView(new PhoneNumInputView(this));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A later intent without "showing" closes the open dialog; one with it keeps the dialog
		// but does not re-read the request.
		isShowingRequested(intent);
	}

	@Override
	protected void onDestroy() {
		isDialogShowing = false;
		PhoneNumMessageReceiver.removeListener(this);
		super.onDestroy();
	}

	private boolean isShowingRequested(Intent intent) {
		boolean isShowing = intent.getBooleanExtra("showing", false);
		if (!isShowing) {
			finish();
		}
		return isShowing;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The ssid echoes the request's ssid. isFinal marks a confirmed number and isCancel marks a
	 * user cancel; the JSON goes to the watch on the fixed path.
	 */
	private void sendPhoneNumResult(String phoneNum, boolean isFinal, boolean isCancel) {
		PhoneNumResponse response = new PhoneNumResponse();
		response.ssid = request.ssid;
		response.phoneNum = phoneNum;
		response.isFinal = isFinal;
		response.isCancel = isCancel;
		WatchMessenger.getInstance().sendMessage("/phonenum/get_phone", JSON.toJSONString(response));
	}


	/**
	 * Request code 1 is the one onActivityResult checks.
	 */
	private void showCodeInputPrompt(String phoneNum) {
		Log.d("tpr", "showCodeInputPrompt()");
		Intent intent = new Intent(this, TaxiConfirmCodeActivity.class);
		intent.putExtra("phone", phoneNum);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onCancel() {
		Log.d("tpr", "cancel phoneInputDialog");
		finish();
	}


	private class PhoneNumInputView extends LinearLayout implements TextWatcher, View.OnClickListener {

		private EditText phoneInput;
		private Button confirmButton;

		public PhoneNumInputView(Context context) {
			super(context);
			LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_phone_num, this, true);
			initViews();
		}

		private void initViews() {
			TextView ssidView = (TextView) findViewById(R.id.ssid);
			ssidView.setText(request.ssid);
			phoneInput = (EditText) findViewById(R.id.password);
			findViewById(R.id.btn_cancel).setOnClickListener(this);
			confirmButton = (Button) findViewById(R.id.btn_ok);
			confirmButton.setOnClickListener(this);
			// Confirm stays disabled until afterTextChanged sees at least 8 characters.
			confirmButton.setEnabled(false);
			phoneInput.addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit also sends a non-final update. Example: after typing "1380013" (7
			// characters after trim) the button stays disabled, and the eighth character enables
			// it.
			String phoneNum = getPhoneNum();
			sendPhoneNumResult(phoneNum, false, false);
			confirmButton.setEnabled(phoneNum.length() >= 8);
		}

		protected String getPhoneNum() {
			return this.phoneInput.getEditableText().toString().trim();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_ok:
					// Kept in the field because onActivityResult needs the number after the code
					// screen returns.
					phoneNumber = getPhoneNum();
					Log.d("tpr", "onClick showCodeInputPrompt() phoneNum = " + phoneNumber);
					DidiTaxiClient.sendVerificationCode(phoneNumber);
					showCodeInputPrompt(phoneNumber);
					break;
				case R.id.btn_cancel:
					// A cancel sends an empty number with isCancel set and isFinal cleared.
					sendPhoneNumResult("", false, true);
					finish();
					break;
			}
		}
	}
}
