/*
 * Edits one quick SMS text, or adds a new one, in the "quickSMS" preferences shared with
 * QuickSMSActivity. A non-empty "key" extra selects edit mode and overwrites that key. Without it,
 * the stored count "num" is incremented and the text goes under the next tag from
 * R.array.quicksms_tag.
 */
package com.renralia.companion.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;

public class EditQuickSMSActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG="EditQuickSMSActivity";
	private TextView backButton, saveButton;
	private EditText contentInput;
	private String key, content;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private Intent intent;
	private String[] tags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_quicksms);
		bindViews();
		initIntent();
	}

	private void bindViews() {
		backButton = (TextView) findViewById(R.id.mesg_back);
		saveButton = (TextView) findViewById(R.id.mesg_save);
		contentInput = (EditText) findViewById(R.id.mesg_edit);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	private void initIntent() {
		prefs = getSharedPreferences("quickSMS", Context.MODE_PRIVATE);
		tags = getResources().getStringArray(R.array.quicksms_tag);
		intent = getIntent();
		key = intent.getStringExtra("key");
		content = intent.getStringExtra("content");
		
		// The text is prefilled only when both extras are non-empty; otherwise the screen opens
		// empty as an add.
		if(key!=null&&!key.equals("")&&content!=null&&!content.equals("")){
		
			contentInput.setText(content);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mesg_save) {
			// The text is trimmed, so input of only spaces is refused with a tip toast and nothing
			// is stored.
			String msgContent = contentInput.getText().toString().trim();
			if (msgContent != null && !msgContent.equals("")) {
				prefsEditor=prefs.edit();
				if(key!=null&&!key.equals("")){
					prefsEditor.putString(key, msgContent);
					Toast.makeText(this, this.getResources().getString(R.string.mesg_modif_success), Toast.LENGTH_SHORT).show();
				}else{
					// New entries fill the tags in order; for example, num 3 becomes 4 and the
					// text is stored under tags[3]. tags must therefore have more than the old num
					// entries, and QuickSMSActivity only opens this path while num is not 10.
					int j=prefs.getInt("num", 0)+1;
					Log.d("number_s", ""+j);
					prefsEditor.putInt("num",j);
					prefsEditor.putString(tags[j-1], msgContent);
					Toast.makeText(this, this.getResources().getString(R.string.mesg_add_success), Toast.LENGTH_SHORT).show();
				}
				// Committed before finish so QuickSMSActivity.onResume reloads the saved text.
				prefsEditor.commit();
				finish();	
			}else{
				Toast.makeText(this, this.getResources().getString(R.string.mesg_null_save_tips), Toast.LENGTH_SHORT).show();
			}
		}else if (v.getId() == R.id.mesg_back) {
			finish();
		}
	}
}
