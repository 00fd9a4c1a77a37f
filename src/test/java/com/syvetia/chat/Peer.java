package com.syvetia.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Another PubNub user, speaking the REST calls of the PubNub stand-in over HTTPS as a client would.
 */
public class Peer {
    private final String origin;
    private final String uuid;

    public Peer(String origin, String uuid) {
        this.origin = origin;
        this.uuid = uuid;
    }

    /** A first subscribe call, which makes this uuid present on the channel; answers its time token. */
    public String join(String channel) {
        // With tt=0 the subscribe returns no messages, only the current time token under "t"."t".
        return poll(channel, "0").getAsJsonObject("t").get("t").getAsString();
    }

    /** A subscribe call from the time token on, as the next long poll of a subscriber. */
    public JsonObject poll(String channel, String timetoken) {
        // Each call is one long poll. Its messages are under "m" and the next token under "t".
        return new JsonParser().parse(get("/v2/subscribe/sub-c-stub/" + encode(channel) + "/0?tt=" + timetoken
                + "&heartbeat=300&uuid=" + encode(uuid))).getAsJsonObject();
    }

    public void leave(String channel) {
        get("/v2/presence/sub-key/sub-c-stub/channel/" + encode(channel) + "/leave?uuid=" + encode(uuid));
    }

    /** Publishes the JSON message and answers the publish reply. */
    public String publish(String channel, String json) {
        return get("/publish/pub-c-stub/sub-c-stub/0/" + encode(channel) + "/0/" + encode(json) + "?uuid=" + encode(uuid));
    }

    public String get(String path) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + origin + path).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Rethrown unchecked, with the path, so test helpers need no throws clause.
            throw new IllegalStateException("PubNub call failed: " + path, e);
        }
    }

    private static String encode(String text) {
        // URLEncoder form-encodes a space as "+", which would stay a literal plus in a URL path.
        // It is replaced with %20.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
