/*
 * Handles watch messages on the "/health/sync_step_to_wechat" path: it reads the payload as a
 * decimal step count and passes it to BindWechatSportActivity.syncSteps. Messages on other paths
 * are ignored.
 */
package com.renralia.companion.health;

import com.renralia.companion.account.BindWechatSportActivity;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;

public class StepSyncHandler implements MessageListener {

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent event) {
        if ("/health/sync_step_to_wechat".equals(event.getMessage().getPath())) {
            // The bytes are decoded with the default charset, so "8432" becomes 8432. A payload
            // that is not a plain integer makes Integer.parseInt throw NumberFormatException,
            // which is not caught here.
            int steps = Integer.parseInt(new String(event.getMessage().getData()));
            BindWechatSportActivity.syncSteps(event.getContext(), steps);
        }
    }
}
