package com.renralia.android.threading;

import android.os.RemoteException;

/**
 * A task that may fail with a RemoteException.
 */
public interface RemoteCallback {

    /**
     * Runs the task.
     *
     * @throws RemoteException if the remote call fails
     */
    public void call() throws RemoteException;

}
