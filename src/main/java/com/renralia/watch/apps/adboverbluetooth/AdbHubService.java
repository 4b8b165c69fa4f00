/*
 * Bridges a local abstract-namespace socket to an RFCOMM Bluetooth socket on the paired device
 * named in the wearable config, so bytes from a root or shell client reach the remote end and
 * replies come back. onCreate marks the service running and starts PipeControlThread, which loops:
 * it connects Bluetooth and accepts one local client in parallel, then runs one StreamPump thread
 * per direction until either fails. Shared state is the three AtomicReference sockets, the running
 * flag under stateLock, and the CloseableRegistry of streams. closeEverything clears them under
 * socketLock so the next round starts fresh, and each change is published as a sticky broadcast.
 */
package com.renralia.watch.apps.adboverbluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.internal.DataApi;
import com.renralia.companion.WatchApiClient;
import com.renralia.log.Logger;
import com.renralia.watch.common.WatchAdbSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class AdbHubService extends Service {
    /**
     * RFCOMM service record UUID that the remote side must listen on;
     * createRfcommSocketToServiceRecord uses it to find the channel to connect to.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6c6e6276-98a7-4b7f-a691-b95b7771bf7a");
    private Context appContext;
    private ContentObserver settingsObserver;
    /**
     * Collects the input and output streams of both connected sockets so that closeEverything can
     * close them all in one call.
     */
    private CloseableRegistry closer = new CloseableRegistry();

    /**
     * Guards only the running flag; the socket references are atomic, and teardown is serialized
     * separately by socketLock.
     */
    private Object stateLock = new Object();
    private AtomicReference<BluetoothSocket> btSocket = new AtomicReference<>();
    private AtomicReference<LocalServerSocket> serverSocket = new AtomicReference<>();
    private AtomicReference<LocalSocket> localSocket = new AtomicReference<>();
    private Object socketLock = new Object();
    /**
     * Set true in onCreate before the control thread starts and false in onDestroy; every loop and
     * helper thread checks it before doing more work.
     */
    private boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is refused, so clients control it with startService and
        // stopService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AdbHubService", "on create start.");
        appContext = getApplicationContext();
        // Must come before the thread starts, otherwise PipeControlThread.run would see false and
        // exit at once.
        setRunning(true);
        new PipeControlThread().start();
        settingsObserver =  createSettingsObserver();
        // Watches the global ADB setting so that turning ADB off stops this service through the
        // observer.
        appContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED),
                false, settingsObserver);
        // Publishes the initial state, running with nothing connected, so listeners registered
        // later read it from the sticky broadcast.
        broadcastState();
    }

    private void setRunning(boolean running) {
        synchronized (stateLock) {
            this.running = running;
        }
    }

    private boolean isRunning() {
        synchronized (stateLock) {
            return running;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("AdbHubService", "on start command start.");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AdbHubService", "on destroy start.");
        // Unregistered first so no further setting change calls stopSelf on a service that is
        // already being destroyed.
        appContext.getContentResolver().unregisterContentObserver(settingsObserver);
        // Clearing the flag before closing the sockets makes the pump and connect threads leave
        // their loops when their blocking calls fail, instead of starting another round.
        setRunning(false);
        closeEverything();
        broadcastState();
    }

    /**
     * Tears down every socket and registered stream; it is called from onDestroy and from
     * whichever pump thread hits an IOException first, and socketLock keeps those callers from
     * running it concurrently. Afterwards the host and Bluetooth references are null, so the next
     * createSockets round connects and accepts anew.
     */
    private void closeEverything() {
        synchronized (socketLock) {
            Log.d("AdbHubService", "close everything start.");
            LocalSocket lSocket = localSocket.get();
            LocalServerSocket socket = serverSocket.get();
            if (socket != null) {
                if (lSocket == null) {
                    // Connect to the server socket so a pending accept() returns
                    try {
                        lSocket = new LocalSocket();
                        Log.d("AdbHubService", "close server socket, address = " + socket.getLocalSocketAddress().getName());
                        lSocket.connect(socket.getLocalSocketAddress());
                    } catch (IOException e) {
                        Log.w("AdbHubService", "failed to connect server socket.", e);
                    }
                }
                try {
                    Log.d("AdbHubService", "before close server socket.");
                    socket.close();
                    Log.d("AdbHubService", "after close server socket.");
                } catch (IOException e) {
                    Log.w("AdbHubService", "close local server socket failed.", e);
                }
            }
            if (lSocket != null) {
                try {
                    // The reference is cleared before closing, so broadcastState and the next
                    // round see no host even if close throws.
                    localSocket.set(null);
                    lSocket.close();
                } catch (IOException e) {
                    Log.w("AdbHubService", "close BT socket failed.", e);
                }
            }
            BluetoothSocket btSocket1 = btSocket.get();
            if (btSocket1 != null) {
                try {
                    btSocket.set(null);
                    btSocket1.close();
                } catch (IOException e) {
                    Log.w("AdbHubService", "close BT socket failed.", e);
                }
            }
            // Also closes the streams registered while connecting; the registry empties its list,
            // so the next round starts with none.
            closer.closeAll();
            broadcastState();
        }
    }

    /**
     * Sends a sticky broadcast with three booleans: service_running from the flag, host_connected
     * when a local client is held, and target_connected when a Bluetooth socket is held. Because
     * it is sticky, a receiver registered later gets the latest state straight from
     * registerReceiver.
     */
    private void broadcastState() {
        boolean running = isRunning();
        boolean hostConnected = localSocket.get() != null;
        boolean targetConnected = btSocket.get() != null;
        Intent intent = new Intent("com.renralia.fitwear.companion.BT_HUB_SERVICE_CHANGED");
        intent.putExtra("service_running", running);
        intent.putExtra("host_connected", hostConnected);
        intent.putExtra("target_connected", targetConnected);
        sendStickyBroadcast(intent);
    }

    /**
     * The Handler binds to the looper of the thread that creates it, here the main thread in
     * onCreate, so onChange runs there; the service stops only when ADB has been switched off and
     * is left alone when it is switched on.
     */
    private ContentObserver createSettingsObserver() {
        return new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (!WatchAdbSettings.isAdbEnabled(appContext)) {
                    stopSelf();
                }
            }
        };
    }

    /**
     * Owns the reconnect loop; its helper threads are created fresh each round and joined before
     * the next step, so at most one connect, one accept and two pump threads are alive at once.
     */
    private class PipeControlThread extends Thread {
        private Thread btConnectThread;
        private Thread udAcceptThread;
        private Thread udToBtThread;
        private Thread btToUdThread;

        public PipeControlThread() {
            super("PipeControlThread");
        }

        @Override
        public void run() {
            Log.d("AdbHubService", "PipeControlThread run start.");
            // Each round waits until both endpoints have been attempted, then pumps until one
            // direction fails, then repeats. A failed connect or accept leaves a null reference,
            // so runPipes returns at once and the loop retries.
            while (isRunning()) {
                Log.d("AdbHubService", "PipeControlThread loop start.");
                createSockets();
                // Re-checked because onDestroy may have run while the joins were blocked; skipping
                // runPipes avoids starting pumps on torn-down sockets.
                if (!isRunning()) {
                    break;
                }
                runPipes();
                Log.d("AdbHubService", "PipeControlThread loop finish.");
            }
            Log.d("AdbHubService", "PipeControlThread run finish.");
        }

        /**
         * Runs the Bluetooth connect and the local accept in parallel and returns only after both
         * have finished, with either reference possibly still null. An existing reference is
         * reused, so when only one side failed in the last round, only the missing side is
         * reopened.
         */
        private void createSockets() {
            Log.d("AdbHubService", "createSockets start");
            btConnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isRunning()) {
                        Log.d("AdbHubService", "before create BT connect socket.");
                        try {
                            BluetoothSocket currentSocket = btSocket.get();
                            if (currentSocket == null) {
                                currentSocket = connectBtSocket();
                            }
                            if (currentSocket != null) {
                                closer.register(currentSocket.getInputStream());
                                closer.register(currentSocket.getOutputStream());
                                broadcastState();
                            }
                        } catch (IOException e) {
                            Log.w("AdbHubService", "accept BT socket failed.", e);
                            // Waits one second after a failure so an unreachable device or a
                            // failed bind is not retried in a tight loop.
                            pauseBriefly();
                        }
                    }
                }
            }, "AdbHubService-BtConnectThread");
            udAcceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isRunning()) {
                        Log.d("AdbHubService", "before create socket.");
                        try {
                            LocalSocket lSocket = localSocket.get();
                            if (lSocket == null) {
                                lSocket = acceptLocalSocket();
                            }
                            if (lSocket != null) {
                                closer.register(lSocket.getInputStream());
                                closer.register(lSocket.getOutputStream());
                                broadcastState();
                            }
                        } catch (IOException e) {
                            Log.w("AdbHubService", "accepted BT socket failed.", e);
                            pauseBriefly();
                        }
                    }
                }
            }, "AdbHubService-UdAcceptThread");
            btConnectThread.start();
            udAcceptThread.start();

            // Blocks the control thread; accept() returns only when a client connects or when
            // closeEverything connects to the server socket itself.
            try {
                btConnectThread.join();
                udAcceptThread.join();
            } catch (InterruptedException e) {
                Log.w("AdbHubService", "interrupted", e);
            }
        }

        /**
         * Binds a new server socket on each call and stores it in serverSocket so closeEverything
         * can wake the blocked accept. Exactly one client is accepted and the server socket is
         * then closed, so no second client can connect while a session runs. A rejected peer
         * yields null, which leaves the round without a host.
         */
        private LocalSocket acceptLocalSocket() throws IOException {
            LocalServerSocket lServerSocket = new LocalServerSocket("/adb-hub");
            AdbHubService.this.serverSocket.set(lServerSocket);
            Logger.debug("AdbHubService", "before LocalServerSocket.accept().");
            LocalSocket lSocket = lServerSocket.accept();
            Logger.debug("AdbHubService", "after LocalServerSocket.accept().");
            // Only root (0) and shell (2000) may use the hub
            int uid = lSocket.getPeerCredentials().getUid();
            if (uid != 0 && uid != 2000) {
                Logger.debug("AdbHubService", "Rejecting LocalSocket connection. UID " + uid + " is not root or shell.");
                lSocket.close();
                lSocket = null;
            }
            // Closed whether the peer was accepted or rejected.
            lServerSocket.close();
            AdbHubService.this.localSocket.set(lSocket);
            broadcastState();
            return lSocket;
        }

        /**
         * Returns null without throwing when no bonded device matches the configured address.
         * Otherwise it connects an RFCOMM socket to SERVICE_UUID and stores it in btSocket only
         * after connect succeeds; on failure it closes the socket and rethrows as IOException, so
         * the caller pauses.
         */
        private BluetoothSocket connectBtSocket() throws IOException {
            BluetoothSocket result = null;
            BluetoothDevice device = findConfiguredDevice();
            if (device == null) {
                Log.d("AdbHubService", "connected bluetooth device is null.");
            } else {
                try {
                    result = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                } catch (Exception ex) {
                    Log.w("AdbHubService", "create socket failed.", ex);
                }
                try {
                    Log.d("AdbHubService", "connected start.");
                    // connect() blocks until the remote side accepts or the attempt fails.
                    result.connect();
                    AdbHubService.this.btSocket.set(result);
                    Log.d("AdbHubService", "connected finish.");
                } catch (IOException | RuntimeException ex) {
                    try {
                        result.close();
                    } catch (Exception ex2) {
                        Log.w("AdbHubService", "close BT socket failed.", ex2);
                    }
                    throw new IOException("connect bluetooth socket exception", ex);
                }
                broadcastState();
            }
            return result;
        }

        /**
         * Blocks on await() for the wearable config, then compares its address string exactly
         * against the bonded devices. It returns null when the call fails, the address is empty or
         * no bonded device has that address, so only already-paired devices are ever used.
         */
        private BluetoothDevice findConfiguredDevice() {
            BluetoothDevice result = null;
            DataApi.ConfigResult configResult = Wearable.ConfigApi.getConfig(WatchApiClient.getClient()).await();
            if (configResult.getStatus().isSuccess()) {
                String deviceAddr = configResult.getConfig().getAddress();
                if (!TextUtils.isEmpty(deviceAddr)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    for (BluetoothDevice bondedDevice : adapter.getBondedDevices()) {
                        if (deviceAddr.equals(bondedDevice.getAddress())) {
                            result = bondedDevice;
                            Log.d("AdbHubService", "match device = " + result);
                            break;
                        }
                    }
                }
            } else {
                Log.w("AdbHubService", "get config failed.");
            }
            return result;
        }

        /**
         * sleep is static and pauses the calling thread, here the connect or accept helper thread,
         * not PipeControlThread.
         */
        private void pauseBriefly() {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                Log.w("AdbHubService", "pause err ", e);
            }
        }

        /**
         * Starts one pump per direction over the current sockets and returns when both threads
         * have ended. If either socket is null both threads exit at once and the control loop goes
         * straight back to createSockets. When one direction fails, it calls closeEverything,
         * which closes the sockets the other direction is using as well.
         */
        private void runPipes() {
            udToBtThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LocalSocket lSocket = localSocket.get();
                    BluetoothSocket bSocket = btSocket.get();
                    if (lSocket != null && bSocket != null) {
                        try {
                            InputStream localInput = lSocket.getInputStream();
                            OutputStream btOutput = bSocket.getOutputStream();
                            // Each direction uses a 1024-byte buffer, so one pump() moves at most
                            // that much; a 3000-byte write from the client crosses in at least
                            // three reads.
                            StreamPump pump = new StreamPump("AdbHubServiceUdToBt", new byte[1024], localInput, btOutput);
                            // Ends only by an exception on end of stream or an I/O error; the
                            // running check matters only between reads, because read() itself
                            // blocks.
                            while (isRunning()) {
                                pump.pump();
                            }
                        } catch (IOException e) {
                            // A failure in either direction ends the whole session, not just this
                            // direction.
                            closeEverything();
                            Log.w("AdbHubService", "run UdToBtThread failed.", e);
                        }
                    }
                }
            }, "AdbHubService-UdToBtThread");
            btToUdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothSocket bSocket = btSocket.get();
                    LocalSocket lSocket = localSocket.get();
                    if (lSocket != null && bSocket != null) {
                        try {
                            InputStream btInput = bSocket.getInputStream();
                            OutputStream localOutput = lSocket.getOutputStream();
                            StreamPump pump = new StreamPump("AdbHubServiceBtToUd", new byte[1024], btInput, localOutput);
                            while (isRunning()) {
                                pump.pump();
                            }
                        } catch (IOException e) {
                            closeEverything();
                            Log.w("AdbHubService", "run BtToUdThread failed.", e);
                        }
                    }
                }
            }, "AdbHubService-BtToUdThread");

            udToBtThread.start();
            btToUdThread.start();
            try {
                udToBtThread.join();
                btToUdThread.join();
            } catch (InterruptedException e) {
                Log.w("AdbHubService", "interrupted", e);
            }
        }
    }
}
