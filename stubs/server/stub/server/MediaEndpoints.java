package stub.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the media endpoints: ffmpeg library provisioning (abiLoad-get and the library
 * files it announces) and the video labels (label-index on the provisioning host). The stand-in
 * holds no ffmpeg build and no signing key: each ABI's "library" is a small placeholder payload,
 * and the answer goes out unsigned, so the SDK's signature check refuses it.
 */
final class MediaEndpoints {
    private static final String HOST = "m.gameapi.example";
    /** ABI codes the SDK sends as "type". */
    private static final Map<String, String> ABIS = new LinkedHashMap<>();

    static {
        ABIS.put("1", "armeabi");
        ABIS.put("2", "armeabi-v7a");
        ABIS.put("3", "arm64-v8a");
        ABIS.put("4", "x86");
    }

    private MediaEndpoints() {
    }

    static void register(StubServer s) {
        s.route("/openapiv2/abiLoad-get.html", new StubServer.Handler() {
            @Override
            public Reply handle(Call c) throws Exception {
                String abi = ABIS.get(c.param("type"));
                if (abi == null) {
                    return Reply.ok(400, "unsupported type", null);
                }
                String md5 = md5(library(abi));
                JSONObject result = new JSONObject()
                        .put("isUpgrade", md5.equals(c.param("md5")) ? 0 : 1)
                        .put("md5", md5)
                        .put("url", "https://" + HOST + "/ffmpeg/" + abi + "/libffmpeg.so")
                        .put("time", String.valueOf(System.currentTimeMillis() / 1000))
                        // Unsigned: a valid sign needs the maker's private key.
                        .put("sign", "");
                return Reply.ok(200, "success", result);
            }
        });
        for (final String abi : ABIS.values()) {
            s.route(HOST, "/ffmpeg/" + abi + "/libffmpeg.so", new StubServer.Handler() {
                @Override
                public Reply handle(Call c) {
                    return Reply.bytes("application/octet-stream", library(abi));
                }
            });
        }
        s.route(HOST, "/openapiv2/label-index.html", new StubServer.Handler() {
            @Override
            public Reply handle(Call c) throws Exception {
                if (!"sdk_video_record".equals(c.param("key"))) {
                    return Reply.ok(200, "success", null);
                }
                int shareTime = Integer.parseInt(StubServer.get().setting("media.share_time", "5"));
                JSONObject result = new JSONObject()
                        .put("edit_tips", "拖动两端的滑块，选出要保留的片段")
                        .put("share_time", shareTime)
                        .put("share_tips", "视频至少 " + shareTime + " 秒才能发布到游戏盒");
                return Reply.ok(200, "success", result);
            }
        });
    }

    private static byte[] library(String abi) {
        return ("stand-in ffmpeg library placeholder for " + abi).getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
