/*
 * Drops a location listener from its owning LocationServiceImpl when the listener's process dies.
 * The binder is unlinked first, then its entry is removed from the owner's death-recipient map
 * while holding that map's lock.
 */
package com.renralia.android.location;

import android.os.IBinder;

import com.renralia.android.location.internal.LocationListener;

public class ListenerDeathRecipient implements IBinder.DeathRecipient {

    private final LocationServiceImpl owner;

    final LocationListener listener;

    public ListenerDeathRecipient(LocationServiceImpl owner, LocationListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void binderDied() {
        // Unlinking stops this recipient from being called again for a binder that is already
        // dead.
        listener.asBinder().unlinkToDeath(this, 0);

        synchronized (owner.getDeathRecipients()) {
            owner.getDeathRecipients().remove(listener.asBinder());
        }
    }
}
