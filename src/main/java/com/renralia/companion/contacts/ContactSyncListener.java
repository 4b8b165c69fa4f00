/*
 * Reacts to messages from the watch: a message on the contact sync action path starts a contact
 * sync and then reports the SIM state, both using the event's context.
 */
package com.renralia.companion.contacts;

import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.apps.incall.SimStateReporter;

/**
 * 收到手表端的同步请求
 *
 */
public class ContactSyncListener implements MessageListener {

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent event) {
        // Messages on any other path are ignored.
        if ("/contact_feature/action_sync".equals(event.getMessage().getPath())) {
            // sync contacts
            ContactUpdateService.startSync(event.getContext());
            // send sim state
            SimStateReporter.reportSimState(event.getContext());
        }
    }
}
