/*
 * Runs the companion app's home screen. On first launch it plays a welcome and pairing guide;
 * after that it shows a grid of watch features and a drop-down menu. It connects the wearable API
 * client in onStart. Connected-node results and peer events reach MainHandler on the main thread
 * as paired or unpaired messages. The handler then updates the menu, the linked and unlinked
 * panels and the stored "isBuleToothConnected" flag. Other screens read that flag before opening.
 * Contact sync runs on a worker thread that cuts the list into batches of 30 and hands each batch
 * back to the handler to send to the watch.
 */
package com.renralia.companion;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.common.api.Status;
import com.renralia.android.wearable.MessageApi;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.account.AccountHomeActivity;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.appstore.AppStoreActivity;
import com.renralia.companion.appstore.util.AppStoreDeviceInfo;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.bean.ContactInfo;
import com.renralia.companion.bean.TimeInfo;
import com.renralia.companion.common.MemoryMonitor;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.message.QuickSMSActivity;
import com.renralia.companion.more.MoreActivity;
import com.renralia.companion.more.NotificationActivity;
import com.renralia.companion.music.MyMusicAppActivity;
import com.renralia.companion.notification.NotificationHelper;
import com.renralia.companion.notification.NotificationListenerHelper;
import com.renralia.companion.packagemanager.AppListSync;
import com.renralia.companion.record.RecorderActivity;
import com.renralia.companion.watchface.NewWatchFaceActivity;
import com.renralia.stream.NService;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.watch.common.NetworkUtils;
import com.renralia.wear.companion.setup.SetupActivity;
import com.renralia.wear.util.ContactListSerializer;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main activity to guide user through the wear setup process.
 * 欢迎界面以及首次使用引导界面
 */
