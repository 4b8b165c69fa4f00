/*
 * Stand-in for the hidden platform interface android.media.IRemoteControlDisplay (API 18 and
 * lower), which android-all 35 lacks. It is here so that LegacyMediaControl and RemoteControlPlayer
 * compile; on SDK 35 the app runs MediaSessionPlayer, and nothing calls these.
 */
package android.media;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteControlDisplay extends IInterface {

    void setCurrentClientId(int clientGeneration, PendingIntent clientMediaIntent, boolean clearing)
            throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setPlaybackState(int generationId, int state, long stateChangeTimeMs, long currentPosMs, float speed)
            throws RemoteException;

    void setTransportControlInfo(int generationId, int transportControlFlags, int posCapabilities)
            throws RemoteException;

    void setMetadata(int generationId, Bundle metadata) throws RemoteException;

    void setArtwork(int generationId, Bitmap artwork) throws RemoteException;

    void setAllMetadata(int generationId, Bundle metadata, Bitmap artwork) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this has no asInterface, descriptor or onTransact, so binder
     * calls to it never reach the methods above.
     */
    abstract class Stub extends Binder implements IRemoteControlDisplay {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
