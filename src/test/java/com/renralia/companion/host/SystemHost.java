package com.renralia.companion.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.channel.ChannelManager;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.node.bluetooth.local.LocalTransport;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.WatchfaceStore;
import com.renralia.companion.BatteryInfoDispatcher;
import com.renralia.companion.BitmapDispatcher;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.MainActivity;
import com.renralia.companion.LongDispatcher;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.watchface.cache.PreviewCache;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.ThreadMessageHandler;
import com.renralia.companion.appstore.module.search.SearchHistory;
import com.renralia.companion.appstore.service.download.DownloadService;
import com.renralia.companion.appstore.util.UpdatePrefs;
import com.renralia.android.node.Channel;
import com.renralia.android.node.ChannelBase;
import com.renralia.companion.music.info.BtConnectPrefs;
import com.renralia.companion.music.info.DeleteMusicManager;
import com.renralia.companion.music.info.MusicInfoManager;
import com.renralia.companion.music.info.SyncListManager;
import com.renralia.companion.music.info.SyncTaskDbHelper;
import com.renralia.companion.music.info.SyncTaskManager;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.companion.ota.OtaUpdateManager;
import com.renralia.companion.packagemanager.AppListSync;
import com.renralia.log.crash.CrashHandler;
import com.renralia.speech.SpeechManager;
import com.renralia.speech.SpeechService;
import com.renralia.speech.offline.recognizer.GrammarBuilder;
import com.renralia.speech.offline.recognizer.ModelLoader;
import com.renralia.speech.online.recognizer.OnlineRecognizerFactory;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.WatchListeners;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.apps.adboverbluetooth.AdbOverBleManager;
import com.renralia.watch.support.LogManager;
import com.renralia.wear.media.LocalMusicManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.Collection;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The system's part under Robolectric, which creates no service on bindService: the device
 * (its Bluetooth address and name, the app's signing certificate, a watch link over the mock
 * transport, where the watch stand-in is the peer) and, when the app binds one of its own services,
 * the service itself, created once as Android would and its binder handed to the binding.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class SystemHost extends ShadowContextImpl {
    public static final String PHONE_ADDRESS = "AA:BB:CC:DD:EE:01";
    public static final String PHONE_NAME = "Phone";
    /** The role of the mock loopback link (LocalTransport). */
    private static final int MOCK_LINK = 5003;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Service service = serviceFor(intent);
        if (service != null) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        Service service = serviceFor(intent);
        if (service != null) {
            service.onStartCommand(intent, 0, 1);
        }
        return super.startService(intent);
    }

    /** The app's own declared service that the intent names, created on first use; null for any other. */
    private static Service serviceFor(Intent intent) {
        ComponentName component = intent.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        if (component == null || !component.getPackageName().equals(app.getPackageName())
                || app.getPackageManager().resolveService(intent, 0) == null) {
            return null;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            if (services.isEmpty()) {
                setUpDevice(app);
            }
            controller = Robolectric.buildService(serviceClass(component), intent).create();
            services.put(component.getClassName(), controller);
        }
        return controller.get();
    }

    private static void setUpDevice(Application app) {
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", PHONE_ADDRESS);
        BluetoothAdapter.getDefaultAdapter().setName(PHONE_NAME);
        try {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature(Files.readAllBytes(Paths.get("src/test/resources/app-cert.der")))};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        app.getSharedPreferences("hll_wearable_service", Context.MODE_PRIVATE).edit().putInt("role", MOCK_LINK).commit();
        app.getSharedPreferences("sport_info", Context.MODE_PRIVATE).edit().putString("server", "127.0.0.1:8080").commit();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The channels of the last app's watch link; none when it has no link. */
    @SuppressWarnings("unchecked")
    private static List<Channel> linkChannels() {
        if (services.isEmpty()) {
            return new ArrayList<>();
        }
        ChannelHandler handler = linkHandler();
        try {
            if (handler == null) {
                return new ArrayList<>();
            }
            Field channels = ChannelManager.class.getDeclaredField("channels");
            channels.setAccessible(true);
            return new ArrayList<>((List<Channel>) channels.get(handler.getChannelManager()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A reconnect of the mock link waits 5 s on a thread of its own before it connects, and a
     * thread of the app (such as an AsyncTask, whose executor the next app shares) may wait on a
     * call that the destroyed service will never answer; they end with the process too.
     */
    private static void endWaitingThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(LocalTransport.class.getName() + "$3")) {
                    try {
                        // Its channel no longer reports to anyone: cut its wait short.
                        thread.getKey().interrupt();
                        thread.getKey().join(1000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    break;
                }
                if (frame.getClassName().equals(ApiCall.class.getName()) && frame.getMethodName().equals("await")) {
                    // The call fails as interrupted, and the thread goes on to its next work.
                    thread.getKey().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * AsyncTask's executor outlives the app here, unlike on a device: what the ended app queued on
     * it runs now, before the next app starts, and its waits on the destroyed service are cut short.
     */
    private static void drainAsyncTasks() {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        try {
            for (int i = 0; i < 200 && !drained.await(100, TimeUnit.MILLISECONDS); i++) {
                endWaitingThreads();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ChannelHandler linkHandler() {
        try {
            Field instance = ChannelHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            return (ChannelHandler) instance.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the last app's process before the next app starts, as Android would: its services are
     * destroyed, and what its start kept in static fields (the client, the crash handler, the log
     * manager, the singletons and the handler registries) goes with the process.
     */
    public static void reset() {
        List<Channel> link = linkChannels();
        ChannelHandler linkHandler = services.isEmpty() ? null : linkHandler();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
            if (controller.get() instanceof SpeechService) {
                // Its offline setup ends with the process, before the next app's grammar starts.
                try {
                    Field setup = SpeechService.class.getDeclaredField("offlineSetup");
                    setup.setAccessible(true);
                    ((ExecutorService) setup.get(controller.get())).awaitTermination(20, TimeUnit.SECONDS);
                } catch (ReflectiveOperationException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (controller.get() instanceof IntentService) {
                // Its worker ends with the process too: a late platform call of its, such as the
                // headset service's closing of its proxy, would wait on the next app's start.
                try {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    ((Looper) looper.get(controller.get())).getThread().join(2000);
                } catch (ReflectiveOperationException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (linkHandler != null) {
            // The link's own thread ends with the process, and with it the reconnect it queues
            // when the service stops, which would connect in the next app's time.
            linkHandler.getLooper().quit();
        }
        // The link's channels go with the process too: a mock transport stops calling its peer,
        // and no channel reports a state or data to a later app's link.
        try {
            for (Channel channel : link) {
                if (channel instanceof LocalTransport) {
                    Field responded = LocalTransport.class.getDeclaredField("remoteResponded");
                    responded.setAccessible(true);
                    responded.set(channel, true);
                }
                for (String name : new String[] {"stateListeners", "dataListeners"}) {
                    Field listeners = ChannelBase.class.getDeclaredField(name);
                    listeners.setAccessible(true);
                    ((List<?>) listeners.get(channel)).clear();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        services.clear();
        Thread.setDefaultUncaughtExceptionHandler(null);
        endWaitingThreads();
        drainAsyncTasks();
        try {
            for (Class<?> type : new Class<?>[] {WatchApiClient.class, CrashHandler.class, LogManager.class,
                    AppListSync.class, WatchfaceStore.class, MessageBus.class, UpdatePrefs.class, SearchHistory.class,
                    PreviewCache.class, AccountStore.class, BatteryInfoDispatcher.class, LongDispatcher.class,
                    BitmapDispatcher.class, AdbOverBleManager.class, OtaUpdateManager.class}) {
                Field field = type.getDeclaredField(type == WatchApiClient.class ? "client" : "instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            for (Class<?> type : new Class<?>[] {SpeechManager.class, OnlineRecognizerFactory.class, ModelLoader.class}) {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String name : new String[] {"compiler", "lastHash"}) {
                Field field = GrammarBuilder.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field bitmapListener = BitmapDispatcher.class.getDeclaredField("listener");
            bitmapListener.setAccessible(true);
            bitmapListener.set(null, null);
            // The home screen's process-wide link state and first-start flag.
            Field linkState = MainActivity.class.getDeclaredField("connectionState");
            linkState.setAccessible(true);
            linkState.set(null, 0);
            Field firstStart = MainActivity.class.getDeclaredField("isFirstStart");
            firstStart.setAccessible(true);
            firstStart.set(null, false);
            Field contacts = ContactManager.class.getDeclaredField("sInstance");
            contacts.setAccessible(true);
            contacts.set(null, null);
            WatchMessenger.getInstance().setConnected(false);
            Field storeDispatcher = AppMainController.class.getDeclaredField("messageDispatcher");
            storeDispatcher.setAccessible(true);
            storeDispatcher.set(null, null);
            Field downloadHandler = DownloadService.class.getDeclaredField("messageHandler");
            downloadHandler.setAccessible(true);
            ThreadMessageHandler handler = (ThreadMessageHandler) downloadHandler.get(null);
            if (handler != null) {
                handler.getHandler().getLooper().quit();
                handler.getHandler().getLooper().getThread().join(1000);
                downloadHandler.set(null, null);
            }
            // The store's database, opened at the app's start, closes with the process.
            CompanionApplication last = (CompanionApplication) CompanionApplication.getAppContext();
            if (last != null) {
                last.getDatabase().getDatabase().close();
            }
            // The music screens' singletons, their database and the image loader they set up.
            for (Class<?> type : new Class<?>[] {LocalMusicManager.class, DeleteMusicManager.class, MusicInfoManager.class,
                    SyncListManager.class, SyncTaskManager.class, SyncTaskDbHelper.class, BtConnectPrefs.class}) {
                Field field = type.getDeclaredField(type == BtConnectPrefs.class ? "prefs" : "instance");
                field.setAccessible(true);
                if (field.get(null) instanceof SQLiteOpenHelper) {
                    ((SQLiteOpenHelper) field.get(null)).close();
                }
                field.set(null, null);
            }
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().destroy();
            }
            for (String name : new String[] {"callbacks", "updating", "statusListeners"}) {
                Field field = CompanionLocation.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Collection<?>) field.get(CompanionLocation.getInstance())).clear();
            }
            Field lastLocation = CompanionLocation.class.getDeclaredField("lastLocation");
            lastLocation.setAccessible(true);
            lastLocation.set(CompanionLocation.getInstance(), new com.renralia.speech.location.Location());
            Field geocoder = CompanionLocation.class.getDeclaredField("geocoder");
            geocoder.setAccessible(true);
            geocoder.set(CompanionLocation.getInstance(), null);
            for (Class<?> type : new Class<?>[] {MessageRouter.class, WatchListeners.class, DownloadService.class}) {
                Field field = type.getDeclaredField(type == DownloadService.class ? "services" : "listeners");
                field.setAccessible(true);
                Object registry = field.get(null);
                if (registry instanceof Map) {
                    ((Map<?, ?>) registry).clear();
                } else {
                    ((Collection<?>) registry).clear();
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
