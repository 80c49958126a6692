// Stand-in for the app's REST backend (the API that QuavavexClient.Client declares): a small
// in-memory server on 127.0.0.1, seeded from stubs/server/seed.json, serving only the endpoints
// the app calls. Billing never charges anyone: purchases are refused unless a test calls
// setBillingPays(true).
package com.quavavex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

/**
 * The backend stand-in. Every request is handled on the server's single dispatcher thread and
 * all state is guarded by this object's lock.
 */
public class StubBackend {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /** How long a bought plan lasts. */
    private static final long PLAN_LENGTH = 30 * DAY;
    /** User fields kept by the server but never sent back. */
    private static final String[] HIDDEN_USER_FIELDS = {"password", "deviceToken", "facebookPosts"};

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final JsonObject seed;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> tutors = new LinkedHashMap<>();
    private final Map<String, JsonArray> schedules = new HashMap<>();
    private final Map<String, String> facebookUsers = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, Map<String, Boolean>> notifications = new HashMap<>();
    private final List<JsonObject> reservations = new ArrayList<>();
    private final Map<String, JsonObject> chats = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private JsonObject afterChat;
    private boolean billingPays;
    private int nextId = 1;

    /** A failed request: the status and the {"error": ...} body sent back. */
    private static class Failure extends RuntimeException {
        final int status;
        final JsonObject body;

        Failure(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Starts a server seeded from the file named by the system property quavavex.stub.seed, or
     * else from stubs/server/seed.json relative to the working directory (the project directory
     * under Maven).
     */
    public static StubBackend start() {
        return start(Paths.get(System.getProperty("quavavex.stub.seed", "stubs/server/seed.json")));
    }

    /** Starts a server on 127.0.0.1 and a free port, seeded from the given file. */
    public static StubBackend start(Path seedFile) {
        try {
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
            return new StubBackend(seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubBackend(JsonObject seedJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        seed = absolutize(seedJson).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "userId"), u);
        }
        long base = System.currentTimeMillis() / HOUR * HOUR;
        for (JsonElement e : seed.getAsJsonArray("tutors")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            JsonArray schedule = new JsonArray();
            for (JsonElement s : t.getAsJsonArray("schedule")) {
                JsonObject offsets = s.getAsJsonObject();
                JsonObject session = new JsonObject();
                session.add("startTime", date(base + (long) (offsets.get("startOffsetHours").getAsDouble() * HOUR)));
                session.add("endTime", date(base + (long) (offsets.get("endOffsetHours").getAsDouble() * HOUR)));
                session.addProperty("reservable", offsets.get("reservable").getAsBoolean());
                schedule.add(session);
            }
            t.remove("schedule");
            tutors.put(str(t, "userId"), t);
            schedules.put(str(t, "userId"), schedule);
        }
        afterChat = seed.getAsJsonObject("afterChat").deepCopy();
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes purchaseProduct charge successfully (true) or answer unpaid (false, the default). */
    public synchronized void setBillingPays(boolean pays) {
        billingPays = pays;
    }

    /** Sets what getSignupFlow answers from now on (a JSON object with "steps"). */
    public synchronized void setSignupFlow(String json) {
        seed.add("signupFlow", JsonParser.parseString(json));
    }

    /** Sets an account's creation time (epoch ms), as if it had been made then. */
    public synchronized void setCreationTs(String userId, long creationTs) {
        users.get(userId).addProperty("creationTs", creationTs);
    }

    /** Sets what getAfterChatActions answers from now on; the prompt texts stay as seeded. */
    public synchronized void setAfterChatActions(boolean showRatingPrompt, boolean showFacebookPrompt, boolean shareVideo) {
        afterChat.addProperty("showRatingPrompt", showRatingPrompt);
        afterChat.addProperty("showFacebookPrompt", showFacebookPrompt);
        afterChat.addProperty("shareVideo", shareVideo);
    }

    /**
     * Adds an ended chat of the user with the tutor, as if it had run from startTime to endTime
     * (epoch seconds). History lists chats newest added first, so add them oldest first.
     */
    public synchronized void addEndedChat(String userId, String tutorId, long startTime, long endTime) {
        JsonObject chat = new JsonObject();
        chat.addProperty("chatId", "chat-" + nextId++);
        chat.addProperty("tutorName", str(tutor(tutorId), "username"));
        chat.addProperty("tutorId", tutorId);
        chat.addProperty("userId", userId);
        chat.addProperty("startTime", startTime);
        chat.addProperty("endTime", endTime);
        chats.put(str(chat, "chatId"), chat);
    }

    /**
     * The requests received on a path (such as "/login" or "/favoriteTutor/tutor-ana"), oldest
     * first: each is the JSON body merged over the query parameters (query values are strings).
     */
    public synchronized List<JsonObject> received(String path) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject r : received.getOrDefault(path, Collections.<JsonObject>emptyList())) {
            copies.add(r.deepCopy());
        }
        return copies;
    }

