package stub.android;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Stands in for the LogManager of Android's runtime, which creates the handler classes named in
 * the logging configuration through the thread's context class loader when the system class loader
 * does not hold them (on a device app classes are never on the system class path). The JDK's
 * LogManager only asks the system class loader; under Robolectric that gives the SDK's handlers
 * outside the sandbox, where android.util.Log has no native side. Set by the test JVM's
 * -Djava.util.logging.manager.
 */
public class AndroidLogManager extends LogManager {
    private static final String SDK_HANDLERS = "cn.m4399.operate.support.log.";

    public AndroidLogManager() {
    }

    /**
     * Handler lists ("handlers", "<logger>.handlers") name a bridge in place of each SDK handler.
     */
    @Override
    public String getProperty(String name) {
        String value = super.getProperty(name);
        if (value == null || !name.endsWith("handlers")) {
            return value;
        }
        StringBuilder out = new StringBuilder();
        for (String type : value.split("[,\\s]+")) {
            if (type.isEmpty()) {
                continue;
            }
            if (type.equals(SDK_HANDLERS + "LogcatHandler")) {
                type = Logcat.class.getName();
            } else if (type.equals(SDK_HANDLERS + "WebSocketHandler")) {
                type = WebSocket.class.getName();
            }
            out.append(out.length() == 0 ? "" : ",").append(type);
        }
        return out.toString();
    }

    /** Creates the named SDK handler through the context class loader and hands every call to it. */
    public abstract static class ContextLoaded extends Handler {
        private final Handler target;

        ContextLoaded(String type) throws Exception {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            target = (Handler) Class.forName(type, true, loader == null ? getClass().getClassLoader() : loader)
                    .getDeclaredConstructor().newInstance();
        }

        @Override
        public void publish(LogRecord record) {
            target.publish(record);
        }

        @Override
        public void flush() {
            target.flush();
        }

        @Override
        public void close() {
            target.close();
        }
    }

    public static class Logcat extends ContextLoaded {
        public Logcat() throws Exception {
            super(SDK_HANDLERS + "LogcatHandler");
        }
    }

    public static class WebSocket extends ContextLoaded {
        public WebSocket() throws Exception {
            super(SDK_HANDLERS + "WebSocketHandler");
        }
    }
}
