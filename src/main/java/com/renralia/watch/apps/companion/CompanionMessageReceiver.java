/*
 * Dispatches messages from the watch by path. Each branch decodes the payload, usually as a string
 * in the platform default charset, and passes the result to a helper, preference file, broadcast
 * or reply. Unknown paths are ignored. Work runs on the delivering thread, except the version
 * check, which moves to a background task and then posts its result to the main looper.
 */
package com.renralia.watch.apps.companion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.renralia.companion.BatteryInfoDispatcher;
import com.renralia.companion.BitmapDispatcher;
import com.renralia.companion.FindPhoneParamInfo;
import com.renralia.companion.HttpFetchTask;
import com.renralia.companion.JsonUtils;
import com.renralia.companion.LongDispatcher;
import com.renralia.companion.PhoneBatteryInfoProvider;
import com.renralia.companion.R;
import com.renralia.companion.appstore.util.AppStoreDeviceInfo;
import com.renralia.companion.bean.WatchBatteryInfo;
import com.renralia.companion.findphone.RingingActivity;
import com.renralia.companion.ota.OtaUpdateManager;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.screenshot.ScreenShotService;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.watch.common.NetworkUtils;
import com.renralia.wear.util.BitmapUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionMessageReceiver implements MessageListener {
      @Override
    public void onMessageReceived(MessageRouter.MessageEvent messageEvent) {
        String path = messageEvent.getMessage().getPath();
         Log.i("CompanionTrace", "receiveMessage");
        // The phone version report is JSON with a version field and is checked as a PHONE update;
        // a missing field or bad JSON is logged and dropped.
        if ("/companion/status_rep".equals(path)) {
            try {
                String apkVersion;
                String payload = new String(messageEvent.getMessage().getData());
                JSONObject jsonObject = new JSONObject(payload);
                apkVersion = jsonObject.getString("version");
                Log.i("CompanionMessageReceiver", "receiveMessage version:"+apkVersion);
                OtaUpdateManager.getInstance().checkUpdate(apkVersion, OtaUpdateManager.UPDATE_TYPE.PHONE);
            } catch (JSONException e) {
                Log.e("CompanionMessageReceiver", "Status request failed", e);
            }
        } else if ("/companion/ota_update_req".equals(path)) {
            // Check for an update of the watch's apk
            String payload;
            try {
                payload = new String(messageEvent.getMessage().getData());
                JSONObject jsonObject = new JSONObject(payload);
                String apkVersion = jsonObject.getString("version");
                // Same payload format as the status report, but checked as a WEAR update.
                OtaUpdateManager.getInstance().checkUpdate(apkVersion, OtaUpdateManager.UPDATE_TYPE.WEAR);
            } catch (JSONException e){
                Log.e("CompanionMessageReceiver", "Ota update request failed", e);
            }
        }else if("/companion/find_phone".equals(path)){
                   String jsonString = new String(messageEvent.getMessage().getData());
                   FindPhoneParamInfo bean = JsonUtils.parse(jsonString,FindPhoneParamInfo.class);
                   // A null parse result skips the ringing screen.
                   if(bean!=null){
                       Intent intent = new Intent(messageEvent.getContext(), RingingActivity.class);
                       // NEW_TASK is needed because the event context need not be an Activity.
                       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("findPhoneFlag",bean.mFindPhoneOn);
                       messageEvent.getContext().startActivity(intent);
                   }
        }else if("/companion/get_phone_battery".equals(path)){
                   // Replies on the same path with the phone's battery info serialized to JSON.
                   WatchMessenger.getInstance().send("/companion/get_phone_battery",JSON.toJSONString(PhoneBatteryInfoProvider.getBatteryInfo()));
        }else if ("/companion/get_log_size".equals(path)) {
                   String logSize = new String(messageEvent.getMessage().getData());
                   Intent intent = new Intent("action.watch.log.upload");
                   intent.putExtra("logSize", logSize);
                   // A local broadcast, so only receivers inside this app get the log size.
                   LocalBroadcastManager.getInstance(messageEvent.getContext()).sendBroadcast(intent);
        } else if ("/companion/post_intent".equals(path)) {
                   String action = new String(messageEvent.getMessage().getData());
                   Intent intent = new Intent(action);
                   // The payload becomes the action of a global broadcast with no extras.
                   messageEvent.getContext().sendBroadcast(intent);
        }else if("/companion/change_hotword_type".equals(path)){
                   String hotwordType = new String(messageEvent.getMessage().getData());
                   DeviceSettings.changeHotwordType(messageEvent.getContext(),hotwordType);
        }else if("/companion/change_hand_type".equals(path)){
                   // Hand type changes are ignored.
        }else if("/companion/sync_wear_device_id".equals(path)){
                   String wearDeviceId = new String(messageEvent.getMessage().getData());
                   // An empty id is ignored and the stored one is kept.
                   if(!TextUtils.isEmpty(wearDeviceId))   {
                       DeviceSettings.syncWearDeviceId(messageEvent.getContext(),wearDeviceId);
                   }
        }else if("/companion/screenshot_to_album".equals(path)){
                   byte[] imageArray = messageEvent.getMessage().getData();
                   ScreenShotService.startSaveToAlbum(messageEvent.getContext(),imageArray);
                   // The reply carries no payload.
                   WatchMessenger.getInstance().send("/companion/screenshot_to_album/repponse");
        }else if ("/companion/check_version_matches".equals(path)) {
                   final Context context = messageEvent.getContext();
                   // Runs the update check off the calling thread. Auto popup and the listener are
                   // changed for this one check and restored on the main thread when the result
                   // arrives. Result code 0 shows the update dialog, 2 shows a toast, and any
                   // other code shows nothing.
                   AsyncTask.execute(new Runnable() {
                       @Override
                       public void run() {
                           UmengUpdateAgent.setUpdateAutoPopup(false);
                           UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                               @Override
                               public void onUpdateReturned(final int resultCode, final UpdateResponse updateInfo) {
                                   // Dialogs and toasts must be shown on the main thread, so the
                                   // result handling is posted to its looper.
                                   new Handler(Looper.getMainLooper()).post(new Runnable() {
                                       @Override
                                       public void run() {
                                           switch (resultCode) {
                                               case 0:
                                                   UmengUpdateAgent.showUpdateDialog(context, updateInfo);
                                                   break;
                                               case 2:
                                                   Toast.makeText(context, R.string.has_update, Toast.LENGTH_SHORT).show();
                                                   break;
                                               default:
                                                   break;
                                           }
                                           UmengUpdateAgent.setUpdateAutoPopup(true);
                                           UmengUpdateAgent.setUpdateListener(null);
                                       }
                                   });
                               }
                           });
                           UmengUpdateAgent.forceUpdate(context);
                       }
                   });
        }else if("/companion/reset".equals(path)){
                   Context context = messageEvent.getContext();
                   // Clears both stored values that the hotword and device-id paths above set.
                   DeviceSettings.clearHotwordType(context,"");
                   DeviceSettings.clearWearDeviceId(context,"");
        }else if("/companion/get_watch_screen".equals(path)){
                  byte[] bytes = messageEvent.getMessage().getData();
                  // The payload must go through ByteEncoder.decode before it can be turned into a
                  // bitmap.
                  byte[] imageArray = ByteEncoder.decode(bytes);
                  Bitmap bitmap = BitmapUtils.fromBytes(imageArray);
                  BitmapDispatcher.getInstance().notifyBitmap(bitmap);
        }else if("/companion/get_watch_model".equals(path)){
                   String model = new String(messageEvent.getMessage().getData());
                   String[] models = messageEvent.getContext().getResources().getStringArray(
                                   R.array.model_list);
                   boolean isToB = false;
                   // Exact, case-sensitive match against the model_list array; a model listed
                   // there sets isToB to true.
                   for (int i = 0; i < models.length; i++) {
                       if (model.equals(models[i])) {
                            isToB = true;
                           break;
                       }
                   }
                   SharedPreferences sharedPreferences =messageEvent.getContext().getSharedPreferences("isConnected", Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = sharedPreferences.edit();
                   editor.putString("model", model);
                   editor.putBoolean("isToB",isToB);
                   // commit writes synchronously, so model and flag are stored before the fetch
                   // below starts.
                   editor.commit();
                   Context context = messageEvent.getContext();
                   HttpFetchTask fetchTask = new HttpFetchTask();
                   // With no network the fetch is skipped, but the model and flag are still
                   // stored.
                   if (NetworkUtils.isNetworkAvailable(context)) {
                       fetchTask.execute(new String[]{"http://phonebk.example/fitwearshop/switchs.json?m=" + AppStoreDeviceInfo.getDeviceInfo(context)});
                   }
        }else if("/companion/get_watch_battery".equals(path)){

                   String batteryString = new String(messageEvent.getMessage().getData());

                   // Payloads of 10 characters or fewer are treated as empty and dropped before
                   // parsing.
                   if(batteryString.length() > 10){
                       WatchBatteryInfo battery = JsonUtils.parse(batteryString,WatchBatteryInfo.class);
                       if(battery!=null){
                           BatteryInfoDispatcher.getInstance().notifyBatteryInfo(battery);
                       }
                   }

        }else if("/companion/get_watch_runtime".equals(path)){
                   String totalRunTime = new String(messageEvent.getMessage().getData());
                   // The raw string is passed on; parsing is left to the dispatcher.
                   LongDispatcher.getInstance().dispatchLongValue(totalRunTime);
        }else if("/companion/get_watch_shape".equals(path)){
                   String shape = new String(messageEvent.getMessage().getData());
                   SharedPreferences sharedPreferences =messageEvent.getContext().getSharedPreferences("isConnected", Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = sharedPreferences.edit();
                   editor.putString("shape", shape);
                   // Kept in the same "isConnected" preferences file as the model.
                   editor.commit();
        }
    }
}
