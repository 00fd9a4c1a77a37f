// Stand-in for the chat API server, which can't be had here: it serves every path of
// ChatAuthService.submitRequest from the users, groups and chat rooms of a data file
// (stubs/chat-api-data.json), checks passwords and sessions, and keeps what the app records.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatApiServer extends StubServer {
    public static final String DATA_FILE = "stubs/chat-api-data.json";
    public static final String PATH = "/api/chat/";

    private final JsonObject data;
    private final Map<String, JsonObject> usersByLogin = new HashMap<>();
    private final Map<String, JsonObject> usersByUuid = new HashMap<>();
    /** One-on-one channel of each pair of uuids, keyed by pairKey. */
    private final Map<String, String> pairChannels = new HashMap<>();
    /** Last read time of each user and channel, keyed by uuid + " " + channel. */
    private final Map<String, Long> lastReadTimes = new HashMap<>();
    /** Every body posted to log/error, oldest first. */
    public final List<JsonObject> errorReports = java.util.Collections.synchronizedList(new ArrayList<JsonObject>());

    public ChatApiServer() throws Exception {
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(DATA_FILE)), "UTF-8")).getAsJsonObject();
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            usersByLogin.put(user.get("login").getAsString(), user);
            usersByUuid.put(user.get("uuid").getAsString(), user);
        }
    }

    /** The base URL that App's authenticationApiBaseUrl and groupChatApiBaseUrl take. */
    public String baseUrl() {
        return "https://127.0.0.1:" + port() + PATH;
    }

    public synchronized JsonObject user(String login) {
        return usersByLogin.get(login);
    }

    public synchronized String pairChannel(String uuid, String otherUuid) {
        return pairChannels.get(pairKey(uuid, otherUuid));
    }

    public synchronized Long lastReadTime(String uuid, String channel) {
        return lastReadTimes.get(uuid + " " + channel);
    }

    public synchronized JsonObject group(String groupName) {
        for (JsonElement element : data.getAsJsonArray("groups")) {
            if (element.getAsJsonObject().get("groupName").getAsString().equals(groupName)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith(PATH)) {
            refuse(exchange, 404, "Unknown request: " + exchange.getRequestMethod() + " " + path);
            return;
        }
        path = path.substring(PATH.length());
        JsonObject request = new JsonParser().parse(body(exchange)).getAsJsonObject();
        if (path.equals("authorize")) {
            JsonObject user = usersByLogin.get(string(request, "login"));
            if (user == null || !user.get("password").getAsString().equals(string(request, "password"))) {
                refuse(exchange, 401, "Invalid login or password");
                return;
            }
            user.addProperty("usessionid", UUID.randomUUID().toString());
            respond(exchange, 200, signedIn(user).toString());
            return;
        }
        if (path.equals("log/error")) {
            errorReports.add(request);
            respond(exchange, 200, ok().toString());
            return;
        }
        JsonObject user = usersByLogin.get(string(request, "login"));
        if (user == null || !user.has("usessionid") || !user.get("usessionid").getAsString().equals(string(request, "usessionid"))) {
            refuse(exchange, 401, "Your session has expired. Please sign in again");
            return;
        }
        String uuid = user.get("uuid").getAsString();
        JsonObject reply = ok();
        switch (path) {
            case "revalidate":
                reply = signedIn(user);
                break;
            case "userinfo": {
                JsonArray users = new JsonArray();
                for (JsonElement asked : request.getAsJsonArray("uuids")) {
                    JsonObject other = usersByUuid.get(asked.getAsString());
                    if (other != null) {
                        users.add(publicInfo(other, uuid));
                    }
                }
                reply.add("client_info", users);
                break;
            }
            case "authorize/one_on_one": {
                String other = string(request, "to_uuid");
                if (!usersByUuid.containsKey(other)) {
                    refuse(exchange, 404, "No such user");
                    return;
                }
                pairChannels.putIfAbsent(pairKey(uuid, other), "chat-" + UUID.randomUUID());
                reply.addProperty("one_on_one_chat_channel", pairChannels.get(pairKey(uuid, other)));
                break;
            }
            case "chatroom/remove":
                pairChannels.values().remove(string(request, "chat_room"));
                reply.addProperty("chat_room", string(request, "chat_room"));
                break;
            case "channel/update/timestamps":
                lastReadTimes.put(uuid + " " + string(request, "channel"), request.get("last_read_time").getAsLong());
                break;
            case "chat_user/update/msg_counts":
                user.addProperty("msg_sent_count", request.get("msg_sent_count").getAsInt());
                break;
            case "record/user/consent":
                user.addProperty("user_consent", request.get("user_consent").getAsBoolean());
                break;
            case "groups": {
                JsonArray groups = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("groups")) {
                    JsonObject group = element.getAsJsonObject();
                    JsonObject entry = new JsonObject();
                    entry.addProperty("groupName", group.get("groupName").getAsString());
                    entry.addProperty("channel_name", group.get("channel_name").getAsString());
                    entry.addProperty("isMember", members(group).contains(uuid));
                    groups.add(entry);
                }
                reply.add("data", groups);
                break;
            }
            case "group/adduser":
            case "group/removeuser": {
                JsonObject group = group(string(request, "groupName"));
                if (group == null) {
                    refuse(exchange, 404, "No such group");
                    return;
                }
                JsonArray members = group.getAsJsonArray("members");
                members.remove(new com.google.gson.JsonPrimitive(uuid));
                if (path.equals("group/adduser")) {
                    members.add(uuid);
                }
                break;
            }
            case "group/participants": {
                JsonArray participants = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("groups")) {
                    JsonObject group = element.getAsJsonObject();
                    if (group.get("channel_name").getAsString().equals(string(request, "channelName"))) {
                        for (String member : members(group)) {
                            JsonObject entry = new JsonObject();
                            entry.addProperty("login", usersByUuid.get(member).get("login").getAsString());
                            entry.addProperty("uuid", member);
                            entry.addProperty("membership_type", usersByUuid.get(member).get("membership_type").getAsString());
                            participants.add(entry);
                        }
                    }
                }
                reply.add("data", participants);
                break;
            }
            default:
                refuse(exchange, 404, "Unknown request: " + path);
                return;
        }
        respond(exchange, 200, reply.toString());
    }

    /** The answer to a good sign-in or revalidation, with the membership expiry worked out for today. */
    private JsonObject signedIn(JsonObject user) {
        String uuid = user.get("uuid").getAsString();
        JsonObject reply = ok();
        JsonObject clientInfo = publicInfo(user, null);
        for (String key : new String[]{"usessionid", "auth_key", "personal_group", "msg_sent_count", "user_consent"}) {
            if (user.has(key)) {
                clientInfo.add(key, user.get(key));
            }
        }
        clientInfo.add("publish_key", data.get("publish_key"));
        clientInfo.add("subscribe_key", data.get("subscribe_key"));
        reply.add("client_info", clientInfo);
        LocalDate end = LocalDate.parse(user.get("membership_end").getAsString());
        long daysToExpire = ChronoUnit.DAYS.between(LocalDate.now(), end);
        reply.addProperty("days_to_expire", daysToExpire);
        reply.addProperty("warning", daysToExpire <= 30 ? 1 : 0);
        reply.addProperty("msg", daysToExpire <= 0 ? "Your membership ended on " + end + ". Please renew it to send messages."
                : "Your membership ends on " + end + ".");
        JsonArray oneOnOne = new JsonArray();
        for (Map.Entry<String, String> pair : pairChannels.entrySet()) {
            String[] uuids = pair.getKey().split(" ");
            if (uuids[0].equals(uuid) || uuids[1].equals(uuid)) {
                oneOnOne.add(publicInfo(usersByUuid.get(uuids[0].equals(uuid) ? uuids[1] : uuids[0]), uuid));
            }
        }
        JsonObject channelsJoined = new JsonObject();
        channelsJoined.add("one_on_one", oneOnOne);
        reply.add("channels_joined", channelsJoined);
        reply.add("chat_rooms", data.get("chat_rooms"));
        return reply;
    }

    /** What any user may see of another; with a viewer, the pair's channel and the viewer's read time on it. */
    private JsonObject publicInfo(JsonObject user, String viewerUuid) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"memberid", "login", "compname", "country_name", "country_code", "exports",
                "imports", "services", "uuid", "membership_type", "is_buyer", "is_supplier"}) {
            info.add(key, user.get(key));
        }
        for (String key : new String[]{"publish_key", "subscribe_key", "auth_key", "personal_group", "usessionid"}) {
            info.addProperty(key, "");
        }
        String channel = viewerUuid == null ? null : pairChannels.get(pairKey(viewerUuid, user.get("uuid").getAsString()));
        if (channel != null) {
            info.addProperty("one_on_one_chat_channel", channel);
            info.addProperty("has_one_on_one_chat_channel", 1);
            Long lastRead = lastReadTimes.get(viewerUuid + " " + channel);
            if (lastRead != null) {
                info.addProperty("last_read_time", lastRead);
            }
        }
        return info;
    }

    private static List<String> members(JsonObject group) {
        List<String> members = new ArrayList<>();
        for (JsonElement member : group.getAsJsonArray("members")) {
            members.add(member.getAsString());
        }
        return members;
    }

    private static String pairKey(String uuid, String otherUuid) {
        return uuid.compareTo(otherUuid) < 0 ? uuid + " " + otherUuid : otherUuid + " " + uuid;
    }

    private static String string(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : "";
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("success", true);
        return reply;
    }

    private static void refuse(HttpExchange exchange, int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", status);
        reply.addProperty("success", false);
        reply.addProperty("msg", message);
        respond(exchange, status, reply.toString());
    }
}
