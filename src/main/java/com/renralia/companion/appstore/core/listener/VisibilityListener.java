/*
 * Listener told when visibility turns on or off.
 */
package com.renralia.companion.appstore.core.listener;

import com.renralia.companion.appstore.core.messagemgr.MessageMarker;

public interface VisibilityListener  extends MessageMarker{
    public void onVisibilityChanged(boolean visible);
}