public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener, HllApiClient.ConnectionCallbacks, HllApiClient.OnConnectionFailedListener,
        MessageApi.MessageListener, NodeApi.NodeListener {

    /**
     * The query projection. loadContacts reads cursor columns by index, so this order is fixed: 0
     * is the display name, 1 the number, 2 the photo id and 3 the contact id. Reordering these
     * entries would silently swap values.
     */
    private static final String[] CONTACT_COLUMNS = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
    private ImageView logoImage;
    private TextView startButton;
    private ImageView linkedStatusImage;
    private ImageView unlinkStatusImage;
    private RelativeLayout unlinkLayout;
    private RelativeLayout linkedLayout;
    private HllApiClient apiClient;
    private TextView connectStatusText;
    private TextView disconnectText;
    private TextView phoneText;
    private ProgressDialog progressDialog;
    private Context appContext;
    private NotificationListenerHelper notificationHelper;
    private View line4;
    private SharedPreferences settings;
    private View authorizedView;
    private View mainLayout;
    private View guideInfoView;
    private View.OnClickListener guideClickListener;
    /**
     * Static, so the value outlives a single instance. It is set from DeviceSettings in
     * initGuideViews before any view visibility is chosen.
     */
    private static boolean isFirstStart;

    private View welcomeView;
    private TextView welcomeText;
    private MainHandler handler;
    /**
     * Shared by every instance because it is static. 0 means neither state has been shown yet, and
     * refreshConnectionUi then does nothing. showConnectedState sets it to 1 and
     * showDisconnectedState sets it to 2.
     */
    private static int connectionState = 0;
    private View line2;
    private TextView syncContactsText;
    private TextView syncAppText;


    private int counter=0;
    private long lastUpdateTime=0;
    private long refreshIntervalMs=500;
    /**
     * The contact list built by loadContacts. ContactSyncThread reloads it in place and then
     * slices it into batches, so the sync thread and onCreate both fill this same list.
     */
    private ArrayList<ContactInfo> contacts;
    private TextView messageText;
    private TextView recorderText;
    private TextView musicText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // appContext and the contacts list must exist before loadContacts runs, because that
        // method queries through appContext and adds to contacts.
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        contacts=new ArrayList<ContactInfo>();
        loadContacts();
        setContentView(R.layout.guide_page_main);

        // The client is only built here. onStart connects it, and that connection leads to
        // onConnected, which registers this activity as a node listener and checks for paired
        // watches.
        apiClient = new HllApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        notificationHelper = new NotificationListenerHelper(appContext);

        // Each listener registered here is unregistered again in onDestroy.
        AccountStore.getInstance(this).registerListener(this);
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        settings.registerOnSharedPreferenceChangeListener(this);
        // The guide views come first because showConnectedState, reached later through the
        // handler, switches between the guide layouts and the main layout.
        initGuideViews();
        // layout and init things
        initMainList();

        MemoryMonitor.logMemoryInfo();

        CompanionApplication.setCurrentActivity(this);
        // isBluetoothConnected reads the last stored flag rather than asking the radio. On a fresh
        // install the flag is false, so no fetch runs until a connection has been recorded.
        if (isBluetoothConnected() && NetworkUtils.isNetworkAvailable(this)) {
            // The switch configuration is fetched only when the stored Bluetooth flag is set and a
            // network is available. The device info goes in the query.
            new HttpFetchTask().execute(new String[]{"http://config.example/fitwearshop/switchs.json?m="
                    + AppStoreDeviceInfo.getDeviceInfo(this)});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // updateStatus has an empty body, so resuming changes no views here.
        updateStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onBackPressed() {
		// The application's contact data is refreshed before the activity finishes.
		CompanionApplication application=(CompanionApplication)getApplication();
		application.refreshContacts();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Runs before the listeners are removed. It clears all queued handler work, including
        // pending contact batches and the 10-second re-enable runnables, and it disconnects the
        // API client.
        releaseResources();
        AccountStore.getInstance(this).unregisterListener(this);
        settings.unregisterOnSharedPreferenceChangeListener(this);
        MemoryMonitor.logMemoryInfo();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Connect to the wear apiClient
        if (apiClient != null) {
            // The builder in onCreate always assigns apiClient, so this check only matters if
            // onStart could run before onCreate.
            apiClient.connect();
        }
        if (!TextUtils.isEmpty(AccountStore.getInstance(this).getUserId())) {
        }
        super.onStart();
    }

    /**
     * 初始化主界面功能列表
     */
    private void initMainList() {
        // The handler must exist before initMoreMenu, because the sync menu items post delayed
        // runnables to it and ContactSyncThread sends batches through it.
        handler = new MainHandler(this);
        initMoreMenu();

        GridView gv = (GridView) findViewById(R.id.gv_main_items);
        // A ColorDrawable of 0 is fully transparent, so pressed grid cells show no selector
        // highlight.
        gv.setSelector(new ColorDrawable(0));
        String[] items = getResources().getStringArray(R.array.main_list_item);
        String[] sumary = getResources().getStringArray(R.array.main_list_item_message);
        // The six icons map by position to the click cases below: notifications, watch face,
        // cards, battery, app store and screenshot. getView indexes this array with the adapter
        // position, while getCount uses the label array's length. The label array must therefore
        // not be longer than six entries.
        gv.setAdapter(new MainItemAdapter(this, items, sumary,
                new int[]{R.drawable.home_notification_selector,
                        R.drawable.home_watchface_selector,
                        R.drawable.home_card_selector,
                        R.drawable.home_battery_selector,
                        R.drawable.home_appstore_selector,
                        R.drawable.home_screenshot_selector
                }));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                Intent intent;
                // Positions 1 to 3 open only when the stored Bluetooth flag is true, and show the
                // disconnected toast otherwise. Position 0 and position 5 open without that check.
                // Position 4 needs API level 19 or later.
                switch (position) {
                    case 0:
                        startActivity(new Intent(MainActivity.this, NotificationActivity.class));
                        break;
                    case 1:  //change watch face
                        if (isBluetoothConnected()) {
                            intent = new Intent();
                            intent.setClass(MainActivity.this, NewWatchFaceActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case 2:
                        if (isBluetoothConnected()) {
                            intent = new Intent();
                            intent.setClass(MainActivity.this, CardManageActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        if (isBluetoothConnected()) {
                            intent = new Intent();
                            intent.setClass(MainActivity.this, WatchBattreyActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:

                        if (Build.VERSION.SDK_INT >= 19) {
                            intent = new Intent();
                            intent.setClass(getApplicationContext(), AppStoreActivity.class);
                            startActivity(intent);

                        } else {

                            Toast.makeText(MainActivity.this, R.string.appstore_need_version, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    default:
                    	// Position 5 is handled inside default. Any position beyond the six mapped
                    	// items shows the in-development toast instead.
                    	if (position == 5) {
                            intent = new Intent();
                            intent.setClass(getApplicationContext(), ScreenShotActivity.class);
                            startActivity(intent);
						} else {
                            Toast.makeText(MainActivity.this, "功能正在开发中!", Toast.LENGTH_SHORT).show();
						}
                        break;
                }
            }

        });

        linkedStatusImage = (ImageView) findViewById(R.id.iv_status_linked);
        linkedLayout = (RelativeLayout) findViewById(R.id.rl_status_linked);
        unlinkStatusImage = (ImageView) findViewById(R.id.iv_status_unlink);
        unlinkLayout = (RelativeLayout) findViewById(R.id.fl_status_unlink);

        unlinkStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the unlinked status image always starts setup in new-device mode.
                Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                intent.putExtra("pair_new_device", true);

                startActivity(intent);
            }
        });
        linkedStatusImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                // With no stored paired address, pair_new_device is true and the address extra is
                // null or empty. With a stored address, setup receives that address and
                // pair_new_device is false.
                String mac = DeviceSettings.getPairedDeviceAddress(MainActivity.this);
                intent.putExtra("pair_new_device", TextUtils.isEmpty(mac));
                intent.putExtra("pair_device_address", mac);
                startActivity(intent);
            }
        });
    }

    /**
     * 获取蓝牙连接状态
     *
     * @return
     */
    private boolean isBluetoothConnected() {
        // Reads the flag that setConnectedState writes, so the result is the last recorded state.
        // It defaults to false when nothing has been stored.
        SharedPreferences pref = getSharedPreferences("isConnected", Context.MODE_PRIVATE);
        return pref.getBoolean("isBuleToothConnected", false);
    }

    /**
     * 初始化引导的几个界面
     */
    private void initGuideViews() {
        Log.e("companion.MainActivity", "showViews=  showViews");
        isFirstStart = DeviceSettings.isFirstStart(this);
        Log.e("companion.MainActivity", "mIsFirstStart=  " + isFirstStart);
        guideInfoView = findViewById(R.id.layout_guide_info);
        welcomeView = findViewById(R.id.layout_guide_welcome);
        ViewStub stubAuthorized = (ViewStub) findViewById(R.id.layout_guide_authorized);
        // The stub is inflated unconditionally, so authorizedView and its button exist on every
        // launch. showConnectedState may show them later even on non-first starts.
        authorizedView = stubAuthorized.inflate();
        mainLayout = findViewById(R.id.layout_main);

        startButton = (TextView) findViewById(R.id.btn_start);
        welcomeText = (TextView) findViewById(R.id.text_welcome_use);
        final View pairButton = findViewById(R.id.btn_pair);
        final View authorizedButton = authorizedView.findViewById(R.id.btn_authorized);
        // The listener is shared by three buttons and tells them apart by identity. pairButton is
        // only wired on first start, so outside the guide only the authorize branch can run.
        guideClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == authorizedButton) {
                    // Opening listener settings leaves this screen, and the callback restarts the
                    // activity once access is granted. The main layout is shown at once either
                    // way, so returning without granting access still lands on the home grid.
                    notificationHelper.openListenerSettings(MainActivity.this,
                            new NotificationListenerHelper.OnListenerEnabledCallback() {
                        @Override
                        public void onListenerEnabled() {

                            restartActivity();
                        }
                    });
                    guideInfoView.setVisibility(View.GONE);
                    welcomeView.setVisibility(View.GONE);
                    authorizedView.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                } else if (v == startButton) {
                    welcomeView.setVisibility(View.GONE);
                    guideInfoView.setVisibility(View.VISIBLE);
                } else if (v == pairButton) {
                    Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                    intent.putExtra("pair_new_device", true);
                    startActivity(intent);
                }
            }
        };

        Log.e("companion.MainActivity", "mIsFirstStart=  " + isFirstStart);
        // On a later launch the guide is skipped and the main layout is shown. Only the authorize
        // button is wired, because the handler can still reveal that view when notification access
        // is missing.
        if (!isFirstStart) {
            guideInfoView.setVisibility(View.GONE);
            welcomeView.setVisibility(View.GONE);
            authorizedView.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            authorizedButton.setOnClickListener(guideClickListener);
        } else {
            mainLayout.setVisibility(View.GONE);
            guideInfoView.setVisibility(View.GONE);
            authorizedView.setVisibility(View.GONE);
            welcomeView.setVisibility(View.VISIBLE);

            logoImage = (ImageView) findViewById(R.id.logo);
            Log.e("companion.MainActivity", "mIsFirstStart=  " + isFirstStart);
            TranslateAnimation animation =
                    (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.logo_rise);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The start button and welcome text appear only after the logo animation ends.
                    // With setRepeatCount(1) the animation plays twice before that happens.
                    startButton.setVisibility(View.VISIBLE);
                    welcomeText.setVisibility(View.VISIBLE);
                }
            });
            animation.setRepeatCount(1);
            logoImage.setVisibility(View.VISIBLE);
            logoImage.setAnimation(animation);
            animation.startNow();
            startButton.setOnClickListener(guideClickListener);
            pairButton.setOnClickListener(guideClickListener);
            authorizedButton.setOnClickListener(guideClickListener);
            // Records that the guide has been shown, so DeviceSettings.isFirstStart should report
            // false on the next launch and the branch above is taken.
            DeviceSettings.markStarted(this);

        }
    }

    private void setConnectedState(boolean connected) {
        // Time, glance and watch-face sync are sent only when connected. The model and shape
        // requests below are sent in both cases, and the stored flag is always rewritten.
        if (connected) {
            TimeInfo timeInfo = new TimeInfo();
            Calendar c = Calendar.getInstance();
            timeInfo.year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so March is sent as 2. ZONE_OFFSET is in milliseconds,
            // so UTC+8 is sent as 28800000. The receiving side has to interpret these values the
            // same way.
            timeInfo.month = c.get(Calendar.MONTH);
            timeInfo.day = c.get(Calendar.DATE);
            timeInfo.hour = c.get(Calendar.HOUR_OF_DAY);
            timeInfo.minute = c.get(Calendar.MINUTE);
            timeInfo.zone_offset = c.get(Calendar.ZONE_OFFSET);
            timeInfo.timeZoneId = c.getTimeZone().getID();
            String p = JSON.toJSONString(timeInfo);
            // sync time info
            WatchMessenger.getInstance().sendMessage("/companion/set_watch_time", p.getBytes());
            // sync glance info
            WatchMessenger.getInstance().sendMessage("/companion/sync_glance_info", "");
            // sync watchface
            WatchMessenger.getInstance().sendMessage("/companion/sync_watchface_info", "");
        }
        //Get watch model
        WatchMessenger.getInstance().sendMessage("/companion/get_watch_model");
        WatchMessenger.getInstance().sendMessage("/companion/get_watch_shape");
        // set isConnected value
        SharedPreferences sp = getSharedPreferences("isConnected", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isBuleToothConnected", connected);
        // commit writes synchronously, so a later isBluetoothConnected call on this thread sees
        // the new value.
        editor.commit();
    }

    /**
     * restart MainActivity
     */
    private void restartActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // CLEAR_TOP together with NEW_TASK brings a MainActivity instance to the front and
        // finishes activities above it in its task, so the home screen is rebuilt after
        // notification access is granted.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.setFlags(flags);
        startActivity(intent);
    }

    private void initMoreMenu() {
        Intent intent = getIntent();
        // Inflate the more menu
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupMenuView = inflater.inflate(R.layout.fragment_main_more_pop, null);
        ImageView moreButton = (ImageView) findViewById(R.id.iv_ab_setting);

        connectStatusText = (TextView) findViewById(R.id.tv_isconneted);


        updateStatus();

        phoneText = (TextView) popupMenuView.findViewById(R.id.tv_phone);
        disconnectText = (TextView) popupMenuView.findViewById(R.id.tv_bluetooth_disconnect);
        // The launching intent can force the connected state. When "bluetooth_status" is
        // "connected", the menu and status text are set to connected and setConnectedState(true)
        // sends the time and sync messages and stores the flag.
        if (intent.getStringExtra("bluetooth_status") != null
                && intent.getStringExtra("bluetooth_status").equals("connected")) {
            setDisconnectButtons(true);
            connectStatusText.setText(getResources().getString(R.string.bluetooth_connect));
            setConnectedState(true);
        }
        // This runs after the possible forced update above. The stored flag decides the final
        // button state, and when the intent forced a connection the flag was just written as true.
        if (isBluetoothConnected()) {
            setDisconnectButtons(true);
        } else {
            setDisconnectButtons(false);
        }

        syncAppText = (TextView) popupMenuView.findViewById(R.id.tv_sync_app);
        syncContactsText = (TextView) popupMenuView.findViewById(R.id.tv_sync_contacts);
        messageText = (TextView) popupMenuView.findViewById(R.id.edit_com_mesg);
        recorderText = (TextView) popupMenuView.findViewById(R.id.tv_recorder);
        line4 = popupMenuView.findViewById(R.id.line_4);
        line2 = popupMenuView.findViewById(R.id.line_2);
        musicText = (TextView) popupMenuView.findViewById(R.id.my_music);
        // The music entry starts hidden. showConnectedState only enables it and never makes it
        // visible, so it stays hidden unless its visibility is changed elsewhere.
        musicText.setVisibility(View.GONE);
        TextView setting = (TextView) popupMenuView.findViewById(R.id.tv_more);
        final PopupWindow pop = new PopupWindow(popupMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // The popup gets a background drawable and is made outside-touchable and focusable so it
        // can be dismissed by touching outside it or pressing back. Focusable also lets it take
        // key events while shown.
        pop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Starts setup in new-device mode. setDisconnectButtons makes this item clickable only
        // while disconnected.
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                intent.putExtra("pair_new_device", true);
                startActivity(intent);
                pop.dismiss();
            }
        });
        disconnectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disconnect result arrives asynchronously. Buttons switch to the disconnected
                // layout only on a non-null successful status, and a failure leaves the menu
                // unchanged.
                Wearable.ConnectionApi.disconnect(apiClient).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        handleStatus((Status) result);
                    }

                    public void handleStatus(Status result) {
                        if (result != null && result.isSuccess()) {
                            NotificationHelper.showConnectionNotification(2, null);
                            setDisconnectButtons(false);
                        }
                    }
                });
                pop.dismiss();
            }
        });

        recorderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RecorderActivity.class);
                startActivity(intent);
                pop.dismiss();
            }
        });
        musicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MyMusicAppActivity.class);
                startActivity(intent);
                pop.dismiss();
            }
        });
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MoreActivity.class);
                startActivity(intent);
                pop.dismiss();
            }
        });
        syncAppText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is disabled and greyed for 10000 ms (10 seconds) after a request so
                // repeated taps cannot queue duplicate app-list requests. The runnable re-enables
                // it unless releaseResources removes it first.
                AppListSync.getInstance().requestAppList();
                syncAppText.setEnabled(false);
                syncAppText.setTextColor(getResources().getColor(R.color.text_light_gray));
                Toast.makeText(MainActivity.this, getResources().getString(R.string.sync_app_ing), Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        syncAppText.setEnabled(true);
                        syncAppText.setTextColor(getResources().getColor(R.color.text_color));
                    }
                }, 10000);
                pop.dismiss();
            }
        });

        syncContactsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contact loading and batching run off the main thread. The item stays disabled
                // for the same 10-second window whether or not the sync has finished.
                new ContactSyncThread().start();
                syncContactsText.setEnabled(false);
                syncContactsText.setTextColor(getResources().getColor(R.color.text_light_gray));
                Toast.makeText(MainActivity.this, getResources().getString(R.string.sync_contacts_ing), Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        syncContactsText.setEnabled(true);
                        syncContactsText.setTextColor(getResources().getColor(R.color.text_color));
                    }
                }, 10000);
                pop.dismiss();
            }
        });

        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, QuickSMSActivity.class);
                startActivity(intent);
                pop.dismiss();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens anchored below the tapped settings icon.
                pop.showAsDropDown(v);
            }
        });
    }

    private void loadContacts(){
        // The list is cleared rather than replaced, so callers holding this list see the reloaded
        // contents.
        if (contacts!=null) {
			contacts.clear();
		}
        ContentResolver cr = appContext.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                CONTACT_COLUMNS,
                null,
                null,
                null);
        if (cursor != null) {
            // Rows whose number is empty are skipped. A contact with several numbers yields one
            // entry per non-empty number.
            while (cursor.moveToNext()){
                ContactInfo info=new ContactInfo();
                String number=cursor.getString(1);
                if (!TextUtils.isEmpty(number)) {
                    String name = cursor.getString(0);
                    Long contactid = cursor.getLong(3);
                    Long photoid = cursor.getLong(2);
                    Bitmap contactPhoto;
                    if (photoid > 0) {
                        // The photo is opened through the contact id, not the photo id. A photo id
                        // of 0 or less selects the bundled default image instead.
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
                        contactPhoto = BitmapFactory.decodeStream(input);
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        contactPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.contact_photo);
                    }
                    info.setName(name);
                    info.setNumber(number);
                    info.setAvatar(contactPhoto);
                    // Each entry is inserted at index 0, so the final list is in reverse cursor
                    // order. Three rows A, B, C end up as C, B, A.
                    contacts.add(0,info);
                    if (contactPhoto != null && contactPhoto.isRecycled()) {
                        contactPhoto.recycle();
                    }
                }
            }
            cursor.close();
        }
    }

    private void checkWatchNodes() {
        // The connected-node query is asynchronous. A non-empty node list sends the paired message
        // and an empty one sends unpaired. A null result or a failed status sends nothing, so the
        // UI keeps its previous state.
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleNodes((NodeApi.GetConnectedNodesResult) result);
            }

            public void handleNodes(NodeApi.GetConnectedNodesResult result) {
                if (result != null) {
                    if (result.getStatus().isSuccess()) {
                        if (!result.getNodes().isEmpty()) {
                            handler.sendEmptyMessage(MainHandler.MSG_WEAR_PAIRED);
                        } else {
                            handler.sendEmptyMessage(MainHandler.MSG_WEAR_UNPAIRED);
                        }
                    }
                }
            }
        });
    }

    private void updateStatus() {
    }

    private void releaseResources() {
        if (handler != null) {
            // Passing null removes every pending callback and message. Nulling the field makes
            // ContactSyncThread stop before its next batch.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the logo id is handled, and it opens the account home screen.
            case R.id.logo:
                AccountHomeActivity.launch(this);
                break;
        }

    }

    public void refreshConnectionUi() {
        // Driven by the static connectionState. 1 shows the linked panel and stores connected,
        // which also sends the time and sync messages. 2 shows the unlinked panel and stores
        // disconnected. 0 changes nothing.
        if (connectionState==1) {            
            unlinkLayout.setVisibility(View.GONE);
            linkedLayout.setVisibility(View.VISIBLE);
            connectStatusText.setText(getResources().getString(R.string.bluetooth_connect));
            setConnectedState(true);
        } else if (connectionState==2) {
            unlinkLayout.setVisibility(View.VISIBLE);
            linkedLayout.setVisibility(View.GONE);
            connectStatusText.setText(getResources().getString(R.string.bluetooth_disconnect));
            setConnectedState(false);
        }
    }

    private void showConnectedState() {
        // The three sync entries are enabled together when a watch is present.
        // showDisconnectedState reverses the same set.
        musicText.setEnabled(true);
        musicText.setTextColor(getResources().getColor(R.color.text_color));
        syncContactsText.setEnabled(true);
        syncContactsText.setTextColor(getResources().getColor(R.color.text_color));
        syncAppText.setEnabled(true);
        syncAppText.setTextColor(getResources().getColor(R.color.text_color));
        setDisconnectButtons(true);
        connectionState=1;
        connectStatusText.setText(getResources().getString(R.string.bluetooth_connect));
        // Reads the model and ToB values from the same "isConnected" preferences file that holds
        // the Bluetooth flag. When model is missing the default is the empty string, so the
        // message entry stays as it is.
        SharedPreferences sp = appContext.getSharedPreferences("isConnected", Context.MODE_PRIVATE);
        Boolean isToB = sp.getBoolean("isToB", false);
        // The message entry and its divider are shown only when the stored model exactly matches
        // this literal.
        if ("Fitwear".equals(sp.getString("model", ""))) {
            messageText.setVisibility(View.VISIBLE);
            line4.setVisibility(View.VISIBLE);
        }
        
        // Without the ToB flag, contact sync and its divider are hidden even though they were
        // enabled just above.
        if(!isToB){
        	line2.setVisibility(View.GONE);
        	syncContactsText.setVisibility(View.GONE);
        }
        
        // When notification access is missing, the authorize view replaces the main layout.
        // Otherwise the main layout is shown.
        if (!notificationHelper.isListenerEnabled()) {
            Log.e("companion.MainActivity", "isNotificationListenerEnabled= "
                    + (notificationHelper.isListenerEnabled() ? false : true));
            guideInfoView.setVisibility(View.GONE);
            welcomeView.setVisibility(View.GONE);
            authorizedView.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        } else {
            if (!NService.connected){
                guideInfoView.setVisibility(View.GONE);
                welcomeView.setVisibility(View.GONE);
                authorizedView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }else {
                guideInfoView.setVisibility(View.GONE);
                welcomeView.setVisibility(View.GONE);
                authorizedView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showDisconnectedState() {
        musicText.setEnabled(false);
        musicText.setTextColor(getResources().getColor(R.color.text_light_gray));
        syncContactsText.setEnabled(false);
        syncContactsText.setTextColor(getResources().getColor(R.color.text_light_gray));
        syncAppText.setEnabled(false);
        syncAppText.setTextColor(getResources().getColor(R.color.text_light_gray));
        // The state is set to 2 before setConnectedState(false), so the refreshConnectionUi call
        // that MainHandler makes next takes its disconnected branch.
        connectionState=2;
        setDisconnectButtons(false);
        connectStatusText.setText(getResources().getString(R.string.bluetooth_disconnect));
        setConnectedState(false);

    }

    private void setDisconnectButtons(boolean status) {
        // The two menu items are kept mutually exclusive. Disconnect is clickable only while
        // connected, and pairing a new phone only while disconnected.
        if (status) {
            disconnectText.setTextColor(getResources().getColor(R.color.text_color));
            disconnectText.setClickable(true);
            phoneText.setTextColor(getResources().getColor(R.color.text_light_gray));
            phoneText.setClickable(false);
        } else {
            disconnectText.setTextColor(getResources().getColor(R.color.text_light_gray));
            disconnectText.setClickable(false);
            phoneText.setTextColor(getResources().getColor(R.color.text_color));
            phoneText.setClickable(true);
        }
    }

    private void dismissProgress() {
        Log.d("companion.MainActivity", "handleGetStatus:" + progressDialog);
        // The field is nulled after dismissal, so a repeated MSG_DISMISS_PROGRESS message does
        // nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Registering as a node listener makes later peer connect and disconnect events arrive
        // through onPeerConnected and onPeerDisconnected. checkWatchNodes covers a watch that was
        // already connected.
        Wearable.NodeApi.addListener(apiClient, this);
        checkWatchNodes();
        AppListSync.getInstance().requestAppList();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onPeerConnected(Node peer) {
        Log.d("companion.MainActivity", "onPeerConnected");
        // Peer callbacks post to the handler so that view changes run on the main thread.
        handler.sendEmptyMessage(MainHandler.MSG_WEAR_PAIRED);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.d("companion.MainActivity", "onPeerDisconnected");
        handler.sendEmptyMessage(MainHandler.MSG_WEAR_UNPAIRED);
    }

    /**
     * Static, so it keeps no implicit reference to the activity. It holds the activity through a
     * SoftReference and drops a message if that reference has been cleared. The paired and
     * unpaired cases each call the show method first, which sets connectionState, and then
     * refreshConnectionUi, which reads it.
     */
    private static class MainHandler extends Handler {

        public static final int MSG_WEAR_PAIRED = 0;
        public static final int MSG_WEAR_UNPAIRED = 1;
        public static final int MSG_DISMISS_PROGRESS = 3;
        public static final int MSG_ADD_CONTACTS = 5;
        public static final int MSG_UPDATE_CONNECT_STATUS = 1024;
        private SoftReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            this.activityRef = new SoftReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WEAR_PAIRED:
                    activity.showConnectedState();
                    activity.refreshConnectionUi();
                    break;
                case MSG_WEAR_UNPAIRED:
                    activity.showDisconnectedState();
                    activity.refreshConnectionUi();
                    break;
                case MSG_DISMISS_PROGRESS:
                    activity.dismissProgress();
                    break;
                case MSG_UPDATE_CONNECT_STATUS:
                    activity.refreshConnectionUi();
                    break;
                case MSG_ADD_CONTACTS:
                	// msg.obj must be the byte array produced by ContactListSerializer in
                	// ContactSyncThread. It is encoded with ByteEncoder and sent on the contacts
                	// path from the main thread.
                	WatchMessenger.getInstance().sendMessage("/companion/contacts",ByteEncoder.encode((byte[])msg.obj));
                	break;
                default:
                    break;
            }
        }
    }

	class ContactSyncThread  extends Thread {
		@Override
		public void run() {
			loadContacts();
			Log.d("contactsSize", ""+contacts.size());
			int count = 0;
			// The batch count is the ceiling of size divided by 30. For 65 contacts, 65 % 30 is 5,
			// so count is 65 / 30 + 1 = 3. The batches then cover 0–30, 30–60 and 60–65. With no
			// contacts, count is 0 and nothing is sent.
			if (contacts.size() % 30 == 0) {
				count = contacts.size() / 30;
			}else{
				count = contacts.size() / 30 +1;
			}
			Log.d("contactNum", ""+count);
			for (int i = 0; i < count; i++) {
	            //sycn contacts
				List<ContactInfo> subList ;
				if (contacts.size()>=(i+1)*30) {
					subList = contacts.subList(i*30, (i+1)*30);
				}else{
					subList = contacts.subList(i*30, contacts.size());
				}
				
	            byte[] encodeContactList = ContactListSerializer.serialize(subList);
	            for (ContactInfo contactInfo : subList) {
	            	Log.d("test", contactInfo.toString());
				}
	            Log.d("test", "---------------------------------------------------------------------------\n\n");
				Message m = Message.obtain();
				m.obj = encodeContactList;
				// The handler sends the serialized batch from the main thread, not from this worker
				// thread.
				m.what = MainHandler.MSG_ADD_CONTACTS;
				// The handler field is copied once, because releaseResources can set it to null on
				// the main thread. A null handler ends the loop and skips the remaining batches.
				MainHandler h = handler;
				if (h == null) {
					break;
				}
				h.sendMessage(m);
				try {
					// There is a 350 ms pause between batches, so 3 batches take at least 700 ms
					// after the first send.
					Thread.sleep(350);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("syncContact",e.getMessage());
				}
			}
		}
	}
	
    class MainItemAdapter extends BaseAdapter {

        /**
         * The label, description and icon arrays are parallel by position. getView uses labels and
         * icons, while descriptions are stored but not read by this adapter.
         */
        int[] iconIds;
        String[] labels;
        String[] descriptions;
        Context context;

        public MainItemAdapter(Context context, String[] labels, String[] descriptions, int[] iconIds) {
            this.context = context;
            this.labels = labels;
            this.descriptions=descriptions;
            this.iconIds = iconIds;
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, and both the icon and the title are reset for each
            // position so no stale content remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.fragment_main_list_item, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_icon);
            imageView.setImageResource(iconIds[position]);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_main_list_title);
            textView.setText(labels[position]);
            return convertView;
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only a change to the device id key refreshes the connection panels, and that refresh
        // uses whatever connectionState was last set.
        if ("key_device_id".equals(key)) {
            refreshConnectionUi();
        } else if ("bluetooth_device_name".equals(key)) {
        }
    }
}
