package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for Discord (not Discord itself): a small working Discord on 127.0.0.1 that JDA talks to
 * for real. It keeps one guild in memory (its owner is the admin user, beside a plain member), its
 * roles, two text channels and their messages, the registered slash commands, members' roles and
 * invites. The REST API is served under apiUrl() with the JDK's HttpServer, the gateway under
 * gatewayUrl() with Java-WebSocket (zlib-stream compressed, as JDA asks by default). Everything the
 * bot does here is printed.
 */
@SuppressWarnings("unchecked")
public class DiscordServer {
    public static final String TOKEN = "stand-in-bot-token";
    private static final long DISCORD_EPOCH = 1420070400000L;
    private static final int INTERACTION = 2;
    private static final int PINNED_NOTICE = 6;

    private long lastTimestamp;
    private final Consumer<String> out;
    public final long guildId = snowflake();
    public final long botId = snowflake();
    public final long ownerId = snowflake();
    public final long memberId = snowflake();
    public final long botRoleId = snowflake();
    public final long gamerRoleId = snowflake();
    public final long adminChannelId = snowflake();
    public final long otherChannelId = snowflake();

    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    /** Guild members by user id, with the ids of their roles. */
    private final Map<Long, List<Long>> members = new LinkedHashMap<>();
    private final List<JSONObject> roles = new ArrayList<>();
    private final Map<Long, String> channels = new LinkedHashMap<>();
    /** Each channel's messages, oldest first. */
    private final Map<Long, List<JSONObject>> messages = new LinkedHashMap<>();
    public JSONArray commands = new JSONArray();
    /** When set, registering slash commands is refused, as for a bot invited without the commands scope. */
    public volatile boolean commandsRefused;
    /** Slash commands used, by token: {id, name, user, channel, replies}. */
    private final Map<String, JSONObject> interactions = new LinkedHashMap<>();
    public final Map<String, JSONObject> invites = new LinkedHashMap<>();

    private final HttpServer http;
    private final Gateway gateway;
    private final List<WebSocket> sessions = Collections.synchronizedList(new ArrayList<>());

