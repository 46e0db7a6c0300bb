/*
 * Sends formatted log records over a WebSocket connection. The constructor reads level, filter,
 * formatter, encoding, host, port and ws_id from this class's logging properties, builds the URL
 * and starts connecting. publish sends each record directly while the client is open; otherwise it
 * requests a throttled reconnect and buffers the text in a bounded queue. The buffer is drained by
 * publish if the client is open again, and by the client's onOpen callback.
 */
package cn.m4399.operate.support.log;

import androidx.annotation.Keep;

import org.java_websocket.client.WebSocketClient;

import org.java_websocket.enums.ReadyState;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@Keep
public class WebSocketHandler extends Handler {
    /**
     * Shared between publish and the client's callback thread; poll on the concurrent queue hands
     * each buffered message to only one of them.
     */
    private final Queue<String> logMsgQueue = new ConcurrentLinkedQueue<>();
    private final PropertyReader logProps;
    private final WebSocketLogClient logWsClient;

    private String host;
    private String wsId;
    private int port;
    /**
     * Time of the last reconnect attempt in milliseconds; its starting value of 0 lets the first
     * attempt through.
     */
    private long lastTryReconnectAt;

    {
        logProps = new PropertyReader(this.getClass().getName());
    }

    public WebSocketHandler() {
        configure();
        WebSocketLogClient wsClient = null;
        try {
            // With port 3000 and ws_id abc, the part after the host reads
            // :3000?ws_id=abc&type=log_ss.
            final String url = String.format(Locale.ROOT, "ws://%s:%d?ws_id=%s&type=log_ss", host, port, wsId);
            wsClient = new WebSocketLogClient(new URI(url));
            // connect starts the connection in the background, so records published before onOpen
            // are queued.
            wsClient.connect();
        } catch (URISyntaxException e) {
            reportError(null, e, ErrorManager.OPEN_FAILURE);
        }
        // Stays null when the URL is not a valid URI.
        this.logWsClient = wsClient;
    }

    /**
     * Configures this publisher from LogManager properties.
     */
    private void configure() {
        final Level level = logProps.getLevel("level", Level.ALL);
        setLevel(level);
        setFilter(logProps.getFilter("filter", null));
        setFormatter(logProps.getFormatter("formatter", new JsonLogFormatter()));
        try {
            setEncoding(logProps.getString("encoding", "utf-8"));
        } catch (Exception ignored) {
            try {
                setEncoding(null);
            } catch (Exception ignored2) {
            }
        }
        // Defaults apply when a property is missing, for example port 3000 and an empty ws_id.
        port = logProps.getInt("port", 3000);
        host = logProps.getString("host", "203.0.113.4");
        wsId = logProps.getString("ws_id", "");
        printf("WebSocketHandler props, level: %s, filter: %s, formatter: %s, host: %s, port: %d\n", getLevel().getName(), String.valueOf(getFilter()), getFormatter().toString(), host, port);
    }

    private void printf(String format, Object... args) {
        System.out.printf(format, args);
    }

    private synchronized void tryConnect() {
        // Reconnect at most once every 20 seconds.
        if (System.currentTimeMillis() - lastTryReconnectAt < 20_000L) {
            return;
        }

        // Reconnects only after the initial connect has moved the client out of NOT_YET_CONNECTED.
        // The time is stamped before the attempt, so a failing attempt still blocks retries: an
        // attempt at 5000 ms blocks further attempts until 25000 ms.
        if (logWsClient.getReadyState() != ReadyState.NOT_YET_CONNECTED) {
            lastTryReconnectAt = System.currentTimeMillis();
            try {
                logWsClient.reconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws SecurityException {
        if (logWsClient != null) {
            logWsClient.close();
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord record) {
        // We check isLoggable so that this handler can be disabled by design.
        if (!isLoggable(record)) {
            return;
        }

        String msg;
        try {
            msg = getFormatter().format(record);
        } catch (Exception ex) {
            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError(null, ex, ErrorManager.FORMAT_FAILURE);
            return;
        }

        try {
            // Null or empty text is dropped without touching the connection.
            if (msg != null && msg.length() > 0) {
                if (logWsClient.isOpen()) {
                    logWsClient.send(msg);
                } else {
                    tryConnect();
                    // Buffer messages until the connection is open again.
                    if (logMsgQueue.size() < 64) {
                        // Once 64 messages are waiting, newer messages are discarded and the older
                        // ones are kept.
                        logMsgQueue.offer(msg);
                    }
                    if (logWsClient.isOpen()) {
                        String queued;
                        while ((queued = logMsgQueue.poll()) != null) {
                            logWsClient.send(queued);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Send failures are reported as write failures; a message whose direct send failed is
            // not queued again.
            reportError(null, e, ErrorManager.WRITE_FAILURE);
        }
        flush();
    }

    private class WebSocketLogClient extends WebSocketClient {
        public WebSocketLogClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            printf("[Open] %s\n", getURI().toString());
            String queued;
            // Drains everything buffered while the connection was down, in the order it was
            // queued.
            while ((queued = logMsgQueue.poll()) != null) {
                send(queued);
            }
        }

        @Override
        public void onMessage(String message) {

        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            printf("[Close] Disconnected from server: %d, %s, %s(remote)\n", code, reason, remote);
        }

        @Override
        public void onError(Exception ex) {
            printf("[Error] Error occurred: %s\n", ex.getMessage());
            ex.printStackTrace();
        }
    }
}
