/*
 * Handles one-box action messages from the watch and turns them into phone-side activities: a
 * navigation request, a direct call, or opening a URL after the user confirms. onMessageReceived
 * dispatches on the message path, and each handler decodes the message bytes as JSON into the type
 * it needs through parsePayload. Navigation flows through startMapNavigation, which picks an
 * installed map app or a chooser screen, and then launchMapApp, which builds the map-specific
 * intent. Every started activity carries FLAG_ACTIVITY_NEW_TASK, which Android requires when
 * starting an activity from a non-activity context.
 */
package com.renralia.watch.apps.speech;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renralia.android.wearable.MessageEvent;
import com.renralia.companion.R;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.common.JsonUtils;
import com.renralia.watch.common.WatchHelper;
import com.renralia.watch.support.VoiceDialogHelper;
import com.renralia.watch.thirdmap.MapIntentHelper;
import com.renralia.watch.thirdmap.ThirdPartyMapChooseActivity;
import com.renralia.watch.thirdmap.ThirdPartyMapException;

import java.io.Serializable;
import java.net.URISyntaxException;

public class OneBoxActionMessageReceiver implements MessageListener {
    private static String logTag = "OneBoxActionMessageReciver";

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent message) {
        MessageEvent dataEvent = message.getMessage();
        Context context = message.getContext();

        final String eventPath = dataEvent.getPath();

        // prepareForIntent runs before any branch, so every handler starts its intents after that
        // preparation. Paths that match none of the three branches are ignored.
        WatchHelper.prepareForIntent(context);

        // Any exception from parsing the payload or starting an activity is caught and logged
        // here, so a bad message never propagates back to the router.
        try {
            if ("/action/onebox/navigation".equals(eventPath)) {
                navigate(dataEvent, context);

            } else if ("/action/onebox/phone".equals(eventPath)) {
                callPhone(dataEvent, context);

            } else if ("/action/onebox/open_on_phone".equals(eventPath)) {
                openOnPhone(dataEvent, context);
            }
        } catch (Exception e) {
            Log.e(OneBoxActionMessageReceiver.logTag, "Failed to process onebox action.", e);
        }
    }

    /**
     * The URL is decoded before the dialog is shown. The VIEW activity starts only when the user
     * confirms, and cancelling just dismisses the dialog.
     */
    private void openOnPhone(MessageEvent messageEvent, final Context context) {
        final String url = parsePayload(messageEvent, String.class);

        final VoiceDialogHelper helper=new VoiceDialogHelper(context);
        helper.show(new VoiceDialogHelper.Callback() {
            @Override
            public void onConfirm() {
                Intent dialIntent = new Intent(Intent.ACTION_VIEW);
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialIntent.setData(Uri.parse(url));
                context.startActivity(dialIntent);
            }

            @Override
            public void onCancel() {
                helper.dismiss();
            }
        });
    }

    /**
     * A null or empty number is silently ignored. Otherwise the number is prefixed with tel: and
     * dialed directly with ACTION_CALL rather than opening the dialer.
     */
    private void callPhone(MessageEvent messageEvent, Context context) {
        final String number = parsePayload(messageEvent, String.class);
        if (!TextUtils.isEmpty(number)) {
            Intent dialIntent = new Intent(Intent.ACTION_CALL);
            dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialIntent.setData(Uri.parse("tel:" + number));
            context.startActivity(dialIntent);
        }
    }

    /**
     * Start and end points arrive as "lat,lng" strings. A coordinate pair is used only when the
     * split gives exactly two parts; otherwise both coordinates stay null and only the address
     * describes that end. For example, "31.2,121.5" yields startLat "31.2" and startLon "121.5".
     */
    private void navigate(MessageEvent messageEvent, Context context) {
        NavigationData navigationData = parsePayload(messageEvent, NavigationData.class);

        String startLat = null, startLon = null;
        String[] points = NavigationData.splitLatAndLng(navigationData.startPoint);
        if (points != null && points.length == 2) {
            startLat = points[0];
            startLon = points[1];
        }

        String endLat = null, endLon = null;
        points = NavigationData.splitLatAndLng(navigationData.endPoint);
        if (points != null && points.length == 2) {
            endLat = points[0];
            endLon = points[1];
        }

        // An empty start address becomes an empty string and an empty mode falls back to a fixed
        // default before a map is chosen. City and region are always passed as null from this
        // path.
        if (TextUtils.isEmpty(navigationData.startAddress)) {
            navigationData.startAddress = "";
        }
        if (TextUtils.isEmpty(navigationData.mode)) {
            navigationData.mode = "驾车";
        }
        startMapNavigation(context, navigationData.startAddress, navigationData.endAddress,
                startLat, startLon, endLat, endLon, navigationData.mode, null, null);
    }

    /**
     * Decodes the message bytes with the platform default charset and maps the JSON onto clazz.
     * The phone and URL paths expect a String, and the navigation path expects a NavigationData
     * object.
     */
    private <T> T parsePayload(MessageEvent messageEvent, Class<T> clazz) {
        byte[] data = messageEvent.getData();
        String json = new String(data);

        return JsonUtils.fromJson(json, clazz);
    }

    /**
     * Picks the target by the number of installed map packages. With none, a toast is shown; with
     * exactly one, that package is launched directly. With several, the package saved under
     * defaultPOIMap in the setting preferences is used if it is still installed. Otherwise
     * ThirdPartyMapChooseActivity receives every parameter as an extra so the user can choose. The
     * start coordinates go in as lat and lng, and city and regionName go in as startCity and
     * endCity.
     */
    public static void startMapNavigation(Context context, String centerAddress, String endAddress,
                                          String startLat, String startLon, String endLat, String endLon, String mode, String city, String regionName) {
        if (MapIntentHelper.getInstalledMapPackages(context).size() == 0) {
            Toast.makeText(context, R.string.no_map, Toast.LENGTH_SHORT).show();
        } else if (MapIntentHelper.getInstalledMapPackages(context).size() == 1) {
            //只安装了一个第三方地图，直接导航
            launchMapApp(centerAddress, startLat, startLon, endAddress, MapIntentHelper.getInstalledMapPackages(context).get(0), context, mode, endLat, endLon, city, regionName);
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            String mapPackageName = sharedPreferences.getString("defaultPOIMap", "");
            if (!TextUtils.isEmpty(mapPackageName) && MapIntentHelper.getInstalledMapPackages(context).contains(mapPackageName)) {
                //安装了多个第三方地图，并且设置了默认第三方地图，直接导航
                launchMapApp(centerAddress, startLat, startLon, endAddress, mapPackageName, context, mode, endLat, endLon, city, regionName);
            } else {
                //安装了多个第三方地图，并且没有设置默认第三方地图，需要用户选择
                Intent intent = new Intent();
                intent.setClass(context, ThirdPartyMapChooseActivity.class);
                intent.putExtra("centerAddress", centerAddress);
                intent.putExtra("endAddress", endAddress);
                intent.putExtra("lat", startLat);
                intent.putExtra("lng", startLon);
                intent.putExtra("endLat", endLat);
                intent.putExtra("endLng", endLon);
                intent.putExtra("mode", mode);
                intent.putExtra("startCity", city);
                intent.putExtra("endCity", regionName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * The parameter order differs from createNaviIntent, which takes the start coordinates first.
     * Any failure building or starting the intent is logged and swallowed, so the caller gets no
     * signal that navigation did not start.
     */
    private static void launchMapApp(String centerAddress, String lat, String lon, String endAddress, String mapPackageName, Context context, String mode, String endLat, String endLon, String city, String regionName) {
        try {
            Intent intent = MapIntentHelper.createNaviIntent(lat, lon, centerAddress, endAddress, endLat, endLon, mapPackageName, mode, city, regionName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ThirdPartyMapException e) {
            Log.e(OneBoxActionMessageReceiver.logTag, e.getMessage(), e);
        } catch (URISyntaxException e) {
            Log.e(OneBoxActionMessageReceiver.logTag, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(OneBoxActionMessageReceiver.logTag, e.getMessage(), e);
        }
    }

    /**
     * Payload shape for the navigation path, filled by JSON field name. startPoint and endPoint
     * hold comma-separated coordinates, and mode may be left empty for navigate to default.
     */
    public static class NavigationData implements Serializable {
        public String startAddress;
        public String endAddress;
        public String startPoint;
        public String endPoint;
        public String mode;

        /**
         * Returns null for null or empty input, and otherwise every comma-separated part, so
         * callers must check both null and length. For example, "1,2,3" gives three parts, and
         * navigate ignores it.
         */
        public static String[] splitLatAndLng(String src) {
            String[] ret = null;
            if (!TextUtils.isEmpty(src)) {
                ret = src.split(",");
            }
            return ret;
        }
    }
}
