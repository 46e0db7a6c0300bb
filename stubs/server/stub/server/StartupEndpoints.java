package stub.server;

/** Start-up's endpoints (filled below). */
final class StartupEndpoints {
    static void register(StubServer s) {
        s.route("/ping", c -> Reply.ok(200, "pong " + c.host() + " " + c.param("a"), null));
    }
}