    /** The last password reset code "e-mailed" to this address, or null. */
    public synchronized String lastResetCode(String email) {
        return resetCodes.get(email.toLowerCase());
    }

    /** Runs the server alone: args[0] may name the seed file. */
    public static void main(String[] args) {
        StubBackend backend = args.length > 0 ? start(Paths.get(args[0])) : start();
        System.out.println(backend.url());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject request = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        if (!body.trim().isEmpty()) {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    request.add(entry.getKey(), entry.getValue());
                }
            }
        }
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
        int status = 200;
        JsonElement answer;
        try {
            answer = route(exchange.getRequestMethod(), path, request);
        } catch (Failure f) {
            status = f.status;
            answer = f.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error("serverError");
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonElement route(String method, String path, JsonObject q) {
        if (method.equals("POST") && path.startsWith("/favoriteTutor/")) {
            return favoriteTutor(path.substring("/favoriteTutor/".length()), q);
        }
        switch (method + " " + path) {
            case "POST /users": return createAccount(q);
            case "GET /users": return publicUser(auth(q));
            case "POST /login": return login(q);
            case "POST /facebookLogin": return facebookLogin(q);
            case "POST /forgotPassword": return forgotPassword(q);
            case "POST /resetPassword": return resetPassword(q);
            case "GET /getSignupFlow": return seed.get("signupFlow");
            case "GET /getTopics": return getTopics(q);
            case "GET /pickTutors": return pickTutors(q);
            case "GET /getTutorSchedule": return getTutorSchedule(q);
            case "GET /getNotifyTutorOnline": return getNotifyTutorOnline(q);
            case "POST /toggleNotifyTutorOnline": return toggleNotifyTutorOnline(q);
            case "GET /getReservations": return getReservations(q);
            case "GET /getReservableTutors": return getReservableTutors(q);
            case "POST /reserveSession": return reserveSession(q);
            case "POST /cancelReservation": return cancelReservation(q);
            case "POST /createChatRequest": return createChatRequest(q);
            case "GET /getChatState": return getChatState(q);
            case "POST /endChat": return endChat(q);
            case "GET /getAfterChatActions": return getAfterChatActions(q);
            case "GET /getHistory": return getHistory(q);
            case "POST /submitTutorRating": return submitTutorRating(q);
            case "GET /getFacebookPost": return getFacebookPost(q);
            case "POST /confirmFacebookPost": return confirmFacebookPost(q);
            case "GET /getInviteIncentiveText": return getInviteIncentiveText(q);
            case "POST /publishSession": return publishSession(q);
            case "POST /registerDeviceToken": return registerDeviceToken(q);
            case "POST /reportInstall": return new JsonObject();
            case "GET /getLayerIdentityToken": return getLayerIdentityToken(q);
            case "GET /getFirebaseAuthToken": return object("authToken", "firebase-auth:" + str(auth(q), "userId"));
            case "GET /contacts": return contacts(q);
            case "GET /getProductList": return getProductList(q);
            case "POST /purchaseProduct": return purchaseProduct(q);
            default: throw fail(404, "notFound");
        }
    }

    // Accounts and sessions

    private JsonElement createAccount(JsonObject q) {
        String username = str(q, "username");
        String email = str(q, "email");
        for (JsonObject u : users.values()) {
            if (username != null && username.equalsIgnoreCase(str(u, "username"))) {
                throw fail(400, "usernameUnavailable");
            }
            if (email != null && email.equalsIgnoreCase(str(u, "email"))) {
                throw fail(400, "emailInUse");
            }
        }
        return publicUser(addUser(q.deepCopy()));
    }

    /** Gives a new account its id, session token, creation time and starting minutes. */
    private JsonObject addUser(JsonObject u) {
        String userId = "user-" + nextId++;
        u.addProperty("userId", userId);
        u.addProperty("sessionToken", UUID.randomUUID().toString());
        u.addProperty("creationTs", System.currentTimeMillis());
        u.addProperty("minutes", seed.get("newAccountMinutes").getAsInt());
        users.put(userId, u);
        return u;
    }

    /** The email field of the login form may hold the email address or the username. */
    private JsonElement login(JsonObject q) {
        JsonObject u = findUser(str(q, "email"));
        if (u == null || str(u, "password") == null || !str(u, "password").equals(str(q, "password"))) {
            throw fail(400, "invalidLogin");
        }
        return publicUser(u);
    }

    /** One account per Facebook token: the first use creates it, later uses return it. */
    private JsonElement facebookLogin(JsonObject q) {
        String token = str(q, "fbToken");
        if (token == null || token.isEmpty()) {
            throw fail(400, "invalidFacebookToken");
        }
        String userId = facebookUsers.get(token);
        if (userId == null) {
            JsonObject u = new JsonObject();
            u.addProperty("username", "facebook-user-" + nextId);
            u.addProperty("facebookId", "fb-" + nextId);
            u.addProperty("language", str(q, "language"));
            u.add("accountTypes", q.get("accountTypes"));
            u.addProperty("deviceId", str(q, "deviceId"));
            userId = str(addUser(u), "userId");
            facebookUsers.put(token, userId);
        }
        return publicUser(users.get(userId));
    }

    /** Writes the reset code to the log as the e-mail it would send. */
    private JsonElement forgotPassword(JsonObject q) {
        JsonObject u = findUser(str(q, "email"));
        if (u == null) {
            throw fail(400, "notFound");
        }
        String email = str(u, "email");
        if (email == null || email.isEmpty()) {
            throw fail(400, "noEmail");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(email.toLowerCase(), code);
        System.out.println("StubBackend e-mail to " + email + ": your password reset code is " + code
                + " - " + url() + "/resetPassword?email=" + email + "&code=" + code);
        return new JsonObject();
    }

    private JsonElement resetPassword(JsonObject q) {
        String email = str(q, "email");
        String code = str(q, "code");
        JsonObject u = findUser(email);
        if (u == null || code == null || !code.equals(resetCodes.get(email.toLowerCase()))) {
            throw fail(400, "invalidCode");
        }
        if (str(q, "password") == null || !str(q, "password").equals(str(q, "confirm"))) {
            throw fail(400, "passwordMismatch");
        }
        resetCodes.remove(email.toLowerCase());
        u.addProperty("password", str(q, "password"));
        u.addProperty("sessionToken", UUID.randomUUID().toString());
        return publicUser(u);
    }

    private JsonObject findUser(String emailOrUsername) {
        for (JsonObject u : users.values()) {
            if (emailOrUsername != null && (emailOrUsername.equalsIgnoreCase(str(u, "email"))
                    || emailOrUsername.equalsIgnoreCase(str(u, "username")))) {
                return u;
            }
        }
        return null;
    }

    /** The user named by userId, if sessionToken is that user's; otherwise a 401. */
    private JsonObject auth(JsonObject q) {
        JsonObject u = users.get(str(q, "userId"));
        if (u == null || !str(u, "sessionToken").equals(str(q, "sessionToken"))) {
            throw fail(401, "invalidSession");
        }
        return u;
    }

    private JsonObject publicUser(JsonObject u) {
        JsonObject copy = u.deepCopy();
        for (String field : HIDDEN_USER_FIELDS) {
            copy.remove(field);
        }
        return copy;
    }

    // Topics and tutors

    private JsonElement getTopics(JsonObject q) {
        auth(q);
        JsonArray topics = new JsonArray();
        collectTopics(seed.getAsJsonObject("topicTree"), topics);
        JsonObject answer = new JsonObject();
        answer.add("topics", topics);
        answer.add("tree", seed.get("topicTree"));
        return answer;
    }

    private void collectTopics(JsonObject node, JsonArray into) {
        for (JsonElement child : node.getAsJsonArray("children")) {
            collectTopics(child.getAsJsonObject(), into);
        }
        into.addAll(node.getAsJsonArray("topics"));
    }

    /** The tutors who are available now. */
    private JsonElement pickTutors(JsonObject q) {
        String userId = str(auth(q), "userId");
        JsonArray list = new JsonArray();
        for (JsonObject t : tutors.values()) {
            if ("available".equals(status(t))) {
                list.add(tutorView(t, userId));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("tutors", list);
        answer.addProperty("aboveFold", Math.min(seed.get("aboveFold").getAsInt(), list.size()));
        return answer;
    }

    private JsonElement getTutorSchedule(JsonObject q) {
        auth(q);
        JsonObject tutor = tutor(str(q, "tutor"));
        JsonObject answer = new JsonObject();
        answer.add("schedule", schedules.get(str(tutor, "userId")));
        return answer;
    }

    private JsonElement getNotifyTutorOnline(JsonObject q) {
        String userId = str(auth(q), "userId");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Boolean> e : notifications.getOrDefault(userId, Collections.<String, Boolean>emptyMap()).entrySet()) {
            JsonObject n = new JsonObject();
            n.addProperty("tutor", e.getKey());
            n.addProperty("enable", e.getValue());
            list.add(n);
        }
        JsonObject answer = new JsonObject();
        answer.add("tutorNotifications", list);
        return answer;
    }

    private JsonElement toggleNotifyTutorOnline(JsonObject q) {
        String userId = str(auth(q), "userId");
        String tutorId = str(tutor(str(q, "tutor")), "userId");
        notifications.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(tutorId, q.get("enable").getAsBoolean());
        return new JsonObject();
    }

    /** Sets the favorite flag from "active"; without it the flag is flipped. */
    private JsonElement favoriteTutor(String tutorId, JsonObject q) {
        String userId = str(auth(q), "userId");
        tutorId = str(tutor(tutorId), "userId");
        Set<String> favs = favorites.computeIfAbsent(userId, k -> new HashSet<>());
        boolean active = q.has("active") ? q.get("active").getAsBoolean() : !favs.contains(tutorId);
        if (active) {
            favs.add(tutorId);
        } else {
            favs.remove(tutorId);
        }
        return new JsonObject();
    }

    private JsonElement contacts(JsonObject q) {
        auth(q);
        JsonObject contacts = new JsonObject();
        for (JsonObject t : tutors.values()) {
            JsonObject c = new JsonObject();
            c.addProperty("userId", str(t, "userId"));
            c.addProperty("username", str(t, "username"));
            c.addProperty("avatarUrl", str(t, "avatarUrl"));
            contacts.add(str(t, "userId"), c);
        }
        return object("contacts", contacts);
    }

    /** A tutor by userId or username; an unknown one is a 400 notFound. */
    private JsonObject tutor(String idOrName) {
        for (JsonObject t : tutors.values()) {
            if (str(t, "userId").equals(idOrName) || str(t, "username").equals(idOrName)) {
                return t;
            }
        }
        throw fail(400, "notFound");
    }

    /** A tutor is chatting while a chat with them is open, else has the seeded status. */
    private String status(JsonObject tutor) {
        for (JsonObject c : chats.values()) {
            if (c.get("endTime").getAsLong() == 0 && str(c, "tutorId").equals(str(tutor, "userId"))) {
                return "chatting";
            }
        }
        return str(tutor, "status");
    }

    private JsonObject tutorView(JsonObject tutor, String userId) {
        JsonObject view = tutor.deepCopy();
        view.addProperty("status", status(tutor));
        view.addProperty("favorite", favorites.getOrDefault(userId, Collections.<String>emptySet()).contains(str(tutor, "userId")));
        return view;
    }

    // Reservations (startTime in epoch ms)

    private JsonElement getReservations(JsonObject q) {
        String userId = str(auth(q), "userId");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject r : reservations) {
            if (r.get("student").getAsString().equals(userId) && !r.get("cancelled").getAsBoolean()) {
                mine.add(r);
            }
        }
        mine.sort(Comparator.comparingLong(r -> r.get("startTime").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject r : mine) {
            JsonObject view = r.deepCopy();
            view.add("tutor", tutorView(tutors.get(str(r, "tutorId")), userId));
            list.add(view);
        }
        return object("reservations", list);
    }

    /** The tutors free to be reserved at startTime (seconds) for the given minutes. */
    private JsonElement getReservableTutors(JsonObject q) {
        String userId = str(auth(q), "userId");
        long start = millis(q.get("startTime").getAsLong());
        int minutes = q.get("minutes").getAsInt();
        JsonArray list = new JsonArray();
        for (JsonObject t : tutors.values()) {
            if (reservable(str(t, "userId"), start, minutes)) {
                list.add(tutorView(t, userId));
            }
        }
        return object("tutors", list);
    }

    private JsonElement reserveSession(JsonObject q) {
        String userId = str(auth(q), "userId");
        String tutorId = str(tutor(str(q, "tutor")), "userId");
        long start = millis(q.get("startTime").getAsLong());
        int minutes = q.get("minutes").getAsInt();
        if (!reservable(tutorId, start, minutes)) {
            throw fail(400, "notReservable");
        }
        JsonObject r = new JsonObject();
        r.addProperty("reservationId", "reservation-" + nextId++);
        r.addProperty("startTime", start);
        r.addProperty("minutes", minutes);
        r.addProperty("student", userId);
        r.addProperty("language", str(q, "language"));
        r.addProperty("source", str(q, "source"));
        r.addProperty("cancelled", false);
        r.addProperty("tutorId", tutorId);
        reservations.add(r);
        return new JsonObject();
    }

    private JsonElement cancelReservation(JsonObject q) {
        String userId = str(auth(q), "userId");
        for (JsonObject r : reservations) {
            if (str(r, "reservationId").equals(str(q, "reservationId")) && str(r, "student").equals(userId)) {
                r.addProperty("cancelled", true);
                return new JsonObject();
            }
        }
        throw fail(400, "notFound");
    }

    /** Inside one of the tutor's reservable sessions and clear of their other reservations. */
    private boolean reservable(String tutorId, long start, int minutes) {
        long end = start + minutes * 60000L;
        boolean inside = false;
        for (JsonElement e : schedules.get(tutorId)) {
            JsonObject s = e.getAsJsonObject();
            inside |= s.get("reservable").getAsBoolean() && dateOf(s, "startTime") <= start && end <= dateOf(s, "endTime");
        }
        for (JsonObject r : reservations) {
            long rStart = r.get("startTime").getAsLong();
            if (str(r, "tutorId").equals(tutorId) && !r.get("cancelled").getAsBoolean()
                    && rStart < end && start < rStart + r.get("minutes").getAsInt() * 60000L) {
                return false;
            }
        }
        return inside;
    }

    // Chats (times in epoch seconds)

    private JsonElement createChatRequest(JsonObject q) {
        String userId = str(auth(q), "userId");
        JsonObject tutor = null;
        String requested = str(q, "tutorRequest");
        if (requested != null) {
            tutor = tutor(requested);
            if ("offline".equals(status(tutor))) {
                throw fail(400, "tutorOffline");
            }
        } else {
            for (JsonObject t : tutors.values()) {
                if ("available".equals(status(t))) {
                    tutor = t;
                    break;
                }
            }
            if (tutor == null) {
                throw fail(400, "noTutorsAvailable");
            }
        }
        JsonObject chat = new JsonObject();
        chat.addProperty("chatId", "chat-" + nextId++);
        chat.addProperty("tutorName", str(tutor, "username"));
        chat.addProperty("tutorId", str(tutor, "userId"));
        chat.addProperty("userId", userId);
        chat.addProperty("contentId", str(q, "contentRequest"));
        chat.addProperty("startTime", System.currentTimeMillis() / 1000);
        chat.addProperty("endTime", 0);
        chats.put(str(chat, "chatId"), chat);
        return object("chat", chatView(chat));
    }

    /** state is 1 while the chat runs and 2 once it has ended. */
    private JsonElement getChatState(JsonObject q) {
        JsonObject chat = chat(q);
        JsonObject answer = new JsonObject();
        answer.addProperty("state", chat.get("endTime").getAsLong() == 0 ? 1 : 2);
        answer.addProperty("tutorName", str(chat, "tutorName"));
        return answer;
    }

    private JsonElement endChat(JsonObject q) {
        JsonObject chat = chat(q);
        if (chat.get("endTime").getAsLong() == 0) {
            chat.addProperty("endTime", System.currentTimeMillis() / 1000);
            chat.add("canceled", q.get("canceled"));
        }
        return new JsonObject();
    }

    /** The current after-chat settings, with {tutor} in the texts replaced by tutorName. */
    private JsonElement getAfterChatActions(JsonObject q) {
        auth(q);
        JsonObject answer = afterChat.deepCopy();
        for (String key : new String[]{"facebookPromptHeader", "facebookPromptText"}) {
            answer.addProperty(key, fill(str(answer, key), q));
        }
        return answer;
    }

    /** The user's ended chats, newest first. */
    private JsonElement getHistory(JsonObject q) {
        String userId = str(auth(q), "userId");
        JsonArray list = new JsonArray();
        List<JsonObject> all = new ArrayList<>(chats.values());
        Collections.reverse(all);
        for (JsonObject c : all) {
            if (str(c, "userId").equals(userId) && c.get("endTime").getAsLong() != 0) {
                list.add(chatView(c));
            }
        }
        return object("chats", list);
    }

    private JsonElement submitTutorRating(JsonObject q) {
        JsonObject chat = chat(q);
        JsonObject rating = new JsonObject();
        rating.add("connectionRating", q.get("connectionRating"));
        rating.add("tutorRating", q.get("tutorRating"));
        rating.add("reviewText", q.get("reviewText"));
        chat.add("rating", rating);
        return new JsonObject();
    }

    private JsonElement publishSession(JsonObject q) {
        JsonObject chat = chat(q);
        chat.addProperty("published", true);
        return object("url", url() + "/sessions/" + str(chat, "chatId"));
    }

    /** The chat named by chatId, if it is the authenticated user's. */
    private JsonObject chat(JsonObject q) {
        String userId = str(auth(q), "userId");
        JsonObject chat = chats.get(str(q, "chatId"));
        if (chat == null || !str(chat, "userId").equals(userId)) {
            throw fail(400, "notFound");
        }
        return chat;
    }

    private JsonObject chatView(JsonObject chat) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"chatId", "tutorName", "startTime", "endTime"}) {
            view.add(key, chat.get(key));
        }
        return view;
    }

