/*
 * Process start-up: onCreate stores the instance, builds the Volley queue and its image loader,
 * then wires every watch message path to its handler, starts logging and crash saving, and binds
 * speech with the contact names. The static getInstance and getAppContext give other code the
 * instance once onCreate has run, and null before. The app store controller and the database are
 * made lazily under the instance lock, so each is built once. Contact names flow from
 * ContactManager through refreshContacts to initializeSpeech, which runs at start and again, on
 * the main thread, each time contacts load after a change.
 */
package com.renralia.companion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.contacts.ContactSyncListener;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.companion.base.database.DaoMaster;
import com.renralia.companion.base.database.DaoSession;
import com.renralia.companion.health.StepSyncHandler;
import com.renralia.companion.logreport.lazyuploader.FileLazyUploaderService;
import com.renralia.companion.logreport.lazyuploader.LazyUploadListener;
import com.renralia.companion.ota.OtaUpdateManager;
import com.renralia.companion.packagemanager.AppListSync;
import com.renralia.companion.record.RecorderDataEventReceiver;
import com.renralia.companion.record.RecorderMessageReceiver;
import com.renralia.companion.playcontrol.MediaControlManager;
import com.renralia.companion.taxi.PhoneNumMessageReceiver;
import com.renralia.companion.taxi.TaxiMessageReceiver;
import com.renralia.fitwear.apps.sports.SportsMessageReceiver;
import com.renralia.log.crash.CrashHandler;
import com.renralia.log.crash.CrashLogger;
import com.renralia.stream.StreamManagerReceiver;
import com.renralia.speech.SpeechManager;
import com.renralia.speech.util.PackageUtil;
import com.renralia.watch.DataLayerListenerService;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.WatchListeners;
import com.renralia.watch.apps.call.CallMessageReceiver;
import com.renralia.watch.apps.companion.CompanionMessageReceiver;
import com.renralia.watch.apps.incall.InCallMessageReceiver;
import com.renralia.watch.apps.ota.OtaMessageReceiver;
import com.renralia.watch.apps.report.ReportMessageReceiver;
import com.renralia.watch.apps.speech.OneBoxActionMessageReceiver;
import com.renralia.watch.apps.speech.SpeechDataSyncReceiver;
import com.renralia.watch.apps.speech.QueryMessageHandler;
import com.renralia.watch.apps.speech.SpeechMessageReceiver;
import com.renralia.watch.apps.speech.SpeechMessageReceiverFit;
import com.renralia.watch.apps.speech.answer.SpeechResults;
import com.renralia.watch.apps.watchface.WatchFaceMessageHandler;
import com.renralia.watch.support.LogManager;
import com.renralia.wear.contacts.ContactBase;
import com.renralia.wear.companion.setup.BluetoothVolumeBroadcastReceiver;
import com.renralia.wear.companion.setup.WiredHeadsetPlugReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application, named by the manifest. It keeps the process-wide instance, the Volley
 * request queue and image loader, and registers the app's handlers at start.
 */