    public DiscordServer(Consumer<String> out) throws Exception {
        this.out = out;
        addUser(botId, "DiscordAdmin", true);
        addUser(ownerId, "ServerOwner", false);
        addUser(memberId, "PlainMember", false);
        roles.add(role(guildId, "@everyone", 0, 1024 | 2048 | 65536));
        roles.add(role(botRoleId, "Bot", 2, 8));
        roles.add(role(gamerRoleId, "Gamer", 1, 0));
        members.put(botId, new ArrayList<>(List.of(botRoleId)));
        members.put(ownerId, new ArrayList<>());
        members.put(memberId, new ArrayList<>());
        channels.put(adminChannelId, "admin");
        channels.put(otherChannelId, "general");
        channels.keySet().forEach(id -> messages.put(id, new ArrayList<>()));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/v10/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "DiscordStandIn-REST");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        gateway = new Gateway();
        gateway.start();
        gateway.started.await();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/";
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort() + "/";
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        gateway.stop(1000);
    }

    /** A new id made from the current time, later than every id before it. */
    private synchronized long snowflake() {
        // Unlike Discord ids, these keep the low 22 bits at zero and advance the timestamp by 1 ms
        // per id instead of using an increment, so ids made in quick succession run ahead of the
        // clock.
        lastTimestamp = Math.max(System.currentTimeMillis() - DISCORD_EPOCH, lastTimestamp + 1);
        return lastTimestamp << 22;
    }

    private static String time(long id) {
        return Instant.ofEpochMilli((id >> 22) + DISCORD_EPOCH).toString();
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JSONArray array(Iterable<?> values) {
        JSONArray array = new JSONArray();
        values.forEach(array::add);
        return array;
    }

    private void addUser(long id, String name, boolean bot) {
        users.put(id, json("id", String.valueOf(id), "username", name, "discriminator", "0", "global_name", name,
                "avatar", null, "bot", bot));
    }

    private JSONObject role(long id, String name, int position, long permissions) {
        return json("id", String.valueOf(id), "name", name, "position", position, "permissions", String.valueOf(permissions),
                "color", 0, "hoist", false, "managed", false, "mentionable", false);
    }

    private String name(long userId) {
        return (String) users.get(userId).get("username");
    }

    private JSONObject member(long userId) {
        List<String> roleIds = new ArrayList<>();
        members.get(userId).forEach(id -> roleIds.add(String.valueOf(id)));
        return json("user", users.get(userId), "roles", array(roleIds), "joined_at", time(guildId), "deaf", false,
                "mute", false, "flags", 0, "pending", false);
    }

    private JSONObject channel(long id) {
        return json("id", String.valueOf(id), "type", 0, "guild_id", String.valueOf(guildId), "name", channels.get(id),
                "position", new ArrayList<>(channels.keySet()).indexOf(id), "permission_overwrites", new JSONArray(), "nsfw", false);
    }

    private JSONObject guild() {
        List<JSONObject> memberList = new ArrayList<>();
        members.keySet().forEach(id -> memberList.add(member(id)));
        List<JSONObject> channelList = new ArrayList<>();
        channels.keySet().forEach(id -> channelList.add(channel(id)));
        return json("id", String.valueOf(guildId), "name", "Stand-in Guild", "owner_id", String.valueOf(ownerId),
                "afk_timeout", 300, "member_count", memberList.size(), "large", false, "unavailable", false,
                "preferred_locale", "en-US", "joined_at", time(guildId), "features", new JSONArray(),
                "roles", array(roles), "channels", array(channelList), "members", array(memberList),
                "threads", new JSONArray(), "guild_scheduled_events", new JSONArray(), "emojis", new JSONArray(),
                "stickers", new JSONArray(), "voice_states", new JSONArray(), "presences", new JSONArray());
    }

    // ---- Messages ----

    /** Embeds as Discord keeps them: of type rich unless given another. */
    private static JSONArray embeds(JSONArray embeds) {
        JSONArray kept = new JSONArray();
        if (embeds != null) {
            for (Object embed : embeds) {
                JSONObject copy = new JSONObject((JSONObject) embed);
                copy.putIfAbsent("type", "rich");
                kept.add(copy);
            }
        }
        return kept;
    }

    private JSONObject newMessage(long channelId, long authorId, String content, JSONArray embeds, int type) {
        long id = snowflake();
        JSONObject message = json("id", String.valueOf(id), "channel_id", String.valueOf(channelId),
                "guild_id", String.valueOf(guildId), "author", users.get(authorId), "content", content,
                "embeds", embeds(embeds), "type", type, "pinned", false, "tts", false,
                "mention_everyone", false, "mentions", new JSONArray(), "mention_roles", new JSONArray(),
                "attachments", new JSONArray(), "components", new JSONArray(), "timestamp", time(id),
                "edited_timestamp", null, "flags", 0);
        messages.get(channelId).add(message);
        JSONObject created = new JSONObject(message);
        created.put("member", member(authorId));
        dispatch("MESSAGE_CREATE", created);
        return message;
    }

    /** A member writes a message in a channel. */
    public synchronized void post(long channelId, long userId, String content) {
        out.accept("[discord] #" + channels.get(channelId) + " " + name(userId) + ": " + content);
        newMessage(channelId, userId, content, null, 0);
    }

    /** The messages of a channel as printed, oldest first; embeds as their title, text and fields. */
    public synchronized List<String> messages(long channelId) {
        List<String> texts = new ArrayList<>();
        messages.get(channelId).forEach(message -> texts.add(text(message)));
        return texts;
    }

    public synchronized List<JSONObject> rawMessages(long channelId) {
        return new ArrayList<>(messages.get(channelId));
    }

    private String text(JSONObject message) {
        StringBuilder text = new StringBuilder((String) message.get("content"));
        for (Object embed : (JSONArray) message.get("embeds")) {
            JSONObject e = (JSONObject) embed;
            text.append("[").append(e.get("title")).append(": ").append(e.get("description"));
            JSONArray fields = (JSONArray) e.get("fields");
            if (fields != null) {
                for (Object field : fields) {
                    text.append(" | ").append(((JSONObject) field).get("name")).append(": ").append(((JSONObject) field).get("value"));
                }
            }
            text.append("]");
        }
        return text.toString();
    }

    private JSONObject findMessage(long channelId, String messageId) {
        for (JSONObject message : messages.getOrDefault(channelId, List.of())) {
            if (message.get("id").equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    // ---- Slash commands ----

    /**
     * A user runs a slash command in the admin channel, typed as /name option:value ...
     * (a value runs to the next option). Returns the interaction's token, or null when refused.
     */
    public synchronized String slash(long userId, String line) {
        String[] words = line.trim().substring(1).split(" ");
        JSONObject command = null;
        for (Object registered : commands) {
            if (((JSONObject) registered).get("name").equals(words[0])) {
                command = (JSONObject) registered;
            }
        }
        if (command == null) {
            out.accept("[discord] no such slash command: " + words[0]);
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        String current = null;
        for (int i = 1; i < words.length; i++) {
            int colon = words[i].indexOf(':');
            if (colon > 0) {
                current = words[i].substring(0, colon);
                values.put(current, words[i].substring(colon + 1));
            } else if (current != null) {
                values.put(current, values.get(current) + " " + words[i]);
            }
        }
        JSONArray options = new JSONArray();
        JSONArray defined = (JSONArray) command.getOrDefault("options", new JSONArray());
        for (Map.Entry<String, String> value : values.entrySet()) {
            JSONObject definition = null;
            for (Object option : defined) {
                if (((JSONObject) option).get("name").equals(value.getKey())) {
                    definition = (JSONObject) option;
                }
            }
            if (definition == null) {
                out.accept("[discord] /" + words[0] + " has no option " + value.getKey());
                return null;
            }
            int type = ((Number) definition.get("type")).intValue();
            Object parsed = type == 4 ? (Object) Long.parseLong(value.getValue())
                    : type == 10 ? (Object) Double.parseDouble(value.getValue())
                    : type == 5 ? (Object) Boolean.parseBoolean(value.getValue()) : value.getValue();
            options.add(json("name", value.getKey(), "type", type, "value", parsed));
        }
        long id = snowflake();
        String token = UUID.randomUUID().toString();
        interactions.put(token, json("id", String.valueOf(id), "name", words[0], "user", userId, "replies", new JSONArray()));
        out.accept("[discord] " + name(userId) + " uses " + line.trim());
        JSONObject memberJson = member(userId);
        // Unlike Discord, which computes a member's permissions from roles and channel overwrites,
        // the owner always gets "8" here and everyone else "0", whatever roles they hold.
        memberJson.put("permissions", userId == ownerId ? "8" : "0");
        dispatch("INTERACTION_CREATE", json("id", String.valueOf(id), "application_id", String.valueOf(botId),
                "type", INTERACTION, "token", token, "version", 1, "guild_id", String.valueOf(guildId),
                "channel_id", String.valueOf(adminChannelId), "channel", channel(adminChannelId),
                "guild", json("id", String.valueOf(guildId), "locale", "en-US", "features", new JSONArray()),
                "member", memberJson, "locale", "en-US", "guild_locale", "en-US", "context", 0,
                "app_permissions", "8", "entitlements", new JSONArray(),
                "authorizing_integration_owners", json("0", String.valueOf(guildId)),
                "data", json("id", command.get("id"), "name", words[0], "type", 1, "options", options)));
        return token;
    }

    /** The bot's replies to the slash command with this token, so far. */
    public synchronized List<String> replies(String token) {
        return new ArrayList<>((JSONArray) interactions.get(token).get("replies"));
    }

    // ---- Invites and members ----

    private JSONObject newInvite(long channelId, long inviterId, long maxUses, long maxAge) {
        String code = UUID.randomUUID().toString().substring(0, 8);
        JSONObject invite = json("code", code, "uses", 0L, "max_uses", maxUses, "max_age", maxAge, "temporary", false,
                "created_at", time(snowflake()), "inviter", users.get(inviterId),
                "channel", json("id", String.valueOf(channelId), "name", channels.get(channelId), "type", 0),
                "guild", json("id", String.valueOf(guildId), "name", "Stand-in Guild", "features", new JSONArray()));
        invites.put(code, invite);
        out.accept("[discord] invite " + code + " made for #" + channels.get(channelId) + " by " + name(inviterId)
                + " (max uses " + maxUses + ", max age " + maxAge + " s)");
        JSONObject event = new JSONObject(invite);
        event.put("guild_id", String.valueOf(guildId));
        event.put("channel_id", String.valueOf(channelId));
        dispatch("INVITE_CREATE", event);
        return invite;
    }

    /** The owner makes an invite in Discord, outside the bot; returns its code. */
    public synchronized String createInvite(long channelId) {
        return (String) newInvite(channelId, ownerId, 0, 0).get("code");
    }

    /** An invite is deleted in Discord; returns it, or null when there is none. */
    public synchronized JSONObject deleteInvite(String code) {
        JSONObject invite = invites.remove(code);
        if (invite != null) {
            out.accept("[discord] invite " + code + " deleted");
            dispatch("INVITE_DELETE", json("code", code, "guild_id", String.valueOf(guildId),
                    "channel_id", ((JSONObject) invite.get("channel")).get("id")));
        }
        return invite;
    }

    /** A new user joins the guild through an invite; returns the new member's id, or 0 when refused. */
    public synchronized long join(String code) {
        JSONObject invite = invites.get(code);
        if (invite == null) {
            out.accept("[discord] no such invite: " + code);
            return 0;
        }
        long uses = (Long) invite.get("uses") + 1;
        invite.put("uses", uses);
        long userId = snowflake();
        // New members are named NewMember followed by a count derived from the member map's size:
        // the first joiner, with three members present, becomes NewMember1.
        addUser(userId, "NewMember" + (members.size() - 2), false);
        members.put(userId, new ArrayList<>());
        out.accept("[discord] " + name(userId) + " joined the guild through invite " + code);
        JSONObject member = member(userId);
        member.put("guild_id", String.valueOf(guildId));
        dispatch("GUILD_MEMBER_ADD", member);
        if (((Number) invite.get("max_uses")).longValue() > 0 && uses >= ((Number) invite.get("max_uses")).longValue()) {
            deleteInvite(code);
        }
        return userId;
    }

    public synchronized List<String> roleNames(long userId) {
        List<String> names = new ArrayList<>();
        for (JSONObject role : roles) {
            if (members.get(userId).contains(Long.parseLong((String) role.get("id")))) {
                names.add((String) role.get("name"));
            }
        }
        return names;
    }

    // ---- REST ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v10/".length());
        String query = exchange.getRequestURI().getQuery();
        Object body = null;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JSONValue.parse(reader);
        }
        Object[] answer;
        if (!("Bot " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer = new Object[] {401, json("message", "401: Unauthorized", "code", 0)};
        } else {
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), path, query, (JSONObject) (body instanceof JSONObject ? body : null),
                        body instanceof JSONArray ? (JSONArray) body : null);
            }
        }
        int status = (Integer) answer[0];
        byte[] bytes = answer[1] == null ? new byte[0] : JSONValue.toJSONString(answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private static Matcher match(String path, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    private static Object[] answer(int status, Object body) {
        return new Object[] {status, body};
    }

    private static Object[] error(int code, String message) {
        return answer(404, json("code", code, "message", message));
    }

    private Object[] route(String method, String path, String query, JSONObject body, JSONArray list) {
        Matcher m;
        String route = method + " " + path;
        if (route.equals("GET users/@me")) {
            return answer(200, users.get(botId));
        } else if ((m = match(route, "PUT applications/(\\d+)/commands")) != null) {
            // commandsRefused makes registration fail with 403, as Discord does for a bot without
            // the commands scope.
            return commandsRefused ? answer(403, json("code", 50001, "message", "Missing Access")) : answer(200, registerCommands(list));
        } else if ((m = match(route, "GET guilds/(\\d+)/invites")) != null) {
            return answer(200, array(invites.values()));
        } else if ((m = match(route, "POST channels/(\\d+)/invites")) != null) {
            long channelId = Long.parseLong(m.group(1));
            if (!channels.containsKey(channelId)) {
                return error(10003, "Unknown Channel");
            }
            return answer(200, newInvite(channelId, botId, ((Number) body.getOrDefault("max_uses", 0L)).longValue(),
                    ((Number) body.getOrDefault("max_age", 86400L)).longValue()));
        } else if ((m = match(route, "DELETE invites/(\\w+)")) != null) {
            JSONObject invite = deleteInvite(m.group(1));
            return invite == null ? error(10006, "Unknown Invite") : answer(200, invite);
        } else if ((m = match(route, "PUT guilds/(\\d+)/members/(\\d+)/roles/(\\d+)")) != null) {
            List<Long> memberRoles = members.get(Long.parseLong(m.group(2)));
            if (memberRoles == null) {
                return error(10007, "Unknown Member");
            }
            memberRoles.add(Long.parseLong(m.group(3)));
            out.accept("[discord] " + name(Long.parseLong(m.group(2))) + " now has the roles " + roleNames(Long.parseLong(m.group(2))));
            return answer(204, null);
        } else if ((m = match(route, "POST interactions/(\\d+)/([^/]+)/callback")) != null) {
            return interactions.containsKey(m.group(2)) ? answer(204, null) : error(10062, "Unknown interaction");
        } else if ((m = match(route, "POST webhooks/(\\d+)/([^/]+)")) != null) {
            return followUp(m.group(2), body);
        } else if ((m = match(route, "(GET|POST|PATCH|DELETE|PUT) channels/(\\d+)/(messages|pins)(/(\\d+))?")) != null) {
            // Pinning is matched but unpinning is not: DELETE on a pin falls to the
            // unknown-request 404, while Discord removes the pin.
            return channelRoute(m.group(1), Long.parseLong(m.group(2)), m.group(3), m.group(5), query, body);
        }
        out.accept("[discord] unknown request: " + route);
        return answer(404, json("code", 0, "message", "404: Not Found"));
    }

    private JSONArray registerCommands(JSONArray list) {
        commands = new JSONArray();
        List<String> names = new ArrayList<>();
        for (Object item : list) {
            JSONObject command = (JSONObject) item;
            command.put("id", String.valueOf(snowflake()));
            command.put("application_id", String.valueOf(botId));
            command.put("version", String.valueOf(snowflake()));
            commands.add(command);
            Object permissions = command.get("default_member_permissions");
            names.add(command.get("name") + (permissions == null ? "" : "0".equals(permissions) ? " (disabled)" : " (" + permissions + ")"));
        }
        out.accept("[discord] " + commands.size() + " slash commands registered: " + String.join(", ", names));
        return commands;
    }

    private Object[] followUp(String token, JSONObject body) {
        JSONObject interaction = interactions.get(token);
        if (interaction == null) {
            return error(10015, "Unknown Webhook");
        }
        // Only the follow-up's content is recorded. Embeds are dropped, and unlike Discord, which
        // shows a non-ephemeral follow-up in the channel, the reply never enters the admin
        // channel's history.
        String content = (String) body.getOrDefault("content", "");
        ((JSONArray) interaction.get("replies")).add(content);
        out.accept("[discord] reply to " + name((Long) interaction.get("user")) + "'s /" + interaction.get("name") + ": " + content);
        long id = snowflake();
        return answer(200, json("id", String.valueOf(id), "channel_id", String.valueOf(adminChannelId),
                "author", users.get(botId), "content", content, "embeds", new JSONArray(), "type", 20, "pinned", false,
                "tts", false, "mention_everyone", false, "mentions", new JSONArray(), "mention_roles", new JSONArray(),
                "attachments", new JSONArray(), "components", new JSONArray(), "timestamp", time(id),
                "edited_timestamp", null, "flags", body.getOrDefault("flags", 0L), "webhook_id", String.valueOf(botId),
                "application_id", String.valueOf(botId)));
    }

    private Object[] channelRoute(String method, long channelId, String kind, String messageId, String query, JSONObject body) {
        if (!channels.containsKey(channelId)) {
            return error(10003, "Unknown Channel");
        }
        String where = "[discord] #" + channels.get(channelId) + " ";
        List<JSONObject> history = messages.get(channelId);
        JSONObject message = messageId == null ? null : findMessage(channelId, messageId);
        if (messageId != null && message == null) {
            return error(10008, "Unknown Message");
        }
        switch (method + " " + kind + (messageId == null ? "" : "/id")) {
            case "POST messages":
                JSONObject sent = newMessage(channelId, botId, (String) body.getOrDefault("content", ""), (JSONArray) body.get("embeds"), 0);
                out.accept(where + "DiscordAdmin: " + text(sent));
                return answer(200, sent);
            case "PATCH messages/id":
                if (body.containsKey("content")) {
                    message.put("content", body.get("content"));
                }
                if (body.containsKey("embeds")) {
                    message.put("embeds", embeds((JSONArray) body.get("embeds")));
                }
                message.put("edited_timestamp", Instant.now().toString());
                out.accept(where + "edited " + messageId + ": " + text(message));
                return answer(200, message);
            case "DELETE messages/id":
                history.remove(message);
                out.accept(where + "deleted " + messageId + ": " + text(message));
                return answer(204, null);
            case "GET messages":
                // Discord accepts a limit of 1 to 100 only; here any number is taken as given.
                int limit = query != null && query.matches(".*limit=\\d+.*") ? Integer.parseInt(query.replaceAll(".*limit=(\\d+).*", "$1")) : 50;
                List<JSONObject> newest = new ArrayList<>();
                for (int i = history.size() - 1; i >= 0 && newest.size() < limit; i--) {
                    newest.add(withReference(history.get(i)));
                }
                return answer(200, array(newest));
            case "GET pins":
                List<JSONObject> pinned = new ArrayList<>();
                for (int i = history.size() - 1; i >= 0; i--) {
                    if (Boolean.TRUE.equals(history.get(i).get("pinned"))) {
                        pinned.add(history.get(i));
                    }
                }
                return answer(200, array(pinned));
            case "PUT pins/id":
                message.put("pinned", true);
                out.accept(where + "pinned " + messageId);
                JSONObject notice = newMessage(channelId, botId, "", null, PINNED_NOTICE);
                notice.put("message_reference", json("type", 0, "message_id", messageId, "channel_id", String.valueOf(channelId),
                        "guild_id", String.valueOf(guildId)));
                return answer(204, null);
            default:
                out.accept("[discord] unknown request: " + method + " channels/" + channelId + "/" + kind);
                return answer(404, json("code", 0, "message", "404: Not Found"));
        }
    }

    /** A message as history returns it: with the message it references, if that still exists. */
    private JSONObject withReference(JSONObject message) {
        JSONObject reference = (JSONObject) message.get("message_reference");
        if (reference == null) {
            return message;
        }
        JSONObject copy = new JSONObject(message);
        copy.put("referenced_message", findMessage(Long.parseLong((String) reference.get("channel_id")), (String) reference.get("message_id")));
        return copy;
    }

    // ---- Gateway ----

    private void dispatch(String type, JSONObject data) {
        synchronized (sessions) {
            for (WebSocket session : sessions) {
                ((Session) session.getAttachment()).send(json("op", 0, "t", type, "d", data));
            }
        }
    }

    /** Drops every gateway connection, as a network failure would; JDA reconnects. */
    public void dropConnections() {
        out.accept("[discord] gateway connections dropped");
        synchronized (sessions) {
            for (WebSocket session : new ArrayList<>(sessions)) {
                session.close(4000, "Connection dropped");
            }
        }
    }

    /** One gateway connection: its compression stream and sequence number. */
    private static final class Session {
        private final WebSocket socket;
        private final Deflater deflater = new Deflater();
        private long sequence;

        Session(WebSocket socket) {
            this.socket = socket;
        }

        synchronized void send(JSONObject payload) {
            if (((Number) payload.get("op")).intValue() == 0) {
                payload.put("s", ++sequence);
            }
            deflater.setInput(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH)) > 0) {
                compressed.write(buffer, 0, length);
            }
            if (socket.isOpen()) {
                socket.send(ByteBuffer.wrap(compressed.toByteArray()));
            }
        }
    }

    private final class Gateway extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Gateway() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            socket.setAttachment(new Session(socket));
            ((Session) socket.getAttachment()).send(json("op", 10, "d", json("heartbeat_interval", 41250)));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JSONObject payload = (JSONObject) JSONValue.parse(text);
            Session session = socket.getAttachment();
            int op = ((Number) payload.get("op")).intValue();
            JSONObject data = payload.get("d") instanceof JSONObject ? (JSONObject) payload.get("d") : null;
            if (op == 1) {
                session.send(json("op", 11));
            } else if (op == 2) {
                if (!TOKEN.equals(data.get("token"))) {
                    socket.close(4004, "Authentication failed.");
                    return;
                }
                synchronized (DiscordServer.this) {
                    session.send(json("op", 0, "t", "READY", "d", json("v", 10, "user", users.get(botId),
                            "guilds", array(List.of(json("id", String.valueOf(guildId), "unavailable", true))),
                            "session_id", UUID.randomUUID().toString(), "resume_gateway_url", gatewayUrl(),
                            "private_channels", new JSONArray(), "application", json("id", String.valueOf(botId), "flags", 0))));
                    session.send(json("op", 0, "t", "GUILD_CREATE", "d", guild()));
                    sessions.add(socket);
                }
                out.accept("[discord] the bot logged in to the gateway");
            } else if (op == 6) {
                // Sessions are not kept across connections: the client must identify again
                session.send(json("op", 9, "d", false));
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            sessions.remove(socket);
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            if (socket == null) {
                e.printStackTrace();
            }
        }
    }
}