    // Sharing, devices and outside services

    private JsonElement getFacebookPost(JsonObject q) {
        auth(q);
        JsonObject template = seed.getAsJsonObject("facebookPosts").getAsJsonObject(str(q, "postType"));
        if (template == null) {
            throw fail(400, "notFound");
        }
        JsonObject post = new JsonObject();
        post.addProperty("type", "link");
        for (Map.Entry<String, JsonElement> e : template.entrySet()) {
            post.addProperty(e.getKey(), fill(e.getValue().getAsString(), q));
        }
        return post;
    }

    private JsonElement confirmFacebookPost(JsonObject q) {
        JsonObject u = auth(q);
        if (!u.has("facebookPosts")) {
            u.add("facebookPosts", new JsonArray());
        }
        u.getAsJsonArray("facebookPosts").add(str(q, "postId"));
        return new JsonObject();
    }

    private JsonElement getInviteIncentiveText(JsonObject q) {
        auth(q);
        String which = "true".equals(str(q, "long")) ? "long" : "short";
        return object("text", str(seed.getAsJsonObject("inviteIncentiveText"), which));
    }

    private JsonElement registerDeviceToken(JsonObject q) {
        auth(q).addProperty("deviceToken", str(q, "deviceToken"));
        return new JsonObject();
    }

