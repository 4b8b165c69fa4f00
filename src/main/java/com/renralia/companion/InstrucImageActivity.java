package com.renralia.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.cache.ImageCache;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows a scrolling list of instruction images for one topic. The topic index arrives as the
 * "instrucIndex" extra and selects an entry from two parallel 13-item tables, one of title strings
 * and one of URL arrays. InstructionAdapter turns each URL into a row. A row is filled from
 * ImageCache when that cache holds the URL; otherwise the image is fetched through the
 * application's Volley ImageLoader, capped at the screen size. The URL list is built in onCreate
 * before the adapter is attached, and getView relies on it being there.
 */
public class InstrucImageActivity extends BaseActivity {

	ListView listView;
	private ArrayList<String> instructionUrls;
	int[] instructionUrlArrayIds;
	int[] instructionTitleIds;
	InstructionAdapter instructionAdapter;

	private int screenWidth;
	private int screenHeight;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructions);
		
		// Index i of this table and of instructionTitleIds must describe the same topic;
		// InstructionsActivity sends indices 0 to 12 in this order.
		instructionUrlArrayIds = new int[]{
				R.array.instruction_url0, R.array.instruction_url1, R.array.instruction_url2, R.array.instruction_url3, R.array.instruction_url4,
				R.array.instruction_url5, R.array.instruction_url6, R.array.instruction_url7, R.array.instruction_url8, R.array.instruction_url9,
				R.array.instruction_url10, R.array.instruction_url11, R.array.instruction_url12
		};
		
		instructionTitleIds = new int[]{
				R.string.connect_android, R.string.connect_ios, R.string.watchface_instruc, R.string.voice_instruc, R.string.push_instruc, R.string.phone_instruc,
				R.string.taxi_instruc, R.string.download_instruc, R.string.battery_instruc, R.string.screenshot_instruc, R.string.appstyle_instruc, R.string.pay_instruc,
				R.string.sysupdate_instruc
		};
		// Must run after both tables are filled, because it indexes them with the incoming topic
		// index.
		loadInstructionData();
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels; 
		
		listView = (ListView)findViewById(R.id.instrclistView);
		instructionAdapter = new InstructionAdapter(this);
		listView.setAdapter(instructionAdapter);
	}
	private void loadInstructionData(){
		// Without the extra the index defaults to 1, which selects the second entry of both
		// tables.
		int type = getIntent().getIntExtra("instrucIndex", 1);
		getActionBar().setTitle(instructionTitleIds[type]);
		instructionUrls = new ArrayList<String>();
		Collections.addAll(instructionUrls, getResources().getStringArray(instructionUrlArrayIds[type]));
	}
	
	/**
	 * Caches a row's ImageView and its pending image request, so a recycled row can cancel the
	 * request it started earlier.
	 */
	public static class InstructionViewHolder{
		public ImageView icon;
		public ImageLoader.ImageContainer imageRequest;
	}
	
	public class InstructionAdapter extends BaseAdapter {
		private Context context;

		public InstructionAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object getItem(int position) {
			return instructionUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InstructionViewHolder instructionViewHolder;

			// A new row is inflated only when the list has none to recycle; otherwise the holder
			// stored in the view's tag is reused.
			if (convertView == null) {
				instructionViewHolder = new InstructionViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.instruction_list_item, parent, false);
				instructionViewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon_instruc);
				convertView.setTag(instructionViewHolder);
			} else {
				instructionViewHolder = (InstructionViewHolder) convertView.getTag();
			}
			// A recycled row may still have a request pending for the URL it showed before.
			// Cancelling it stops that late image from landing in the row that now shows another
			// position.
			if (instructionViewHolder.imageRequest != null) {
				instructionViewHolder.imageRequest.cancelRequest();
				instructionViewHolder.imageRequest = null;
			}
			boolean isCached = ImageCache.isCached(instructionUrls.get(position), context);
			Bitmap bitmap = null;
			// A cache hit sets the bitmap at once with no network request, so imageRequest stays
			// null for this row.
			if(isCached)
				{
				bitmap = ImageCache.getBitmap(instructionUrls.get(position), context);
				instructionViewHolder.icon.setImageBitmap(bitmap);}
			else{
				// The same default drawable is used both while loading and when loading fails.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						instructionViewHolder.icon, R.drawable.instruc_online_default,
				         R.drawable.instruc_online_default);
				 
				  // Passing the screen width and height as the maximum size makes Volley scale the
				  // decoded bitmap down to fit the screen.
				  instructionViewHolder.imageRequest = CompanionApplication.getInstance().imageLoader.get(instructionUrls.get(position), listener,screenWidth,screenHeight); 
			}
			
			return convertView;
		}

		@Override
		public int getCount() {
			return instructionUrls.size();
		}

	}

}
