/*
 * Integer ids passed to MessageBus.register and post; the listeners of one id share one interface,
 * so callbacks posted under that id must use it.
 */
package com.renralia.companion.appstore.core.messagemgr;

/**
 * Description: 消息ID, the events that listeners register for on the MessageBus
 */
public final class MessageID {
    /**
     * App store data changes, heard by AppEventListener.
     */
    public static final int OBSERVER_APP_STATE = 1;
    /**
     * Download list changes, heard by ItemListener.
     */
    public static final int OBSERVER_DOWNLOAD = 2;

    private MessageID() {
    }
}