    /** The messaging stand-in accepts a token that names the user and its own nonce. */
    private JsonElement getLayerIdentityToken(JsonObject q) {
        String userId = str(auth(q), "userId");
        return object("identityToken", "layer-identity:" + userId + ":" + str(q, "nonce"));
    }

    // Products and billing

    /** All products, or those whose purchaseType or productInfo type is productType. */
    private JsonElement getProductList(JsonObject q) {
        auth(q);
        String type = str(q, "productType");
        boolean known = false;
        for (JsonElement e : seed.getAsJsonArray("products")) {
            known |= matches(e.getAsJsonObject(), type);
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (!known || matches(p, type)) {
                JsonObject view = p.deepCopy();
                view.add("originalProduct", p.deepCopy());
                list.add(view);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("preferredCurrency", seed.get("preferredCurrency"));
        answer.add("products", list);
        return answer;
    }

    private static boolean matches(JsonObject product, String type) {
        return type != null && (type.equals(str(product, "purchaseType"))
                || type.equals(str(product.getAsJsonObject("productInfo"), "type")));
    }

    /** Unpaid (402) unless setBillingPays(true); a paid purchase goes on the user. */
    private JsonElement purchaseProduct(JsonObject q) {
        JsonObject u = auth(q);
        JsonObject product = null;
        String productId = q.has("product") ? str(q.getAsJsonObject("product"), "productId") : null;
        for (JsonElement e : seed.getAsJsonArray("products")) {
            if (str(e.getAsJsonObject(), "productId").equals(productId)) {
                product = e.getAsJsonObject();
            }
        }
        if (product == null) {
            throw fail(400, "unknownProduct");
        }
        if (!billingPays) {
            JsonObject body = error("paymentFailed");
            body.addProperty("stripeErrorCode", "card_declined");
            body.addProperty("stripeErrorMessage", "The card was not charged.");
            throw new Failure(402, body);
        }
        JsonObject info = product.getAsJsonObject("productInfo");
        String type = str(info, "type");
        long until = System.currentTimeMillis() + PLAN_LENGTH;
        if (type.equals("minutes")) {
            u.addProperty("minutes", u.get("minutes").getAsInt() + info.get("minutes").getAsInt());
        } else {
            u.addProperty("planType", type);
            u.addProperty("planWillRenew", "subscription".equals(str(product, "purchaseType")));
            u.addProperty("planMinutesPerDay", info.get("minutesPerDay").getAsInt());
            u.addProperty("planPerWeek", info.get("daysPerWeek").getAsInt());
            u.addProperty(type.equals("unlimited") ? "unlimitedUntil" : "planUntil", until);
        }
        u.addProperty("paid", true);
        return new JsonObject();
    }

    // Helpers

    /** Replaces {tutor} (the tutorName parameter) and {userId} in a seeded text. */
    private static String fill(String text, JsonObject q) {
        String tutorName = str(q, "tutorName");
        return text.replace("{tutor}", tutorName == null ? "your tutor" : tutorName)
                .replace("{userId}", String.valueOf(str(q, "userId")));
    }

    /** Turns every seed string that starts with "/" into a URL on this server. */
    private JsonElement absolutize(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                o.add(entry.getKey(), absolutize(entry.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                a.add(absolutize(item));
            }
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/")) {
            return new JsonPrimitive(url() + e.getAsString());
        }
        return e;
    }

    /** Seconds are taken as such and turned into ms; larger values are already ms. */
    private static long millis(long time) {
        return time < 100000000000L ? time * 1000 : time;
    }

    private static JsonObject date(long millis) {
        return object("$date", millis);
    }

    private static long dateOf(JsonObject session, String key) {
        return session.getAsJsonObject(key).get("$date").getAsLong();
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else {
            o.addProperty(key, (String) value);
        }
        return o;
    }

    private static JsonObject error(String type) {
        return object("error", type);
    }

    private static Failure fail(int status, String type) {
        return new Failure(status, error(type));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject parseQuery(String rawQuery) {
        JsonObject q = new JsonObject();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.addProperty(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
