/*
 * Holds the listener lists and the current state that concrete channels share, and notifies state
 * listeners whenever setState moves to a new value.
 */
package com.renralia.android.node;

import java.util.ArrayList;
import java.util.List;

public abstract class ChannelBase implements Channel
{

	protected List<StateListener> stateListeners = new ArrayList<StateListener>();
	protected List<DataListener> dataListeners = new ArrayList<DataListener>();
	protected int state = STATE_NONE;

	/**
	 * Setting the same state again is ignored, so each transition reaches listeners once;
	 * listeners run synchronously on the caller's thread.
	 */
	protected void setState(int state)
	{
		if (this.state != state)
		{
			int oldState = this.state;
			this.state = state;
			for (StateListener listener : stateListeners)
			{
				listener.onStateChanged(oldState, state, this);
			}
		}
	}

	@Override
	public void addStateListener(StateListener listener)
	{
		stateListeners.add(listener);
	}

	public void removeStateListener(StateListener listener)
	{
		stateListeners.remove(listener);
	}

	@Override
	public void addDataListener(DataListener listener)
	{
		dataListeners.add(listener);
	}

}
