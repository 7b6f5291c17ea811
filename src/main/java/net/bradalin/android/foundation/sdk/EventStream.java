/*
 * Keeps one WebSocket connection to an event URL and relays its lifecycle events and JSON text
 * messages to an EventHandler. open first closes any current socket, then adds an
 * EventStreamOpenTask to the TaskManager and executes it. The task fetches an access token and,
 * holding the stream's lock, creates and connects the socket only if it is still the pending task.
 * close clears pending and tears the socket down, so a task started earlier finds it has been
 * replaced and does nothing. The EventListener adapter forwards socket callbacks to the handler,
 * while send and register write JSON text to the current socket.
 */
package net.bradalin.android.foundation.sdk;

import android.util.Log;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.TaskManager;

public class EventStream {
    private static final String TAG = EventStream.class.getName();

    String url;
    WebSocketFactory factory;
    WebSocket ws;
    EventHandler handler;
    /**
     * Starts at a random int from SecureRandom, and each register takes the next value;
     * getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
     */
    AtomicInteger reqId;
    private EventListener listener;
    /** The open task whose socket is wanted; a task replaced by a later open, or closed, makes none. */
    private EventStreamOpenTask pending;

    public static interface EventHandler {
        public void onOpened(EventStream stream);
        public void onClosed(EventStream stream);
        public void onError(EventStream stream, WebSocketException err);
        public void onMessage(EventStream stream, JsonObject message);
    }

    private static class EventListener extends WebSocketAdapter {
        EventStream stream;

        public EventListener(EventStream stream) {
            this.stream = stream;
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            stream.handler.onOpened(stream);
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            stream.handler.onClosed(stream);
        }

        /**
         * The cast fails when the text parses to an array or a scalar. That failure, a parse error
         * or an exception thrown by the handler is logged and the message dropped, so none of them
         * propagates out of this callback.
         */
        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            try {
                JsonObject json = (JsonObject) Json.parse(text);
                stream.handler.onMessage(stream, json);
            } catch (Exception e) {
                Log.w(TAG, "Failed to process message: " + text, e);
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            Log.w(TAG, "Event stream error.", cause);
            stream.handler.onError(stream, cause);
        }
    }

    public EventStream(String url, EventHandler handler) {
        this.url = url;
        this.factory = new WebSocketFactory();
        this.handler = handler;
        this.reqId = new AtomicInteger((new SecureRandom()).nextInt());
    }

    private int nextRequestId() {
        return this.reqId.getAndIncrement();
    }

    public void send(JsonObject data) {
        ws.sendText(data.toString());
    }

    public static class Registration {
        public String mountId;
        public String path;
    }

    /**
     * Two registrations in a row carry request ids n and n+1, where n is the counter's current
     * value.
     */
    public void register(Registration reg) {
        JsonObject message = new JsonObject()
                .add("action", "register")
                .add("requestId", nextRequestId())
                .add("mountId", reg.mountId)
                .add("path", reg.path);
        ws.sendText(message.toString());
    }

    /**
     * True as soon as a socket object exists, which the task sets before the asynchronous connect
     * finishes, and false again after close.
     */
    public boolean isOpen() {
        return ws != null;
    }

    /**
     * open is synchronized with close and with the task's check of pending, so replacing the
     * pending task and creating a socket cannot interleave.
     */
    public synchronized void open(TaskManager tasks, ABradalinApp app) throws IOException {
        close();

        pending = tasks.add(new EventStreamOpenTask(this, tasks, app));
        pending.execute();
    }

    public synchronized void close() {
        pending = null;
        if (ws != null) {
            // The listener is removed before the close frame is sent, so closing on purpose
            // produces no onClosed call to the handler.
            ws.removeListener(listener);
            ws.sendClose();
            ws.disconnect();
            ws = null;
        }
    }

    private static class EventStreamOpenTask extends BradalinTask<Void, Boolean> {
        EventStream stream;
        WeakReference<ABradalinApp> appRef;

        public EventStreamOpenTask(EventStream stream, TaskManager tasks, ABradalinApp app) {
            super(tasks);
            this.stream = stream;
            this.appRef = new WeakReference<>(app);
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            ABradalinApp app = appRef.get();

            // The app is held weakly; once it has been collected the task gives up and reports
            // false.
            if (app == null) {
                return false;
            }

            // The token is read before the stream's lock is taken, as it may ask the server.
            String token = app.getAccessToken();
            synchronized (stream) {
                if (stream.pending != this) {
                    return false;
                }
                try {
                    // The access token is appended to the stream URL as the access_token query
                    // parameter.
                    stream.ws = stream.factory.createSocket(stream.url + "?access_token=" + token);
                    // Lets the connection end without the server's close frame being treated as an
                    // error.
                    stream.ws.setMissingCloseFrameAllowed(true);
                    stream.listener = new EventListener(stream);
                    stream.ws.addListener(stream.listener);
                    // connectAsynchronously returns at once; onConnected or onError arrives later
                    // on the library's thread, after the lock has been released.
                    stream.ws.connectAsynchronously();
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to open event stream client.", e);
                    return false;
                }
            }
        }

        /**
         * The task's result and errors are not acted on here; a connected socket reports its state
         * through the listener instead.
         */
        @Override
        protected void onSuccess(Boolean aBoolean) {

        }

        @Override
        protected void onError(Exception e) {

        }
    }
}
