/*
 * Handles taxi messages from the watch on the companion side. Each message path maps to a call on
 * the taxi client (publish an order, nearby cars, cancel, aboard, driver position, reconnect,
 * order detail), and the JSON reply is relayed back to the watch through WatchMessenger. Order ids
 * and order_stat are stored in client_preferences so later messages and the polling handler can
 * find them. After a successful publish, TaxiHandler queries the order every 10 s on a shared
 * background looper. Polling stops when the query returns errno 2, when a what-2 message arrives,
 * or after about five minutes. Driver coordinates are fed to CompanionLocation route planning, and
 * onFixReceived turns the resulting route into a distance and duration for the watch.
 */
package com.renralia.companion.taxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.Path;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.companion.info.GeoFix;
import com.renralia.companion.info.GeoStatusListener;
import com.renralia.watch.MessageListener;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.MessageRouter.MessageEvent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 打车消息接收者
 */

public class TaxiMessageReceiver implements NodeApi.NodeListener ,GeoStatusListener,MessageListener {
    /**
     * There is one thread for the whole class, started in the static block. Every instance's
     * TaxiHandler therefore runs on this same looper.
     */
    private static HandlerThread mHandlerThread=null;
    private SharedPreferences clientPrefs;
    private SharedPreferences.Editor clientEditor;
    private SharedPreferences locationPrefs;
    private String longitude,latitude;
    private boolean isBusy = false;
    private String startPoi,endPoi;
    private HllApiClient apiClient;
    /**
     * Elapsed polling time in milliseconds, shared by all instances. A publish and every what-2
     * message reset it to 0.
     */
    private static int waitTime = 0;
    private TaxiRequest request;
    private Context context;
    private TaxiHandler mHandler;
    /**
     * Follows the node connect and disconnect callbacks and starts as true.
     */
    private boolean peerConnected=true;

    
    static {
    	// 创建并且启动一个HandlerThread, 他是一个Thread对象, 只不过是在start一个线程后,创建handler
        mHandlerThread = new HandlerThread("MyHandlerThread");
        mHandlerThread.start();
    }
	/**
	 * Registers for node events and for CompanionLocation callbacks, so route results reach
	 * onFixReceived from construction on.
	 */
	public TaxiMessageReceiver(){
		 apiClient=WatchApiClient.getClient();
		 Wearable.nodeApi.addListener(apiClient, this);
		 CompanionLocation.getInstance().addListener(this);
		 
	   }
	
