/*
 * Stand-in for the operator's CMS (https://cms.tvservice.example/api/ in NetworkBuilder), which
 * can't be had here. It serves only the calls that the app makes, from the data in
 * stubs/cms/cms.json (boxes and their states, activation codes, issued tokens, the channel and the
 * newest app), and the HLS files in stubs/cms/hls/, on a free loopback port.
 */
package cms;

import com.bririlia.onechannel.data.network.NetworkBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class CmsStub extends Dispatcher {
    private static final Path DIR = Paths.get("stubs", "cms");
    private static final Map<String, Integer> REFUSED = Map.of("paused", 401, "cancelled", 402, "ended", 403);
    private static CmsStub shared;

    public final MockWebServer server = new MockWebServer();
    /** The data of cms.json; what the app changes (new tokens) is kept here. */
    public final JsonObject data;
    /** Each body posted to active-code and to logs-chanel, in order. */
    public final List<JsonObject> activations = new CopyOnWriteArrayList<>();
    public final List<JsonObject> logs = new CopyOnWriteArrayList<>();

    private CmsStub() throws IOException {
        data = new Gson().fromJson(new String(Files.readAllBytes(DIR.resolve("cms.json")), StandardCharsets.UTF_8), JsonObject.class);
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /**
     * The one stand-in of this JVM. Starting it points the app at it: NetworkBuilder keeps the
     * first base URL that it is given.
     */
    public static synchronized CmsStub shared() throws IOException {
        if (shared == null) {
            shared = new CmsStub();
            NetworkBuilder.getClient(shared.server.url("/api/").toString());
        }
        return shared;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/hls/")) {
            return file(DIR.resolve(path.substring(1)));
        }
        String call = path.substring("/api/".length());
        JsonObject body = request.getBodySize() > 0 ? new Gson().fromJson(request.getBody().readUtf8(), JsonObject.class) : null;
        if (call.equals("active-code")) {
            activations.add(body);
            JsonElement box = data.getAsJsonObject("codes").get(body.get("code").getAsString());
            if (box == null) {
                return error(404, "This code is unknown");
            }
            MockResponse refused = refusal(box.getAsString());
            if (refused != null) {
                return refused;
            }
            String token = UUID.randomUUID().toString();
            data.getAsJsonObject("tokens").add(token, box);
            return answer("token", new JsonPrimitive(token));
        }
        String token = request.getHeader("token");
        if (token == null) {
            return error(401, "No token was sent");
        }
        JsonElement box = data.getAsJsonObject("tokens").get(token);
        if (box == null) {
            return error(404, "This token is unknown");
        }
        MockResponse refused = refusal(box.getAsString());
        if (refused != null) {
            return refused;
        }
        switch (call) {
            case "info":
                JsonObject info = new JsonObject();
                info.add("id", box);
                return answer("box", info);
            case "chanels":
                JsonObject channel = data.getAsJsonObject("channel").deepCopy();
                for (JsonElement stream : channel.getAsJsonArray("streams")) {
                    linkToThisServer(stream.getAsJsonObject());
                }
                return answer("chanels", channel);
            case "version/one":
                JsonElement app = data.get("app");
                return answer("app", app.isJsonNull() ? JsonNull.INSTANCE : linkToThisServer(app.getAsJsonObject().deepCopy()));
            case "logs-chanel":
                logs.add(body);
                return new MockResponse().setBody("\"ok\"");
            default:
                return error(404, "No such call");
        }
    }

    private MockResponse refusal(String box) {
        String state = data.getAsJsonObject("boxes").get(box).getAsString();
        Integer status = REFUSED.get(state);
        return status == null ? null : error(status, "This box is " + state);
    }

    private JsonObject linkToThisServer(JsonObject item) {
        item.addProperty("link", server.url(item.get("link").getAsString()).toString());
        return item;
    }

    private static MockResponse answer(String name, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(name, value);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return new MockResponse().setBody(body.toString());
    }

    private static MockResponse error(int status, String message) {
        JsonObject erros = new JsonObject();
        erros.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("erros", erros);
        return new MockResponse().setResponseCode(status).setBody(body.toString());
    }

    private static MockResponse file(Path file) {
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file)));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(404);
        }
    }
}
