package com.renralia.watch;

/**
 * A phone-side handler of messages from the watch, registered on its path (or path prefix) with
 * {@link MessageRouter#register(String, MessageListener)}.
 */
public interface MessageListener {

    /**
     * Called on the main thread for each message whose path the listener is registered on.
     */
    void onMessageReceived(MessageRouter.MessageEvent event);
}