	@Override
	public void onPeerConnected(Node node) {
		peerConnected=true;
	}
	@Override
	public void onPeerDisconnected(Node node) {
		peerConnected=false;
	}
	@Override
	public void onMessageReceived(MessageEvent e) {
		// One handler is made on the first message and reused; it posts to the same shared looper
		// thread.
		if(mHandler==null){
			mHandler=new TaxiHandler(mHandlerThread.getLooper());
		}
		// The context and the preferences are replaced on every message. Later handler ticks and
		// helper methods therefore use whichever context arrived last.
		context=e.getContext();
		String path=e.getMessage().getPath();
		clientPrefs=e.getContext().getSharedPreferences("client_preferences",Context.MODE_PRIVATE);
		clientEditor=clientPrefs.edit();
		locationPrefs=e.getContext().getSharedPreferences("location",Context.MODE_PRIVATE);


		Log.d("HllTaxiMessageReceiver", "HllTaxiMessageReceiver receiveMessage path = " + path);
        if ("/taxi/publish".equals(path)) {
			 // The parsed request is kept in a field so that sendDriverResponse can copy its ssid
			 // into every reply.
			 request =JSON.parseObject(new String(e.getMessage().getData()), TaxiRequest.class);
			 
			// Without a stored fix, the fallback strings are used. The emptiness check below
			// therefore fails only when an empty string was actually stored.
			longitude = locationPrefs.getString("gaode_longitude", "121.397474");
			latitude = locationPrefs.getString("gaode_latitude", "31.166056");
			
			if(!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)){
				startPoi= locationPrefs.getString("startPoi", null);
				endPoi= locationPrefs.getString("endPoi", null);
				// A start POI containing 这里 is replaced by the stored "address" value before the
				// order is created.
				if(startPoi!=null && startPoi.contains("这里")){
					startPoi= locationPrefs.getString("address", null);
				}
				// Getting the order id is tried twice. If it is still null or empty,
				// get_orderId_failed is sent to the watch instead of submitting.
				String orderId = DidiTaxiClient.obtainOrderId(request.phone, latitude, longitude, startPoi, endPoi);
				if (orderId == null || orderId.equals("")) {
					orderId = DidiTaxiClient.obtainOrderId(request.phone, latitude, longitude, startPoi, endPoi);
				}
				
				if (orderId != null && !orderId.equals("")) {
					// The submit runs only with a valid order id. thirdId stays "" unless the
					// reply has errno 0.
					String result=DidiTaxiClient.submitReq(longitude, latitude, orderId, 1, 
							startPoi, endPoi, request.phone, 0);
					Log.d("HllTaxiMessageReceiver", "HllTaxiMessageReceiver receiveMessage GET_TAXI result = " + result);

					String thirdId = "";
					if (isSuccess(result)) 
					{
						thirdId = DidiTaxiClient.getThirdOrderId(result);
					}

					Log.d("HllTaxiMessageReceiver", "HllTaxiMessageReceiver receiveMessage GET_TAXI thirdId = " + thirdId);
					Log.d("HllTaxiMessageReceiver", "HllTaxiMessageReceiver receiveMessage GET_TAXI myOrderId = " + orderId);

					//把订单号和第三方订单号保存
					clientEditor.putString("myOrderId", orderId);
					clientEditor.putString("thirdId", thirdId);
					clientEditor.putString("XMPP_PHONE",request.phone);
					clientEditor.commit();

					// isFirst=true sends the reply on /taxi/publish and also records order_stat 1
					// and create_time.
					sendDriverResponse(result, isSuccess(result),false,true);

					// waitTime restarts at 0. The first poll tick (what 1) is scheduled 10 s out,
					// and only when the submit succeeded.
					waitTime = 0;
					if(isSuccess(result)){
						Message msg = mHandler.obtainMessage(1);
						mHandler.sendMessageDelayed(msg, 10000);
					}
				} else {
					//if order id get failed,quit.
					Log.d("HllTaxiMessageReceiver", "orderId get error.");
					//notify watch,get orderId failed.
					WatchMessenger.getInstance().send("/taxi/get_orderId_failed", "get orderId failed.");
				}
			}else{
				//if longitude or latitude is empty,quit.
				WatchMessenger.getInstance().send("/taxi/get_orderId_failed", "get orderId failed.");
				Log.e("HllTaxiMessageReceiver", "定位失败！");
			}
        } else if ("/taxi/nearby".equals(path)) {
        	request =JSON.parseObject(new String(e.getMessage().getData()), TaxiRequest.class);
			// The nearby path has its own fallback coordinates and no emptiness check, and it does
			// not touch the stored order.
			longitude = locationPrefs.getString("gaode_longitude", "121.41");
			latitude = locationPrefs.getString("gaode_latitude", "31.17");
        	
			//submit request
			String result = DidiTaxiClient.getNearby(longitude,latitude);
			// isFirst=false routes the reply to /taxi/nearby and leaves order_stat alone.
			sendDriverResponse(result, isSuccess(result),false,false);
        } else if ("/taxi/cancel".equals(path)) {
			// This queues a what-2 message. On the handler thread it resets waitTime and drops
			// pending poll ticks, so polling stops once the order is cancelled.
			mHandler.sendEmptyMessage(2);
			String thirdId = clientPrefs.getString("thirdId", null);
			String myOrderId = clientPrefs.getString("myOrderId", null);
			String result = DidiTaxiClient.postOrder(myOrderId, thirdId, DidiTaxiClient.ORDER_STATE_CANCELLED);
			DataMap dataMap = new DataMap();
			// The watch gets order_stat 3 and the raw reply even when the post fails. The stored
			// order_stat changes only on errno 0.
			dataMap.putInt("order_stat", 3);
			dataMap.putString("result", result);
			WatchMessenger.getInstance().send("/taxi/post_order_response", dataMap.toBytes());

			if(isSuccess(result)){
				PrefsUtil.putInt(context,"client_preferences", "order_stat", 3);
			}
        } else if ("/taxi/already_aboard".equals(path)) {
        	Log.d("HllTaxiMessageReceiver", "already aboard");
			String thirdId = clientPrefs.getString("thirdId", null);
			String myOrderId = clientPrefs.getString("myOrderId", null);
			String result = DidiTaxiClient.postOrder(myOrderId, thirdId, DidiTaxiClient.ORDER_STATE_ABOARD);

			DataMap dataMap = new DataMap();
			// Same pattern as cancel, with state 5 for the aboard report.
			dataMap.putInt("order_stat", 5);
			dataMap.putString("result", result);
			WatchMessenger.getInstance().send("/taxi/post_order_response", dataMap.toBytes());

			if(isSuccess(result)){
				PrefsUtil.putInt(context,"client_preferences", "order_stat", 5);
			}
        }else if("/taxi/get_taxi_driver_posi".equals(path)){

			byte[] data = e.getMessage().getData();
			String getTaxiDriverFrom = null;
			// A non-empty payload names the third-party order to query; otherwise the stored
			// thirdId is used.
			if(data!=null){
				getTaxiDriverFrom = new String(data);
			}

			String thirdId = null;

			if(TextUtils.isEmpty(getTaxiDriverFrom)){
				thirdId = clientPrefs.getString("thirdId", null);
			} else {
				thirdId = getTaxiDriverFrom;
			}
			String result =DidiTaxiClient.getTaxiPos(thirdId);
			// Only position replies with errno 0 are handed to handleArrival.
			if(isSuccess(result)){
				handleArrival(result);
			}
        }else if("/taxi/get_taxi_reconnect".equals(path)){

			byte[] data = e.getMessage().getData();
			String getOldOrderId = null;
			if(data!=null){
				getOldOrderId = new String(data);
			}

			String myOrderId = null;

			// A non-empty payload is the order id to look up after a reconnect; otherwise the
			// stored myOrderId is used.
			if(getOldOrderId == null || getOldOrderId.equals("")){
				myOrderId = clientPrefs.getString("myOrderId", null);
			} else {
				myOrderId = getOldOrderId;
			}
			String result =DidiTaxiClient.queryOrder(myOrderId);
			try {
				JSONObject jb = new JSONObject(result);
				String errno = jb.getString("errno");
				Log.d("HllTaxiMessageReceiver","errno:"+errno);
				if(!TextUtils.isEmpty(errno)){
					// Only errno 2 is forwarded, as a final driver response. Any other errno sends
					// nothing to the watch.
					if(errno.equals("2")){
						sendDriverResponse(result, true,true);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("HllTaxiMessageReceiver", e1.getMessage());
			}
        }else if("/taxi/over_45_minutes".equals(path)){

			Log.d("HllTaxiMessageReceiver", "OVER_45_MINUTES");
			String thirdId = clientPrefs.getString("thirdId", null);
			String myOrderId = clientPrefs.getString("myOrderId", null);
			// No server call is made here. A fixed errno-0 reply is sent, so isSuccess holds and
			// the stored order_stat becomes 4.
			String result = "{\"errno\":0,\"errmsg\":\"\"}";

			DataMap dataMap = new DataMap();
			dataMap.putInt("order_stat", 4);
			dataMap.putString("result", result);
			WatchMessenger.getInstance().send("/taxi/post_order_response", dataMap.toBytes());

			if(isSuccess(result)){
				PrefsUtil.putInt(context,"client_preferences", "order_stat", 4);
			}
        }else if("/taxi/get_order_detail".equals(path)){

        	byte[] data = e.getMessage().getData();
			String reqMyOrderId = null;
			if(data!=null){
				reqMyOrderId = new String(data);
			}

			String myOrderId = null;

			if(TextUtils.isEmpty(reqMyOrderId)){
				// With no payload this falls back to the stored thirdId, and it skips the request
				// entirely when that is empty as well.
				myOrderId = clientPrefs.getString("thirdId", null);
			} else {
				myOrderId = reqMyOrderId;
			}
			
			if(!TextUtils.isEmpty(myOrderId)){
				String result = DidiTaxiClient.getOrderDetail(myOrderId);
				WatchMessenger.getInstance().send("/taxi/get_order_detail", result);
			}
        }
    }

    /**
     * Builds a TaxiResponse tagged with the request's ssid, or the fixed fallback if no request
     * was parsed, and serialises it with fastjson. isFirst selects the publish path or the nearby
     * path.
     */
    private void sendDriverResponse(String result, boolean isFinal, boolean isCancel,boolean isFirst) {
        Log.d("HllTaxiMessageReceiver", "HllTaxiMessageReceiver sendResultToWatch result = " + result);
        TaxiResponse rsp = new TaxiResponse();
        if(request!=null){
        	rsp.ssid = request.ssid;
        }else{
        	rsp.ssid = "123456";
        }
        rsp.result = result;
        rsp.isFinal = isFinal;
        rsp.isCancel = isCancel;
        if(isFirst){
        	WatchMessenger.getInstance().send("/taxi/publish", JSON.toJSONString(rsp));

			//save order state and create time info.
			PrefsUtil.putInt(context,"client_preferences", "order_stat", 1);
			PrefsUtil.putLong(context,"client_preferences", "create_time", System.currentTimeMillis());
        }else{
        	WatchMessenger.getInstance().send("/taxi/nearby", JSON.toJSONString(rsp));
        }
        
    }

    /**
     * Three-argument overload for driver replies. It sends on /taxi/driver, records order_stat 2,
     * and then uses the reply's coordinates to plan a route.
     */
    private void sendDriverResponse(String result, boolean isFinal, boolean isCancel) {
        Log.d("HllTaxiMessageReceiver", "HllTaxiMessageReceiver sendResponeToWatch result = " + result);
        TaxiResponse rsp = new TaxiResponse();
        if(request!=null){
        	rsp.ssid = request.ssid;
        }else{
        	rsp.ssid = "123456";
        }
        rsp.result = result;
        rsp.isFinal = isFinal;
        rsp.isCancel = isCancel;
        WatchMessenger.getInstance().send("/taxi/driver", JSON.toJSONString(rsp));

        PrefsUtil.putInt(context,"client_preferences", "order_stat", 2);

		clientPrefs.getString("thirdId", null);
		reportLocation(result );
    }

    private void reportLocation(String result) {

    	// Expects top-level "lat" and "lng" keys in the reply. If either is missing, a
    	// JSONException is caught and logged, and no route is planned.
    	JSONTokener jParser = new JSONTokener(result);
		try {
			JSONObject jb = new JSONObject(jParser);
			String lat_Didi = jb.getString("lat");
			String lng_Didi = jb.getString("lng");

			// The user's position is read as strings from the location file. All four values must
			// be non-empty before Double.parseDouble runs.
			String latitude_my = PrefsUtil.getString(context, "location", "gaode_latitude");
			String longitude_my = PrefsUtil.getString(context, "location", "gaode_longitude");
			if(!(TextUtils.isEmpty(latitude_my) || TextUtils.isEmpty(longitude_my) || TextUtils.isEmpty(lat_Didi) || TextUtils.isEmpty(lng_Didi))){
				// Plans from the user's stored position to the driver's reported position; the
				// route result is handled by the GeoStatusListener callbacks below.
				CompanionLocation.getInstance().planRoute(Double.parseDouble(latitude_my), Double.parseDouble(longitude_my), Double.parseDouble(lat_Didi), Double.parseDouble(lng_Didi));
			} else {
				Log.e("HllTaxiMessageReceiver","the start or end latLong has null,not carry.");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e("HllTaxiMessageReceiver", e1.getMessage());
		}
	}
    
	/**
	 * Unlike reportLocation, the driver coordinates sit under an "info" object together with an
	 * is_arrived flag.
	 */
	private void handleArrival(String result) {

		JSONTokener jParser = new JSONTokener(result);
		try {
			JSONObject jb = new JSONObject(jParser);
		
			// These lookups throw if errno or errmsg is missing, which skips everything below;
			// their values are not used.
			jb.getInt("errno"); //check json data.	
			jb.getString("errmsg");
			
			JSONObject jsonObject=jb.getJSONObject("info");
			String lng_Didi = jsonObject.getString("lng");
			String lat_Didi = jsonObject.getString("lat");

				
				// 0 means plan a route to the driver. 1 sends an empty /taxi/publish message and
				// stores is_arrived. Any other value does nothing.
				int int1 = jsonObject.getInt("is_arrived");
				
				if (int1 == 0) {

					String latitude_my = PrefsUtil.getString(context, "location", "gaode_latitude");
					String longitude_my = PrefsUtil.getString(context, "location", "gaode_longitude");
					if(!(TextUtils.isEmpty(latitude_my) || TextUtils.isEmpty(longitude_my) || TextUtils.isEmpty(lat_Didi) || TextUtils.isEmpty(lng_Didi))){
						CompanionLocation.getInstance().planRoute(Double.parseDouble(latitude_my), Double.parseDouble(longitude_my), Double.parseDouble(lat_Didi), Double.parseDouble(lng_Didi));
					} else {
						Log.e("HllTaxiMessageReceiver","the start or end latLong has null,not carry.");
					}
				} else if(int1 == 1){
					
					byte[] mData = new byte[0];
					WatchMessenger.getInstance().send("/taxi/publish", mData);
					PrefsUtil.putInt(context,"client_preferences", "is_arrived", int1);
				}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("HllTaxiMessageReceiver", e.getMessage());
		}
	}

	@Override
	public void onFixReceived(GeoFix fix) {
        // 计算驾车路线时返回，RouteResult即为驾车路线规划的结果
        Log.e("HllTaxiMessageReceiver", "luxianguihua is success");
        // Only the first DrivePath is used. Distance goes from metres to km with one decimal, and
        // duration from seconds to whole minutes: 12345 m and 754 s give "12.3" and "12".
        if (fix.getStatus() == GeoFix.STATUS_OK) {//success
            final List<DrivePath> paths = fix.getRouteResult().getPaths();
            if(paths!=null&&paths.size()!=0){
                final Path lastPath=paths.get(0);
                String distance = String.format("%.1f", lastPath.getDistance()/1000f);
                String duration = String.valueOf((int) (lastPath.getDuration()/60));
                
                final DataMap data=new DataMap();
                data.putString("distance", distance);
                data.putString("duration", duration);
                // The send runs 2 s later on the handler thread. mHandler exists only after the
                // first onMessageReceived call. The Thread object serves only as a Runnable and is
                // never started.
                mHandler.postDelayed(new Thread() {
                    @Override
                    public void run() {
                        WatchMessenger.getInstance().send("/taxi/get_taxi_driver_posi", data.toBytes());
                    }
                }, 2000);
            } else {
                Log.d("HllTaxiMessageReceiver", "path is null.");
            }
        }
    }

    @Override
    public void onStatusChanged(int errorCode) {
        Log.e("HllTaxiMessageReceiver", "route search error.and errorCode is:"+errorCode);
    }
	
    /**
     * Returns true only when the reply parses as JSON and errno equals 0. Malformed JSON or a
     * missing errno raises JSONException, which leaves the result false.
     */
    private boolean isSuccess(String result) {
    	JSONTokener jParser = new JSONTokener(result);
    	JSONObject jb;
    	boolean isSucc = false;
    	try {
    		jb = new JSONObject(jParser);

    		if (0 == jb.getInt("errno")) {
    			isSucc = true;
    		} else {
    			isSucc = false;
    		}
    		Log.d("HllTaxiMessageReceiver", "HllTaxiMessageReceiver isSuccess isSucc = " + isSucc);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}

    	return isSucc;
    }
    
    /**
     * Runs on the shared HandlerThread. A what-1 message is one poll tick; a what-2 message stops
     * polling.
     */
    private class TaxiHandler extends Handler {
    	public TaxiHandler(Looper looper) {
    		super(looper);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		Log.d("HllTaxiMessageReceiver", "OneboxTaxiActivity, handleMessage msg.what = " + msg.what);
    		if (msg.what == 1) {
    			// Each tick adds 10 s. The next tick is scheduled while waitTime is below 290000.
    			// The 29th tick reaches exactly 290000 and sends out_wait_times instead, so at
    			// most 29 polls run over about 290 s.
    			waitTime += 10000;
    			String myOrderId = clientPrefs.getString("myOrderId", null);

    			try {
    				if (myOrderId != null) {
    					String result =DidiTaxiClient.queryOrder(myOrderId);
    					JSONObject jb = new JSONObject(result);
    					String errno = jb.getString("errno");
    					Log.d("HllTaxiMessageReceiver","errno:"+errno);
    					if (errno != null && !errno.equals("")) {
    						// errno 2 ends polling. The reply goes to the watch as a final driver
    						// response, and a what-2 message clears any queued ticks.
    						if(errno.equals("2")){
    							sendDriverResponse(result, true,true);
    							mHandler.sendEmptyMessage(2);
    							return;
    						}
    					}
    					
    					if(waitTime<290000){
    						Message newMsg = mHandler.obtainMessage(1);
        					mHandler.sendMessageDelayed(newMsg, 10000);
    					}else{
    						//约5分钟没找到车
    						WatchMessenger.getInstance().send("/taxi/out_wait_times", "order out times.");
    						return;
    					}
    					
    					
    					
    				} else {
    					Log.d("HllTaxiMessageReceiver", "orderId get error.");
    					//notify watch,get orderId failed.
    					WatchMessenger.getInstance().send("/taxi/get_orderId_failed", "get orderId failed.");
    					return;
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    				if(waitTime<290000){
    					mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 10000);
    				}else{
    					WatchMessenger.getInstance().send("/taxi/out_wait_times", "order out times.");
    				}
					Log.d("HllTaxiMessageReceiver", e.getMessage());
    			}
    		}else if(msg.what==2){
    			// Resetting waitTime lets the next publish start a fresh five-minute window.
    			// Removing what-1 messages cancels the tick that is already scheduled.
    			waitTime=0;
            	Log.d("HllTaxiMessageReceiver", "OneboxTaxiActivity, handleMessage MSG_CANCEL_ASK");
                if (mHandler.hasMessages(1)) {
                	mHandler.removeMessages(1);
                }
            }
    	}
    }
	
	/**
	 * Any notification stops polling first. If it carries NOTIFICATION_MESSAGE, that text is
	 * forwarded as a final driver response, with the same order_stat 2 and route planning.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("HllTaxiMessageReceiver", "HllTaxiMessageReceiver androidpnReceiver intent.getAction = " + intent.getAction());
            
            mHandler.sendEmptyMessage(2);

            String notificationId = intent.getStringExtra("NOTIFICATION_ID");
            String notificationApiKey = intent.getStringExtra("NOTIFICATION_API_KEY");
            String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
            String notificationMsg = intent.getStringExtra("NOTIFICATION_MESSAGE");
            String notificationUri = intent.getStringExtra("NOTIFICATION_URI");

            Log.d("HllTaxiMessageReceiver", "NotificationReceiver notificationMessage=" + notificationMsg);
            if(notificationMsg != null){
					
					sendDriverResponse(notificationMsg, true,true);
            }
        }
    };
    
    
}
