/*
 * Keeps one RFCOMM socket and its streams in static fields, so every instance that the native side
 * calls reads and writes the same connection. init must run first. Once an I/O failure has set a
 * failure flag, writeRfcomm and readRfcomm refuse further work. Each failure also tells the
 * IosBluetoothServer that the connection is lost. onIapConnectionStatus passes the native session
 * status to the same server, either starting its streams or reporting a loss.
 */
package com.renralia.android.node.bluetooth.ios;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bridge between the native iAP stack and the RFCOMM socket of the iOS bluetooth server.
 */
public class BluetoothProvider
{
    private static final String TAG = "BluetoothProvider";

    /**
     * One read fills at most BUF_SIZE - 2 = 2048 bytes, because the first two bytes hold the
     * length prefix.
     */
    private static final int BUF_SIZE = 2050;

    private static BluetoothSocket mmSocket;
    private static InputStream mmInStream = null;
    private static OutputStream mmOutStream = null;
    private static byte[] mBuffer = new byte[BUF_SIZE];
    private static IosBluetoothServer mBluetoothServer;
    /**
     * The first read or write failure sets this flag, and only init clears it. Later reads and
     * writes then return at once without reporting the loss again.
     */
    private static boolean mIsFailed;

    public static void init(BluetoothSocket socket, InputStream in, OutputStream out, IosBluetoothServer server){
        mmSocket = socket;
        mmInStream = in;
        mmOutStream = out;
        mBluetoothServer = server;
        mIsFailed = false;
    }

    public static void closeSocket(){
        if(mmSocket!=null){
            try{
                mmSocket.close();

            } catch(IOException e){
                Log.e(TAG,"Error when clsoing socket",e);
            }
        }
    }

    public int writeRfcomm(byte[] payload)
    {
        // Returns 0 after a full write, and -1 when the flag is set, the socket is disconnected or
        // the write throws.
        int ret = -1;

        if (mIsFailed)
        {
            Log.w(TAG, "writerfcomm even though it's failed");
            return ret;
        }

        try
        {
            if(! mmSocket.isConnected())
            {
                Log.i(TAG, "rfcomm is not connected");
                return ret;
            }
            mmOutStream.write(payload);
            ret = 0;
        } 
        catch(IOException e)
        {
            Log.e(TAG, "write error", e);
            mIsFailed = true;
            mBluetoothServer.onConnectionLost();
            return ret;
        }

        return ret;
    }

    public byte[] readRfcomm() {
        byte[] result = null;

        if (mIsFailed)
        {
            Log.w(TAG, "readrfcomm even though it's failed");
            return result;
        }

        try{
            if(! mmSocket.isConnected()){
                Log.i(TAG,"rfcomm is not connected");
                return result;
            }


            // Each read fetches the stream from the socket again, replacing the one passed to
            // init.
            mmInStream = mmSocket.getInputStream();

            // the first two bytes hold the length of the data read
            int length = mmInStream.read(mBuffer, 2, BUF_SIZE - 2);

            if(length == -1)
            {
                Log.e(TAG, "rfcomm read  is -1");
                mIsFailed = true;
                mBluetoothServer.onConnectionLost();
                return result;
            }

            // The length is stored big-endian in two bytes; for example, a 300-byte read gives
            // 0x01, 0x2C. Every call returns the same shared buffer, so the caller must consume it
            // before the next read.
            mBuffer[0] = (byte) ((length >> 8) & 0xFF);
            mBuffer[1] = (byte) (length & 0xFF);
        } catch(IOException e){
            Log.e(TAG,"rfcomm read exception",e);
            mIsFailed = true;
            mBluetoothServer.onConnectionLost();
            return result;
        }

        result = mBuffer;
        return result;
    }

    public void onIapConnectionStatus(int status)
    {
        Log.i(TAG, "onIapConnectionStatus: " + status);

        // Any other status value is treated as a lost connection.
        if (status == 1000)
        {
            mBluetoothServer.startStreams();
        }
        else
        {
            mBluetoothServer.onConnectionLost();
        }
    }
}
