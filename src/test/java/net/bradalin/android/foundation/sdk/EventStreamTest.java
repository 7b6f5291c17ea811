/*
 * Checks that an event stream opened against the app's event URL delivers a file-created event for
 * a mount it has registered. The handler callbacks fill synchronized lists that the test thread
 * polls. The order of steps matters: open the stream, wait for the open callback, register the
 * mount and path, and only then create a folder through the REST API. The test also checks that a
 * second open call produces no second open callback.
 */
package net.bradalin.android.foundation.sdk;

import static org.junit.Assert.assertEquals;

import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocketException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.TaskManager;

@RunWith(RobolectricTestRunner.class)
public class EventStreamTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void receivesTheChangesOfARegisteredMount() throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        StandInApp.signIn(app, standIn, "demo@bradalin.test", "demo");
        // The first mount of the signed-in account is used both for the registration and for the
        // folder creation, so the event's mountId has to equal it.
        String mountId = app.api().mounts().get().mounts.get(0).id;
        // Synchronized because the handler adds to these lists while the test thread reads them
        // through await.
        final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
        final List<String> opened = Collections.synchronizedList(new ArrayList<String>());

        EventStream stream = new EventStream(app.getEventStreamUrl(), new EventStream.EventHandler() {
            public void onOpened(EventStream stream) {
                opened.add("open");
            }

            public void onClosed(EventStream stream) {
            }

            public void onError(EventStream stream, WebSocketException err) {
            }

            public void onMessage(EventStream stream, JsonObject message) {
                // Messages with any other action, or with none (the default "" avoids a null), are
                // ignored, so only real events reach the list.
                if (message.getString("action", "").equals("event")) {
                    events.add(message.get("event").asObject());
                }
            }
        });
        // Opened twice in a row, the stream keeps one socket.
        TaskManager tasks = new TaskManager();
        stream.open(tasks, app);
        stream.open(tasks, app);
        StandInApp.await(() -> !opened.isEmpty());
        // The pause gives a second open callback time to arrive, so that the exact-list assertion
        // can catch it.
        Thread.sleep(300);
        assertEquals(List.of("open"), opened);
        EventStream.Registration registration = new EventStream.Registration();
        registration.mountId = mountId;
        registration.path = "/";
        stream.register(registration);
        // Gives the registration time to reach the server before the change; a folder created
        // earlier could produce no event for this stream.
        Thread.sleep(200);

        app.api().mounts().mount(mountId).files().createFolder("/", "fresh");

        StandInApp.await(() -> !events.isEmpty());
        JsonObject event = events.get(0);
        assertEquals("fileCreated", event.getString("type", ""));
        assertEquals(mountId, event.getString("mountId", ""));
        // The registered path "/" joined with the new folder name "fresh" gives "/fresh".
        assertEquals("/fresh", event.getString("path", ""));
        assertEquals("dir", event.get("file").asObject().getString("type", ""));
        stream.close();
    }
}
