package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the endpoints of the support layer: the crash report upload, the domain check api
 * that fail-over polls, and plain file downloads (HEAD and ranged GET).
 * <p>
 * A host is down while settings hold "down:&lt;host&gt;"; its check api then answers 503.
 */
public final class SupportEndpoints {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private SupportEndpoints() {
    }

    static void register(final StubServer s) {
        // Accepts a report that carries its stack trace (one key=value per line).
        s.route("/openapiv2/report-index.html", c -> "POST".equals(c.method()) && c.body().contains("error_msg=")
                ? Reply.html("ok") : Reply.status(400));

        s.route("/resource/openapiv2/check.html", c -> s.settings.containsKey("down:" + c.host())
                ? page(503, "service unavailable") : Reply.ok(200, "ok", null));

        // /support/files?name=<name>&size=<n>: n bytes made from the name; a Range gives 206 with the part.
        s.route("/support/files", c -> fileReply(c));
    }

    public static byte[] fileContent(String name, int size) {
        byte[] out = new byte[size];
        int seed = name.hashCode();
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (seed + i * 31 + (i >> 8));
        }
        return out;
    }

    /** An error page; a body keeps Volley's HurlStack from failing on the empty error stream. */
    private static Reply page(int status, String text) {
        return Reply.bytes(status, "text/html; charset=utf-8",
                ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply fileReply(Call c) {
        String name = c.param("name");
        if (name == null || c.param("size") == null) {
            return page(404, "no such file");
        }
        int size = Integer.parseInt(c.param("size"));
        byte[] all = fileContent(name, size);
        if ("HEAD".equals(c.method())) {
            return Reply.status(200).header("Content-Length", String.valueOf(size));
        }
        String range = c.header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            return Reply.bytes("application/octet-stream", all);
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? size - 1 : Math.min(Integer.parseInt(m.group(2)), size - 1);
        if (from > to) {
            return Reply.status(416);
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(all, from, part, 0, part.length);
        return Reply.bytes(206, "application/octet-stream", part)
                .header("Content-Range", "bytes " + from + "-" + to + "/" + size);
    }
}
