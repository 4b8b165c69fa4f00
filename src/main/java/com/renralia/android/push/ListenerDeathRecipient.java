/*
 * Removes a push listener from its PushServiceStub's map when the listener's process dies, first
 * unlinking itself from the dead binder.
 */
package com.renralia.android.push;

import android.os.IBinder;

import com.renralia.android.push.aidl.PushListener;

public class ListenerDeathRecipient implements IBinder.DeathRecipient {
	private final PushServiceStub owner;
	final PushListener listener;
	public ListenerDeathRecipient(PushServiceStub owner, PushListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void binderDied() {
		listener.asBinder().unlinkToDeath(this, 0);
		synchronized (owner.getListeners()) {
			owner.getListeners().remove(listener.asBinder());
		}
	}
}
