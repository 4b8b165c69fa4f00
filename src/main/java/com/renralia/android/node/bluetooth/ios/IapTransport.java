/*
 * Runs an iAP2 session through native methods and sends framed application data over it. connect
 * starts RunLoop on a two-thread pool; RunLoop gives the native stack this device's MAC, name and
 * identity strings and then enters the native main loop. start marks the session ready and runs
 * ReadTask on the second thread. ReadTask rebuilds frames made of IoThread.frameHeader, a 4-byte
 * body length and the body, and passes each body to the data listener. sendTo writes frames of the
 * same layout, and stop ends the native loop and the read loop and interrupts the pool.
 */
package com.renralia.android.node.bluetooth.ios;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.util.Log;

import com.renralia.android.node.Channel;
import com.renralia.android.node.bluetooth.IoThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class IapTransport
{
    private static final String TAG = "IapTransport";

    private ExecutorService mExecutorService;
    private Channel.DataListener mOnReadListener;
    private RunLoop mIapRunLoop;
    private ReadTask mReadTask;
    /**
     * start sets this flag and connect clears it; sendTo drops data while it is false.
     */
    private boolean mIsSessionReady;

    public IapTransport()
    {
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "BtIosThread");
            }
        };

        // Two threads are used: one for RunLoop and one for ReadTask. A further task would wait
        // for a free thread.
        mExecutorService = Executors.newFixedThreadPool(2, threadFactory);
    }

    public void connect()
    {
        mIsSessionReady = false;

        mIapRunLoop = new RunLoop();
        mExecutorService.submit(mIapRunLoop);
    }

    public void start()
    {
        mIsSessionReady = true;

        mReadTask = new ReadTask();
        mExecutorService.submit(mReadTask);
    }

    public void stop()
    {
        // Requires an earlier connect, because mIapRunLoop is created there.
        mIapRunLoop.shutdown();
        if (mReadTask != null) mReadTask.cancel();
        // shutdownNow interrupts both pool threads. A shut-down pool rejects new tasks, so connect
        // and start cannot be used again on this instance.
        mExecutorService.shutdownNow();
    }

    private class RunLoop implements Runnable
    {
        public void shutdown()
        {
            ShutDown();
        }

        @Override
        public void run()
        {
            // The native calls run in this order: Init, then the identity setters, then
            // Iap2MainStart.
            Init();

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The adapter address is split at the colons into six hex octets; for example, the
            // octet 9A becomes Integer.decode("0x9A") = 154, stored as one byte.
            String[] addressSplit = bluetoothAdapter.getAddress().split(":");
            byte[] mac = new byte[6];
            for (int i = 0; i < mac.length; i++) {
                mac[i] = (byte) (Integer.decode("0x" + addressSplit[i]) & 0xFF);
            }

            SetMac(mac);
            SetAppTeamId("YOUR_APP_TEAM_ID".getBytes());
            SetProtocolName("com.renralia.fitwear".getBytes());
            SetName(bluetoothAdapter.getName().getBytes());
            SetManufacturer("Example Corp.".getBytes());
            SetModelNumber("V1".getBytes());
            // The serial number is the adapter address with its colons removed.
            SetSerialNumber(bluetoothAdapter.getAddress().replace(":", "").getBytes());
            SetFirmwareRevision("1.0.0".getBytes());
            SetHardwareRevision("1.0.0".getBytes());

            Iap2MainStart();
        }
    }

    private class ReadTask implements Runnable
    {
        private byte[] readBuffer = new byte[4096];
        /**
         * Capacity is 4096 * 4 + 4096 = 20480 bytes, enough for the largest accepted body plus one
         * more read chunk.
         */
        private ByteBuffer parseBuffer = ByteBuffer.allocate(4096 * 4 + readBuffer.length);
        byte[] packet = null;
        private volatile boolean running = true;
        /**
         * State 0 expects a frame header, state 1 a body length, and state 2 the body of the
         * length just read.
         */
        private int readState;

        public void cancel(){
            running = false;
        }

        @Override
        public void run() {
            int len;
            try {
                // Keep reading from the iAP session while running
                readState = 0;
                while(running){
                    len = IapRead(readBuffer);

                    // -1 means no session data yet, so the loop polls again after 5 s instead of
                    // ending.
                    if (len == -1)
                    {
                        Log.w(TAG, "iAP session is not ready yet");
                        SystemClock.sleep(5 * 1000);
                        continue;
                    }

                    // New bytes are appended after any partial frame that compact left at the
                    // front.
                    parseBuffer.put(readBuffer, 0, len);

                    // prepare the buffer to be drained
                    ((Buffer) parseBuffer).flip();
                    parsePackets();
                    // Preparing the buffer for further filling
                    parseBuffer.compact();
                }
            } catch (Exception e){
                // Any exception ends the read loop, and nothing here restarts it.
                Log.e(TAG, "Read task failed", e);
            }
        }

        private void parsePackets(){
            while(parseBuffer.hasRemaining()){
                switch (readState){
                    case 0:
                        // Returning leaves the unread bytes in place, and compact keeps them for
                        // the next pass.
                        if(parseBuffer.remaining() < 4){ // 4 bytes size
                            return; // break out loop, wait for the next read
                        }

                        byte[] header = new byte[4];
                        parseBuffer.get(header, 0, 4);
                        // A 4-byte group that does not match is dropped and the next four bytes
                        // are tried, so resynchronisation moves in 4-byte steps.
                        if(header[0] == IoThread.frameHeader[0] && header[1] == IoThread.frameHeader[1] && header[2] == IoThread.frameHeader[2] && header[3] == IoThread.frameHeader[3]){
                            readState = 1;
                        }
                        break;
                    case 1: // body size
                        if(parseBuffer.remaining() < 4){ // 4 bytes size
                            return; // break out loop, wait for the next read
                        }
                        byte[] l = new byte[4];
                        parseBuffer.get(l, 0, 4);
                        int bodySize = IoThread.bytesToInt(l);
                        // a body must fit into the parse buffer together with one more read chunk
                        if(bodySize < 0 || bodySize > parseBuffer.capacity() - readBuffer.length){
                            Log.w(TAG, "Invalid packet length: " + bodySize);
                            readState = 0; // look for the next frame header
                            break;
                        }
                        packet = new byte[bodySize];
                        readState = 2;
                        break;
                    case 2: // body
                        if(packet == null){ // not allocate the buf store the packets
                            throw new RuntimeException("Buf not allocated, maybe incorrect packet length");
                        }
                        if(parseBuffer.remaining() >= packet.length){
                            parseBuffer.get(packet);
                            // Each frame gets a new array, so the listener may keep it after the
                            // call.
                            if (mOnReadListener != null) mOnReadListener.onData(packet);
                            // reset the state to 0
                            packet = null; // release the memory
                            readState = 0;
                            continue;
                        }
                        return; // break out loop, no enoumgh remaining bytes for body.
                    default:
                        throw new RuntimeException("Illegal state!!!");
                }
            }
        }
    }

    public void sendTo(byte[] bytes)
    {
        if (mIsSessionReady) {
            int header = 4; // frame header size
            // A 10-byte payload becomes an 18-byte frame: 4 header bytes, 4 length bytes from
            // IoThread.intToBytes, then the 10 body bytes.
            byte[] wrappedBytes = new byte[bytes.length + 4 + header];
            System.arraycopy(IoThread.frameHeader, 0, wrappedBytes, 0, header);
            System.arraycopy(IoThread.intToBytes(bytes.length), 0, wrappedBytes, header, 4);
            System.arraycopy(bytes, 0, wrappedBytes, header + 4, bytes.length);

            IapNWrite(wrappedBytes, wrappedBytes.length);
        }
    }

    public void setOnReadStreamListener(Channel.DataListener listener)
    {
        mOnReadListener = listener;
    }

    public native void Init();
    public native void Iap2MainStart();
    public native void ShutDown();
    public native int IapNWrite(byte[] frame, int length);
    public native int IapRead(byte[] frame);
    public native void SetMac(byte[] mac);
    public native void SetAppTeamId(byte[] appTeamId);
    public native void SetProtocolName(byte[] protocolName);
    public native void SetName(byte[] name);
    public native void SetManufacturer(byte[] manufacturer);
    public native void SetModelNumber(byte[] modelNumber);
    public native void SetSerialNumber(byte[] serialNumber);
    public native void SetFirmwareRevision(byte[] firmwareRevision);
    public native void SetHardwareRevision(byte[] hardwareRevision);
}
