/*
 * Shows the stored quick SMS texts, lets the user add, edit or delete them, and sends the list to
 * the watch. Texts live in the "quickSMS" preferences under names from R.array.quicksms_tag,
 * filled from tags[0] with "num" as the count. List position p maps to tags[size - p - 1], because
 * loadMessages inserts each text at the front and reverses the tag order. Deleting rewrites all
 * entries so they stay contiguous, which keeps that mapping valid.
 */
package com.renralia.companion.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.wear.util.ContactListSerializer;

import java.util.ArrayList;
import java.util.List;

public class QuickSMSActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private final String TAG = "QUickSMSActivity";
	private TextView backButton;
	private Button addButton, syncButton;
    private ListView listView;
	/**
	 * The adapter holds this same list object, so it is refilled in place rather than replaced.
	 */
	private List<String> quickSmsList;
	private MessageAdapter adapter;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private String[] tags;
	private ImageView deleteIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		initData();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
		// Reloads after EditQuickSMSActivity returns, since that screen writes the preferences
		// directly.
		if(listView!=null){
			loadMessages();
			adapter.notifyDataSetChanged();
		}

	}
	
	private void initViews(){
		backButton = (TextView) findViewById(R.id.mesg_back);
		listView=(ListView) findViewById(R.id.mesg_listview);
		addButton=(Button) findViewById(R.id.mesg_add);
		syncButton=(Button)findViewById(R.id.mesg_sync);
		adapter=new MessageAdapter(this, quickSmsList);
		listView.setAdapter(adapter);
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		syncButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	
	private void initData(){
		quickSmsList=new ArrayList<String>();
		prefs = getSharedPreferences("quickSMS", Context.MODE_PRIVATE);
		tags = getResources().getStringArray(R.array.quicksms_tag);
		loadMessages();
	}
	/**
	 * Reads a flag from the separate "isConnected" preferences file, and only reports connected
	 * when that flag is true.
	 */
	private boolean isBluetoothConnected(){
		SharedPreferences bluetoothConnectedValue = getSharedPreferences("isConnected", Context.MODE_PRIVATE);
		return bluetoothConnectedValue.getBoolean("isBuleToothConnected", false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mesg_back:
			finish();
			break;
		case R.id.mesg_add:
			int number = prefs.getInt("num", 0);
			// Adding stops at ten stored texts.
			if (number == 10) {
				Toast.makeText(this, this.getResources().getString(R.string.mesg_over_tips), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(QuickSMSActivity.this,
						EditQuickSMSActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.mesg_sync:
			if (isBluetoothConnected()) {
				Toast.makeText(QuickSMSActivity.this, this.getResources().getString(R.string.mesg_sync_tips), Toast.LENGTH_LONG).show();
				syncToWatch();
			} else {
				new AlertDialog.Builder(this)
						.setTitle(this.getResources().getString(R.string.mesg_del))
						.setMessage(this.getResources().getString(R.string.mesg_no_connect_tips))
						.setPositiveButton(this.getResources().getString(R.string.mesg_no_connect_bluetooth_tips), null).show();
			}
			break;
		}
	}

	// send sms to watch*********************
	private void syncToWatch() {
		
		// Reloads before sending, so the watch gets the stored texts in the displayed order
		// (highest tag first). They are serialized, encoded and sent on "/companion/quicksms".
		loadMessages();
		byte[] data = ContactListSerializer.serialize(quickSmsList);
		WatchMessenger.getInstance().send("/companion/quicksms", ByteEncoder.encode(data));
		Toast.makeText(QuickSMSActivity.this,this.getResources().getString(R.string.mesg_sync_success), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

		Intent intent = new Intent(QuickSMSActivity.this,EditQuickSMSActivity.class);
		// For example, with three stored texts the list is [tags[2], tags[1], tags[0]], so
		// position 0 edits tags[2].
		intent.putExtra("key", tags[quickSmsList.size() - position - 1]);
		intent.putExtra("content", quickSmsList.get(position));
		startActivity(intent);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {

		// deleteIcon keeps only the most recently revealed row icon, and the dialog hides that
		// icon. Returning true consumes the long click, so onItemClick does not also run.
		deleteIcon = (ImageView) view.findViewById(R.id.mesg_del);
		deleteIcon.setVisibility(View.VISIBLE);
			deleteIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				confirmDelete(QuickSMSActivity.this, position);
			}
			
		});

		return true;
	}

	private void confirmDelete(Context context, final int position) {
		new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.mesg_del))
				.setMessage(this.getResources().getString(R.string.mesg_noti_delete_tips))
				.setPositiveButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteIcon.setVisibility(View.GONE);
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.open),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteIcon.setVisibility(View.GONE);
								prefsEditor=prefs.edit();
								int number = prefs.getInt("num", 0);
								// With num 3 and position 0, tags[2] is removed and num becomes 2.
								int index = number - position - 1;
								prefsEditor.remove(tags[index]);
								if (number > 0) {
									prefsEditor.putInt("num", --number);
									prefsEditor.commit();
									}
								// Reloading drops the removed text, and saveMessages then rewrites
								// the rest into tags[0..size-1]. For example, the remaining [t1,
								// t0] become tags[0]=t0 and tags[1]=t1.
								loadMessages();
								saveMessages();
								adapter.notifyDataSetChanged();
							}
						}).show();

	}

	private void loadMessages() {
		// Removing the list from itself empties it in place, keeping the adapter's reference
		// valid.
		quickSmsList.removeAll(quickSmsList);
		for (int i = 0; i < tags.length; i++) {
			String key = tags[i];
			Log.d("key", key);
			String value = prefs.getString(key, "").trim();
			if (value != null && !value.equals("")) {
				Log.d("value", value);
				quickSmsList.add(0, value);
			}
		}
	}

	/**
	 * Clears every key in "quickSMS" and commits, then writes back num and the list in reverse.
	 * The last list item goes to tags[0], so stored order matches what loadMessages expects.
	 */
	private void saveMessages() {
		int num = prefs.getInt("num", 0);
		prefsEditor=prefs.edit();
		prefsEditor.clear();
		prefsEditor.commit();
		prefsEditor.putInt("num", num);
		Log.d("size", "" + quickSmsList.size());
		int size = quickSmsList.size();
		for (int i = 0; i < size; i++) {
			prefsEditor.putString(tags[i], quickSmsList.get(size - i - 1));
			 }
		prefsEditor.commit();
	}

	class MessageAdapter extends BaseAdapter {
		private Context context;
		private List<String> messages;
		private TextView itemTextView;
		
		public MessageAdapter(Context context, List<String> messages) {
			this.context = context;
			this.messages = messages;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.message_item, null);

			}
            itemTextView = (TextView) convertView.findViewById(R.id.mesg_content);
            int totalNum = messages.size();
            // Rows are numbered from 1; for example, position 0 holding "Hi" shows "1.Hi".
            itemTextView.setText(position + 1 +"." + messages.get(position));

            
			return convertView;
		}

	}

}