public class CompanionApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    private static CompanionApplication instance = null;

    /**
     * Held weakly, so a finished activity is not kept alive.
     */
    private static WeakReference<Activity> currentActivity = null;

    /**
     * Shared Volley queue for all HTTP requests; null until onCreate has run.
     */
    public RequestQueue requestQueue;

    /**
     * Loads network images through requestQueue, with an in-memory bitmap cache.
     */
    public ImageLoader imageLoader;

    /**
     * The app's local database, opened on first use.
     */
    private DaoSession database;

    /**
     * Made by the first call of getAppController, which registerHandlers makes at start.
     */
    private AppMainController appController;

    public static CompanionApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Null before onCreate has set instance, so code that runs earlier must check.
        return instance == null ? null : instance.getApplicationContext();
    }

    public static void setCurrentActivity(Activity activity) {
        // Each call replaces the held reference with one to the new activity.
        currentActivity = new WeakReference<Activity>(activity);
    }

    /**
     * The app store's controller: one for the app, made at its start.
     */
    public synchronized AppMainController getAppController() {
        // synchronized makes the check and the creation one step, so two threads can't build two
        // controllers.
        if (appController == null) {
            appController = new AppMainController(this);
        }
        return appController;
    }

    public synchronized DaoSession getDatabase() {
        if (database == null) {
            // getWritableDb opens or creates companion.db on the first call; the session made from
            // it is kept and returned to every later caller.
            database = new DaoMaster(new DaoMaster.OpenHelper(this, "companion.db").getWritableDb()).newSession();
        }
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the handlers register, so code they run can already use getInstance and
        // getAppContext.
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
        // The loader sends its fetches through requestQueue, so the queue must exist first.
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
        registerHandlers();
    }

    /**
     * Starts what nothing else starts: the client of the watch link, the service that feeds the
     * watch's messages and data items to the handlers, the log and crash logs, and registers each
     * handler on its path.
     */
    private void registerHandlers() {
        WatchApiClient.init(this);
        startService(new Intent(this, DataLayerListenerService.class));
        LogManager.init(this);
        // Final so the anonymous listener can capture it; each crash's text reaches saveCrash.
        final CrashLogger crashLogger = new CrashLogger(this);
        CrashHandler.getInstance().setListener(new CrashHandler.CrashListener() {
            @Override
            public void onCrash(String crashInfo) {
                crashLogger.saveCrash(crashInfo);
            }
        });
        // Called only to create the singleton at start; the result is not kept.
        AppListSync.getInstance();
        // The store's controller registers the package receiver that brings the watch in step.
        getAppController();
        // MessageRouter entries tie one path string to one handler, while WatchListeners entries
        // below receive without a path.
        MessageRouter.register("/watchface", new WatchFaceMessageHandler());
        MessageRouter.register("/sports", new SportsMessageReceiver());
        WatchListeners.addListener(new SpeechDataSyncReceiver());
        WatchListeners.addListener(new LazyUploadListener());
        FileLazyUploaderService.scheduleAutoUpload(this);
        MessageRouter.register("/recorder_data_check", new RecorderMessageReceiver());
        MessageRouter.register("/contact_feature", new ContactSyncListener());
        MessageRouter.register("/incomingcall", new InCallMessageReceiver());
        MessageRouter.register("/call", new CallMessageReceiver());
        MessageRouter.register("/notify", new StreamManagerReceiver());
        WatchListeners.addListener(new RecorderDataEventReceiver());
        MessageRouter.register("/taxi", new TaxiMessageReceiver());
        MessageRouter.register("/health", new StepSyncHandler());
        // Speech's engine runs in its host app: without it, the iFlytek understander hears the
        // watch, and the watch's typed queries are answered here rather than by the QA server.
        boolean speechHost = PackageUtil.isPackageInstalled(this, "com.renralia.baiding");
        // Set before the /speech and /query handlers register below.
        SpeechResults.ENABLED = !speechHost;
        // Example: with the host app installed, speechHost is true, ENABLED false, and
        // SpeechMessageReceiver takes /speech; without it, ENABLED is true and
        // SpeechMessageReceiverFit takes it.
        MessageRouter.register("/speech", speechHost ? new SpeechMessageReceiver() : new SpeechMessageReceiverFit());
        MessageRouter.register("/query", new QueryMessageHandler());
        MessageRouter.register("/action/onebox", new OneBoxActionMessageReceiver());
        // First speech binding, with the names the contact cache holds now; refreshContacts below
        // binds again when its reload finishes.
        initializeSpeech(ContactManager.getInstance().getContactNames());
        MessageRouter.register("/phonenum", new PhoneNumMessageReceiver());
        // A second TaxiMessageReceiver from another package, hence the full name: it takes the
        // order path, while the one above takes /taxi.
        MessageRouter.register("/taxi/create_order", new com.renralia.fitwear.apps.taxi.TaxiMessageReceiver());
        MessageRouter.register("/companion", new CompanionMessageReceiver());
        OtaUpdateManager.getInstance().init(this);
        MessageRouter.register("/ota", new OtaMessageReceiver());
        MessageRouter.register("/report", new ReportMessageReceiver(this));
        // Reloads once at start; the observer below reloads again on every change.
        refreshContacts();
        // new Handler() takes this thread's looper, the main one in onCreate, so onChange runs on
        // the main thread.
        ContactManager.getInstance().registerObserver(new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refreshContacts();
            }
        });
        new MediaControlManager(this).start();
        // Neither broadcast reaches a receiver named in the manifest.
        registerReceiver(new WiredHeadsetPlugReceiver(), new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        // Registered on the Application, so both receivers stay for the life of the process.
        registerReceiver(new BluetoothVolumeBroadcastReceiver(), new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    /**
     * Reloads the contact cache that call log names, calls and speech read.
     */
    public void refreshContacts() {
        // The callback is not assumed to come on the main thread: initializeSpeech is posted to
        // the main looper so it runs there, as it does at start.
        ContactManager.getInstance().requestContacts(true, new ContactManager.ContactsCallback() {
            @Override
            public void onContactsLoaded(ArrayList<ContactBase> contacts) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The names are read again from ContactManager, not taken from contacts,
                        // so speech gets what the cache holds when the post runs.
                        initializeSpeech(ContactManager.getInstance().getContactNames());
                    }
                });
            }
        });
    }

    /**
     * Binds the speech service (behind its host app check) with online and offline recognition
     * and the contacts' names for the offline grammar; a ready service takes the names again.
     */
    private void initializeSpeech(List<String> contactNames) {
        Bundle params = new Bundle();
        // Hotword stays off while online and offline recognition are both on.
        params.putString("params_filepath", "speech");
        params.putBoolean("params_enable_online", true);
        params.putBoolean("params_enable_offline", true);
        params.putBoolean("params_enable_hotword", false);
        // With null names the key is left out of the bundle, not set to an empty array.
        if (contactNames != null) {
            params.putStringArray("params_contacts", contactNames.toArray(new String[0]));
        }
        // The location is read anew each time speech is bound.
        SpeechManager.getInstance().initialize(this, CompanionLocation.getInstance().getLastLocation(), params);
    }

    /**
     * Bitmap cache of the image loader, sized to an eighth of the heap and counted in bytes.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapCache() {
            // Example: a 256 MB heap limit gives a 32 MB cache; maxMemory / 8 fits an int for any
            // heap under 16 GB.
            super((int) (Runtime.getRuntime().maxMemory() / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Counting bytes makes the limit a byte limit: a 1000 x 1000 ARGB_8888 bitmap takes
            // 4,000,000 of it.
            return bitmap.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            // ImageLoader passes its own cache key, built from the URL and the requested size, so
            // one URL at two sizes makes two entries.
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // put drops least recently used bitmaps until the total fits the limit.
            put(url, bitmap);
        }
    }
}
