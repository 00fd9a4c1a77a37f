// Stand-in for the PubNub network, which can't be had here: the REST paths that pubnub-gson 4.25.0
// calls for this app (subscribe long polls, presence, publish, history, channel groups, push
// registrations, message counts), with messages and presence kept in memory.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PubNubServer extends StubServer {
    private static final String PRESENCE = "-pnpres";
    /** How long a subscribe call waits for news before it answers with none. */
    static final long LONG_POLL_MILLIS = 10000;

    /** A stored message or presence event. */
    static class Entry {
        final long timetoken;
        final String channel;
        final JsonElement payload;
        final String publisher;

        Entry(long timetoken, String channel, JsonElement payload, String publisher) {
            this.timetoken = timetoken;
            this.channel = channel;
            this.payload = payload;
            this.publisher = publisher;
        }
    }

    private final List<Entry> log = new ArrayList<>();
    private final Map<String, Set<String>> channelGroups = new HashMap<>();
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    /** When each uuid was last heard of on each channel it is present on, and its presence timeout. */
    private final Map<String, Map<String, Long>> presentSince = new HashMap<>();
    private final Map<String, Integer> presenceTimeout = new HashMap<>();
    private long lastTimetoken;
    private ScheduledExecutorService sweeper;

    @Override
    public synchronized void start(int port) throws Exception {
        super.start(port);
        sweeper = Executors.newSingleThreadScheduledExecutor();
        sweeper.scheduleWithFixedDelay(this::sweepTimeouts, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void stop() {
        if (sweeper != null) {
            sweeper.shutdownNow();
        }
        super.stop();
        notifyAll();
    }

    /** How long a publish reply waits once the message is out, as on a slow network; tests set it. */
    public volatile long publishReplyDelayMillis;

    /** The origin that App's pubnubOrigin setting takes. */
    public String origin() {
        return "127.0.0.1:" + port();
    }

    /** A new 17-digit time token, later than every earlier one. */
    synchronized long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000L);
        return lastTimetoken;
    }

    public synchronized long publish(String channel, JsonElement message, String publisher) {
        long timetoken = nextTimetoken();
        log.add(new Entry(timetoken, channel, message, publisher));
        notifyAll();
        return timetoken;
    }

    public synchronized List<JsonElement> messages(String channel) {
        List<JsonElement> result = new ArrayList<>();
        for (Entry entry : log) {
            if (entry.channel.equals(channel)) {
                result.add(entry.payload);
            }
        }
        return result;
    }

    public synchronized Set<String> hereNow(String channel) {
        Set<String> uuids = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, Long>> present : presentSince.entrySet()) {
            if (present.getValue().containsKey(channel)) {
                uuids.add(present.getKey());
            }
        }
        return uuids;
    }

    public synchronized Set<String> pushChannels(String deviceToken) {
        return new LinkedHashSet<>(pushChannels.getOrDefault(deviceToken, new LinkedHashSet<String>()));
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        Map<String, String> query = query(exchange);
        // Any subscribe, publish or auth key is accepted here and none is checked, whereas PubNub
        // itself refuses keys it does not know.
        String uuid = query.getOrDefault("uuid", "");
        if (path[0].equals("v2") && path[1].equals("subscribe")) {
            subscribe(exchange, decode(path[2]), list(decode(path[3])), list(query.get("channel-group")), uuid, query);
        } else if (path[0].equals("publish")) {
            String message = path.length > 6 ? decode(path[6]) : body(exchange);
            long timetoken = publish(decode(path[4]), new JsonParser().parse(message), uuid);
            Thread.sleep(publishReplyDelayMillis);
            respond(exchange, 200, "[1,\"Sent\",\"" + timetoken + "\"]");
        } else if (path[0].equals("time")) {
            respond(exchange, 200, "[" + nextTimetoken() + "]");
        } else if (path[0].equals("v2") && path[1].equals("presence")) {
            presence(exchange, path, query, uuid);
        } else if (path[0].equals("v2") && path[1].equals("history")) {
            history(exchange, decode(path[5]), query);
        } else if (path[0].equals("v3") && path[1].equals("history") && path[4].equals("message-counts")) {
            messageCounts(exchange, list(decode(path[5])), query);
        } else if (path[0].equals("v3") && path[1].equals("history")) {
            fetchMessages(exchange, list(decode(path[5])), query);
        } else if (path[0].equals("v1") && path[1].equals("channel-registration")) {
            channelGroup(exchange, decode(path[5]), query);
        } else if (path[0].equals("v1") && path[1].equals("push")) {
            push(exchange, decode(path[5]), query);
        } else {
            respond(exchange, 404, "{\"status\":404,\"error\":true,\"message\":\"Not Found\",\"service\":\"Stub\"}");
        }
    }

    private void subscribe(HttpExchange exchange, String subscribeKey, List<String> channels, List<String> groups, String uuid,
                           Map<String, String> query) {
        long since = Long.parseLong(query.getOrDefault("tt", "0"));
        JsonArray messages = new JsonArray();
        long replyToken;
        synchronized (this) {
            presenceTimeout.put(uuid, Integer.parseInt(query.getOrDefault("heartbeat", "300")));
            Map<String, String> subscribed = subscribedChannels(channels, groups);
            markPresent(uuid, subscribed.keySet());
            // An idle subscribe is answered after ten seconds here, whereas PubNub holds such a
            // long poll for several minutes.
            long deadline = System.currentTimeMillis() + LONG_POLL_MILLIS;
            while (since != 0 && sweeper != null && !sweeper.isShutdown()) {
                subscribed = subscribedChannels(channels, groups);
                for (Entry entry : log) {
                    if (entry.timetoken > since && subscribed.containsKey(entry.channel)) {
                        messages.add(envelope(entry, subscribed.get(entry.channel), subscribeKey));
                    }
                }
                long wait = deadline - System.currentTimeMillis();
                if (messages.size() > 0 || wait <= 0) {
                    break;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
            markPresent(uuid, subscribedChannels(channels, groups).keySet());
            replyToken = since == 0 ? nextTimetoken() : Math.max(since, lastTimetoken);
        }
        JsonObject reply = new JsonObject();
        JsonObject timetoken = new JsonObject();
        timetoken.addProperty("t", String.valueOf(replyToken));
        timetoken.addProperty("r", 1);
        reply.add("t", timetoken);
        reply.add("m", messages);
        respond(exchange, 200, reply.toString());
    }

    /** Each channel reached by the subscription, directly or through a group, with what matched it. */
    private Map<String, String> subscribedChannels(List<String> channels, List<String> groups) {
        Map<String, String> result = new HashMap<>();
        for (String channel : channels) {
            result.put(channel, channel);
        }
        for (String group : groups) {
            for (String channel : channelGroups.getOrDefault(group, new LinkedHashSet<String>())) {
                result.putIfAbsent(channel, group);
            }
        }
        return result;
    }

    private JsonObject envelope(Entry entry, String subscriptionMatch, String subscribeKey) {
        JsonObject message = new JsonObject();
        message.addProperty("a", "1");
        message.addProperty("b", subscriptionMatch);
        message.addProperty("c", entry.channel);
        message.add("d", entry.payload);
        message.addProperty("f", 0);
        message.addProperty("i", entry.publisher);
        message.addProperty("k", subscribeKey);
        JsonObject published = new JsonObject();
        published.addProperty("t", String.valueOf(entry.timetoken));
        published.addProperty("r", 1);
        message.add("p", published);
        return message;
    }

    /** Records the uuid as present on the channels (presence channels aside), announcing each join. */
    private void markPresent(String uuid, Set<String> channels) {
        Map<String, Long> present = presentSince.computeIfAbsent(uuid, k -> new HashMap<>());
        for (String channel : channels) {
            if (!channel.endsWith(PRESENCE) && present.put(channel, System.currentTimeMillis()) == null) {
                announce("join", uuid, channel);
            }
        }
    }

    private void markAbsent(String uuid, String channel, String action) {
        Map<String, Long> present = presentSince.get(uuid);
        if (present != null && present.remove(channel) != null) {
            announce(action, uuid, channel);
        }
    }

    private void announce(String action, String uuid, String channel) {
        JsonObject event = new JsonObject();
        event.addProperty("action", action);
        event.addProperty("uuid", uuid);
        event.addProperty("timestamp", System.currentTimeMillis() / 1000);
        event.addProperty("occupancy", hereNow(channel).size());
        publish(channel + PRESENCE, event, uuid);
    }

    private synchronized void sweepTimeouts() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Map<String, Long>> present : new HashMap<>(presentSince).entrySet()) {
            long limit = presenceTimeout.getOrDefault(present.getKey(), 300) * 1000L;
            for (Map.Entry<String, Long> channel : new HashMap<>(present.getValue()).entrySet()) {
                if (now - channel.getValue() > limit) {
                    markAbsent(present.getKey(), channel.getKey(), "timeout");
                }
            }
        }
    }

    private synchronized void presence(HttpExchange exchange, String[] path, Map<String, String> query, String uuid) {
        List<String> channels = list(decode(path[5]));
        String action = path.length > 6 ? path[6] : "here_now";
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.addProperty("message", "OK");
        reply.addProperty("service", "Presence");
        Set<String> reached = subscribedChannels(channels, list(query.get("channel-group"))).keySet();
        if (action.equals("leave")) {
            for (String channel : reached) {
                markAbsent(uuid, channel, "leave");
            }
            reply.addProperty("action", "leave");
        } else if (action.equals("heartbeat")) {
            presenceTimeout.put(uuid, Integer.parseInt(query.getOrDefault("heartbeat", "300")));
            markPresent(uuid, reached);
        } else {
            // Only the first named channel is counted, in the single-channel form; PubNub answers
            // a here_now for several channels or for channel groups with an entry per channel.
            Set<String> uuids = hereNow(channels.get(0));
            reply.add("uuids", stringArray(uuids));
            reply.addProperty("occupancy", uuids.size());
        }
        respond(exchange, 200, reply.toString());
    }

    /** Messages of the channel older than start and not older than end; the newest count, oldest first. */
    private List<Entry> range(String channel, Map<String, String> query, String countKey, int defaultCount) {
        long start = Long.parseLong(query.getOrDefault("start", String.valueOf(Long.MAX_VALUE)));
        long end = Long.parseLong(query.getOrDefault("end", "0"));
        // The count is not capped here, while PubNub returns at most 100 messages per history
        // call.
        int count = Integer.parseInt(query.getOrDefault(countKey, String.valueOf(defaultCount)));
        List<Entry> result = new ArrayList<>();
        for (Entry entry : log) {
            if (entry.channel.equals(channel) && entry.timetoken < start && entry.timetoken >= end) {
                result.add(entry);
            }
        }
        boolean reverse = Boolean.parseBoolean(query.getOrDefault("reverse", "false"));
        return reverse ? result.subList(0, Math.min(count, result.size()))
                : result.subList(Math.max(0, result.size() - count), result.size());
    }

    private synchronized void history(HttpExchange exchange, String channel, Map<String, String> query) {
        List<Entry> entries = range(channel, query, "count", 100);
        JsonArray items = new JsonArray();
        for (Entry entry : entries) {
            JsonObject item = new JsonObject();
            item.add("message", entry.payload);
            item.addProperty("timetoken", entry.timetoken);
            items.add(item);
        }
        JsonArray reply = new JsonArray();
        reply.add(items);
        reply.add(entries.isEmpty() ? 0 : entries.get(0).timetoken);
        reply.add(entries.isEmpty() ? 0 : entries.get(entries.size() - 1).timetoken);
        respond(exchange, 200, reply.toString());
    }

    private synchronized void fetchMessages(HttpExchange exchange, List<String> channels, Map<String, String> query) {
        JsonObject byChannel = new JsonObject();
        for (String channel : channels) {
            JsonArray items = new JsonArray();
            for (Entry entry : range(channel, query, "max", 25)) {
                JsonObject item = new JsonObject();
                item.add("message", entry.payload);
                item.addProperty("timetoken", String.valueOf(entry.timetoken));
                items.add(item);
            }
            if (items.size() > 0) {
                byChannel.add(channel, items);
            }
        }
        respond(exchange, 200, status(byChannel).toString());
    }

    private synchronized void messageCounts(HttpExchange exchange, List<String> channels, Map<String, String> query) {
        List<String> tokens = query.containsKey("channelsTimetoken") ? list(query.get("channelsTimetoken"))
                : new ArrayList<>(java.util.Collections.nCopies(channels.size(), query.get("timetoken")));
        JsonObject counts = new JsonObject();
        for (int i = 0; i < channels.size(); i++) {
            long since = Long.parseLong(tokens.get(i));
            long count = 0;
            for (Entry entry : log) {
                if (entry.channel.equals(channels.get(i)) && entry.timetoken > since) {
                    count++;
                }
            }
            counts.addProperty(channels.get(i), count);
        }
        JsonObject reply = status(counts);
        reply.add("more", new JsonObject());
        respond(exchange, 200, reply.toString());
    }

    private synchronized void channelGroup(HttpExchange exchange, String group, Map<String, String> query) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.addProperty("message", "OK");
        reply.addProperty("service", "channel-registry");
        reply.addProperty("error", false);
        Set<String> channels = channelGroups.computeIfAbsent(group, k -> new LinkedHashSet<>());
        // Only an add changes the group here; a request with remove gets the listing back and
        // removes nothing, whereas PubNub drops those channels from the group.
        if (query.containsKey("add")) {
            channels.addAll(list(query.get("add")));
            notifyAll();
        } else {
            JsonObject payload = new JsonObject();
            payload.add("channels", stringArray(channels));
            payload.addProperty("group", group);
            reply.add("payload", payload);
        }
        respond(exchange, 200, reply.toString());
    }

    /**
     * The push type parameter is ignored, so each device token has one set whatever service it is
     * for; PubNub keeps registrations per push type.
     */
    private synchronized void push(HttpExchange exchange, String deviceToken, Map<String, String> query) {
        Set<String> channels = pushChannels.computeIfAbsent(deviceToken, k -> new LinkedHashSet<>());
        if (query.containsKey("add")) {
            channels.addAll(list(query.get("add")));
        } else if (query.containsKey("remove")) {
            channels.removeAll(list(query.get("remove")));
        } else {
            respond(exchange, 200, stringArray(channels).toString());
            return;
        }
        respond(exchange, 200, "[1,\"Modified Channels\"]");
    }

    private static JsonObject status(JsonObject channels) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.addProperty("error", false);
        reply.addProperty("error_message", "");
        reply.add("channels", channels);
        return reply;
    }

    private static JsonArray stringArray(Set<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static List<String> list(String commaSeparated) {
        List<String> result = new ArrayList<>();
        if (commaSeparated != null) {
            for (String value : commaSeparated.split(",")) {
                if (!value.isEmpty()) {
                    result.add(value);
                }
            }
        }
        return result;
    }
}
