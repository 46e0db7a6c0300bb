package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Stand-in for the SDK makers' servers, in this JVM: an HTTP and an HTTPS server on ephemeral
 * 127.0.0.1 ports, and a small proxy that the default ProxySelector sends every host to (CONNECT
 * is tunnelled to the HTTPS server, plain HTTP is passed to the HTTP server), so the SDK's URLs
 * stay as written. The certificate (target/stub-tls, made by build/android.sh) names every https
 * host of the code; the JVM trusts it through -Djavax.net.ssl.trustStore.
 * <p>
 * Routes match the URL path on any host ({@link #route(String, Handler)}) or one host and path.
 * Answers are computed by each area's Endpoints class from the request and the state kept here.
 */
public final class StubServer {
    public interface Handler {
        Reply handle(Call c) throws Exception;
    }

    private static StubServer instance;

    /** Accounts: uid -> user record in the keys the SDK's UserModel parses, plus "password". */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Login states (tokens) handed out by the sign-in stand-ins: state -> uid. */
    public final Map<String, String> states = new ConcurrentHashMap<>();
    /** Switches that tests and the start set, read by the endpoints (e.g. "maintain" -> "1"). */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Every call that reached the server, in order. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    /** Requests being answered, and the time (System.nanoTime) the server last saw traffic. */
    public final AtomicInteger inFlight = new AtomicInteger();
    public volatile long lastActivity = System.nanoTime();

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final AtomicInteger nextUid = new AtomicInteger(10001);
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket proxy;

    private StubServer() {
    }

    /** Starts the servers and the proxy once per JVM and registers every area's endpoints. */
    public static synchronized StubServer start() {
        if (instance == null) {
            final StubServer s = new StubServer();
            final Exception[] failed = new Exception[1];
            // Started from a daemon thread, so the servers' own threads are daemons too and never
            // keep the JVM alive.
            Thread starter = new Thread(() -> {
                try {
                    s.listen();
                } catch (Exception e) {
                    failed[0] = e;
                }
            }, "stub-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failed[0] != null) {
                throw new IllegalStateException("stand-in server did not start", failed[0]);
            }
            s.registerAll();
            instance = s;
        }
        return instance;
    }

    public static StubServer get() {
        return start();
    }

    private void registerAll() {
        StartupEndpoints.register(this);
        PayEndpoints.register(this);
        MediaEndpoints.register(this);
        UpgradeEndpoints.register(this);
        UiEndpoints.register(this);
        SupportEndpoints.register(this);
        AccountEndpoints.register(this);
        AntiEndpoints.register(this);
    }

    /** Forgets accounts, states, settings and recorded calls (routes stay). */
    public void reset() {
        users.clear();
        states.clear();
        settings.clear();
        calls.clear();
    }

    public StubServer route(String path, Handler handler) {
        routes.put(path, handler);
        return this;
    }

    /** A route for one host; the path "/*" takes every path of that host that has no route of its own. */
    public StubServer route(String host, String path, Handler handler) {
        routes.put(host + path, handler);
        return this;
    }

    public String setting(String key, String def) {
        String v = settings.get(key);
        return v == null ? def : v;
    }

    /** Calls recorded so far whose host and path ("host/path") end with the given text. */
    public List<Call> callsTo(String end) {
        List<Call> out = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls) {
                if ((c.host() + c.path()).endsWith(end)) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** Creates an account and returns its record (uid, username, nick, password ...). */
    public JSONObject addUser(String username, String password) {
        try {
            String uid = String.valueOf(nextUid.getAndIncrement());
            JSONObject u = new JSONObject().put("uid", uid).put("username", username).put("nick", username)
                    .put("password", password).put("access_token", "at-" + uid).put("bindedphone", "")
                    .put("phone_bound", 0).put("id_checked", true).put("id_checked_real", true)
                    .put("idcard_state", 1).put("idcard_editable", false);
            users.put(uid, u);
            return u;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject findUser(String username) {
        for (JSONObject u : users.values()) {
            if (username.equals(u.optString("username"))) {
                return u;
            }
        }
        return null;
    }

    /** Hands out a new login state for the user and returns it. */
    public String newState(String uid) {
        String state = "st-" + uid + "-" + Long.toHexString(System.nanoTime());
        states.put(state, uid);
        return state;
    }

    /** The user a login state belongs to, or null for an unknown state. */
    public JSONObject userOfState(String state) {
        String uid = state == null ? null : states.get(state);
        return uid == null ? null : users.get(uid);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    private void listen() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();

        https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        https.createContext("/", this::serve);
        https.setExecutor(pool);
        https.start();

        proxy = new ServerSocket(0, 50, lo);
        pool.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    lastActivity = System.nanoTime();
                    pool.execute(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        final List<Proxy> viaStub = Collections.singletonList(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(lo, proxy.getLocalPort())));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host == null || host.equals("localhost") || host.startsWith("127.")) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return viaStub;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /**
     * The server's TLS context, built from the JDK's own provider with Conscrypt (which Robolectric
     * installs first) taken out for that moment: a JDK TLS engine first made beside Conscrypt breaks
     * the JDK's TLS for the rest of the run.
     */
    private static SSLContext serverTls() throws Exception {
        String store = System.getProperty("stub.keystore", "target/stub-tls/server.p12");
        char[] pass = "changeit".toCharArray();
        List<Provider> removed = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().toLowerCase().contains("conscrypt")) {
                removed.add(providers[i]);
                positions.add(i + 1);
                Security.removeProvider(providers[i].getName());
            }
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            SSLEngine engine = ctx.createSSLEngine();
            engine.setUseClientMode(false);
            engine.beginHandshake();
            return ctx;
        } finally {
            for (int i = 0; i < removed.size(); i++) {
                Security.insertProviderAt(removed.get(i), positions.get(i));
            }
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        lastActivity = System.nanoTime();
        try {
            answer(ex);
        } finally {
            lastActivity = System.nanoTime();
            inFlight.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        Reply reply;
        Call call = null;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = ex.getRequestURI().getHost();
            }
            if (host != null && host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            call = new Call(ex.getRequestMethod(), host, uri.getPath(), uri.getRawQuery(),
                    ex.getRequestHeaders(), new String(raw, StandardCharsets.UTF_8));
            calls.add(call);
            Handler h = routes.get(host + uri.getPath());
            if (h == null) {
                h = routes.get(uri.getPath());
            }
            if (h == null) {
                h = routes.get(host + "/*");
            }
            if (h == null) {
                System.err.println("[stub] no route: " + call);
                reply = Reply.status(404);
            } else {
                reply = h.handle(call);
            }
        } catch (Throwable t) {
            System.err.println("[stub] handler failed: " + call);
            t.printStackTrace();
            reply = Reply.status(500);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(e.getKey(), e.getValue());
        }
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || reply.body.length == 0;
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    /** One proxy connection: CONNECT goes to the HTTPS server, anything else to the HTTP server. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, matched = 0;
            while (matched < 4 && (b = in.read()) != -1) {
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            String text = head.toString(StandardCharsets.ISO_8859_1);
            boolean connect = text.startsWith("CONNECT ");
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort() : httpPort())) {
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                    c.getOutputStream().flush();
                } else {
                    upstream.getOutputStream().write(head.toByteArray());
                }
                Thread back = new Thread(() -> pipe(upstream, c), "stub-proxy");
                back.setDaemon(true);
                back.start();
                pipe(c, upstream);
                back.join();
            }
        } catch (Exception ignored) {
            // the client or the server closed the connection
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // one side closed
        }
    }
}
