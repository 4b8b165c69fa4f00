package com.renralia.companion;

import static com.renralia.companion.host.AppHost.waitFor;

import android.app.Application;

import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.android.wearable.protocol.messages.ConnectRequest;
import com.renralia.android.wearable.protocol.messages.MessageRequest;
import com.renralia.android.wearable.protocol.messages.SyncRequest;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host: Robolectric creates CompanionApplication, the host
 * does the system's part (SystemHost), the watch stand-in pairs over the mock link, and what the
 * watch received from the phone is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WatchStandIn watch = AppHost.pairWatch(app);
        waitFor("the phone's sync request", () -> !watch.syncRequests.isEmpty());
        Thread.sleep(Long.getLong("start.seconds", 2) * 1000);

        System.out.println("== The watch received from " + app.getClass().getSimpleName());
        for (ConnectRequest request : watch.connectRequests) {
            System.out.println("node handshake: key=" + request.getKey() + " name=" + request.getName());
        }
        for (SyncRequest request : watch.syncRequests) {
            System.out.println("sync request: from seq " + request.getSeqId());
        }
        for (MessageRequest message : watch.messages) {
            System.out.println("message " + message.getPath() + ": " + new String(message.getData() == null ? new byte[0] : message.getData()));
        }
        for (DataItemProto item : watch.dataItems) {
            System.out.println("data item " + item.getPath() + " (" + item.assets.length + " assets)");
        }
        System.out.println("assets: " + watch.assets.keySet());
    }
}
