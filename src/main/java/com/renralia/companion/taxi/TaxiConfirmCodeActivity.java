/*
 * Activity that takes the SMS code for the phone number passed in "phone", either typed or read
 * from an incoming SMS. It submits the code through DidiTaxiClient.submitCode and sets result 2 on
 * success or 3 on failure before finishing. PhoneNumInputDialog reads that result. The SmsReceiver
 * is registered in onCreate and unregistered in onDestroy, so it listens only while this activity
 * exists.
 */
package com.renralia.companion.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.renralia.log.Logger;
import com.renralia.companion.R;
import com.renralia.companion.receiver.SmsReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaxiConfirmCodeActivity extends Activity {

	/**
	 * Captures the four digits in parentheses that come directly before the fixed service text;
	 * for "...(4821)滴滴打车..." group 1 is "4821".
	 */
	private final static Pattern codePattern = Pattern.compile("\\((\\d{4})\\)滴滴打车");

	private Context context = this;
	private String phoneNumber;
	private EditText codeInput;
	private Button confirmButton;
	private SmsReceiver smsReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_code_confirm);
		phoneNumber = getIntent().getStringExtra("phone");
		Log.d("ConfirmCodeActivity", "TaxiConfirmCodeActivity onCreate phoneNum = " + phoneNumber);
		codeInput = (EditText) findViewById(R.id.edit_code);
		confirmButton = (Button) findViewById(R.id.confirm_code_btn);
		confirmButton.setEnabled(false);
		confirmButton.setAlpha((float) 0.6);

		//判断输入的验证码是否合法
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Confirm is enabled only at exactly four characters. Alpha 0.6 marks it disabled.
				if (codeInput.getText().length() == 4) {
					confirmButton.setEnabled(true);
					confirmButton.setAlpha((float) 1.0);
				} else {
					confirmButton.setEnabled(false);
					confirmButton.setAlpha((float) 0.6);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Created before registration, so onDestroy finds a non-null receiver to unregister.
		smsReceiver = createSmsReceiver();
		Logger.log("ConfirmCodeActivity", "register SmsReceiver");
		registerReceiver(smsReceiver, SmsReceiver.createFilter());

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Read as typed; the watcher has already made sure it has exactly four characters.
				String verCode = codeInput.getText().toString();
				// 提交验证码
				sendCodeAndNotifyWatch(verCode);
				finish();
			}
		});

	}

	private SmsReceiver createSmsReceiver() {
		SmsReceiver receiver = new SmsReceiver();
		receiver.setListener(new SmsReceiver.SmsListener() {

			@Override
			public void onSmsReceived(String content, String sender) {
				// A message without a code sets the field to empty text, which leaves confirm
				// disabled; a found code is submitted at once and closes the screen.
				String code = extractCode(content);
				codeInput.setText(code);
				if (code != null) {
					Log.d("ConfirmCodeActivity", "receive code=" + code);
					sendCodeAndNotifyWatch(code);
					finish();
				}
			}
		});
		return receiver;
	}

	private void sendCodeAndNotifyWatch(String verCode) {
		// submitCode runs synchronously on the calling thread. Result 2 means accepted and 3 means
		// failed; the dialog that started this screen acts on those values.
		boolean isSucc = DidiTaxiClient.submitCode(phoneNumber, verCode);
		Log.d("ConfirmCodeActivity", "TaxiConfirmCodeActivity sendCodeAndNotifyWatch isSucc = " + isSucc);
		if (isSucc) {
			Log.d("ConfirmCodeActivity", "TaxiConfirmCodeActivity setResult isSucc = " + isSucc);
			setResult(2, new Intent());
		} else {
			setResult(3);
		}
	}

	private String extractCode(String content) {
		// find searches anywhere in the message, and the first match wins.
		Matcher m = codePattern.matcher(content);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
	}

}
