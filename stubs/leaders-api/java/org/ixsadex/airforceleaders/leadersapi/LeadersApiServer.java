package org.ixsadex.airforceleaders.leadersapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

/**
 * A replacement of the Leaders mobile API for running and testing the app on this machine, where
 * the real server cannot be reached. It answers the calls of ILeadersMobileApi from a local
 * MockWebServer.
 * <p>
 * Content comes from the JSON files in the class path folder leadersapi/, and the files they point
 * to are served from leadersapi/files/. In the data, file URLs are written as
 * "{root}files/&lt;name&gt;"; {root} is replaced with this server's root URL when it answers.
 * Registrations and topic subscriptions are kept in memory for the life of the JVM.
 * <p>
 * Call {@link #start()} before the app builds ApiManager: it sets the system property
 * "leaders.root.url", which ApiManager reads once.
 */
public final class LeadersApiServer {

    /**
     * The system property that tells the app where the server is.
     */
    public static final String ROOT_URL_PROPERTY = "leaders.root.url";

    /**
     * The topic a newly issued user gets when registering with autoSubscribeToTopics=true.
     */
    public static final String TOPIC_LEADERSHIP_MESSAGE = "leadershipmessage";

    private static final String DATA_FOLDER = "leadersapi/";
    private static final String FILES_FOLDER = DATA_FOLDER + "files/";
    private static final String ROOT_PLACEHOLDER = "{root}";
    private static final String JSON_CONTENT_TYPE = "application/json";

    private static final DateTimeFormatter SPACE_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The server started by this copy of the class, or null.
     */
    private static LeadersApiServer started;

    /**
     * Starts the server on localhost (a free port) once per JVM, sets the system property
     * "leaders.root.url" to its root URL, such as "http://127.0.0.1:PORT/", and returns that URL.
     * Later calls return the same URL. If the property is already set and this copy of the class
     * has not started a server (another class loader did, for example), the property is returned
     * and nothing is started.
     */
    public static synchronized String start() {
        if (started != null) {
            return started.rootUrl;
        }

        String existing = System.getProperty(ROOT_URL_PROPERTY);
        if (existing != null) {
            return existing;
        }

        LeadersApiServer leadersApiServer = new LeadersApiServer();
        try {
            leadersApiServer.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException("The Leaders API replacement could not start", e);
        }
        leadersApiServer.rootUrl = "http://127.0.0.1:" + leadersApiServer.server.getPort() + "/";

        started = leadersApiServer;
        System.setProperty(ROOT_URL_PROPERTY, leadersApiServer.rootUrl);
        return leadersApiServer.rootUrl;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final MockWebServer server = new MockWebServer();
    private volatile String rootUrl;

    private final JsonArray libraryLists;
    private final JsonArray libraryItems;
    private final JsonArray leadershipMessages;
    private final JsonArray motivationalMessages;
    private final JsonArray guides;
    private final JsonArray protocolCategories;
    private final JsonArray protocols;

    /**
     * Issued user ids and their registrations. Every access is synchronized on this map, because
     * MockWebServer dispatches requests on its own threads.
     */
    private final Map<String, Registration> registrations = new HashMap<>();

    private LeadersApiServer() {
        libraryLists = readData("library-lists.json");
        libraryItems = readData("library-items.json");
        leadershipMessages = readData("leadership-messages.json");
        motivationalMessages = readData("motivational-messages.json");
        guides = readData("guides.json");
        protocolCategories = readData("protocol-categories.json");
        protocols = readData("protocols.json");

        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                    // A request body that is not the expected JSON.
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
    }

    private static class Registration {
        String firebaseRegistrationToken;
        final Set<String> topics = new LinkedHashSet<>();
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null) {
            return notFound();
        }

        List<String> segments = new ArrayList<>(url.pathSegments());
        // "/api/guides/" has an empty last segment.
        if (!segments.isEmpty() && segments.get(segments.size() - 1).isEmpty()) {
            segments.remove(segments.size() - 1);
        }
        String method = request.getMethod();

        // Files are fetched by the image loader and DownloadManager, which send no API_Key.
        if (segments.size() == 2 && segments.get(0).equals("files")) {
            return "GET".equals(method) ? file(segments.get(1)) : notFound();
        }

        if (segments.isEmpty() || !segments.get(0).equals("api")) {
            return notFound();
        }

        String apiKey = request.getHeader("API_Key");
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return new MockResponse().setResponseCode(401);
        }

        List<String> path = segments.subList(1, segments.size());

        // notifications/subscriptions/{userId}; the segment is already URL-decoded.
        if (path.size() == 3 && path.get(0).equals("notifications") && path.get(1).equals("subscriptions")) {
            return "GET".equals(method) ? subscriptions(path.get(2)) : notFound();
        }

        switch (method + " " + String.join("/", path)) {
            case "GET library/lists":
                return json(libraryLists);
            case "GET library/items":
                return json(filter(libraryItems, "type", url.queryParameter("type")));
            case "GET leadershipmessages":
                return leadershipMessages(url.queryParameter("publishedOrUpdatedAfter"));
            case "GET motivationalmessages":
                return json(newestFirst(motivationalMessages, "publishedDate"));
            case "GET motivationalmessages/latest":
                return latestMotivationalMessage();
            case "GET guides":
                return json(guides);
            case "GET protocols/categories":
                return json(protocolCategories);
            case "GET protocols":
                return json(filter(protocols, "categoryId", url.queryParameter("type")));
            case "POST notifications/register":
                return register(readBody(request), Boolean.parseBoolean(url.queryParameter("autoSubscribeToTopics")));
            case "POST notifications/subscriptions":
                return setSubscriptions(readBody(request), Boolean.parseBoolean(url.queryParameter("removeExistingSubscriptions")));
            case "DELETE notifications/subscriptions":
                return deleteSubscriptions(readBody(request));
            default:
                return notFound();
        }
    }

    // Content

    /**
     * Keeps the records whose field equals value. A null value keeps every record.
     */
    private static JsonArray filter(JsonArray records, String field, String value) {
        if (value == null) {
            return records;
        }
        JsonArray kept = new JsonArray();
        for (JsonElement record : records) {
            if (value.equals(text(record.getAsJsonObject(), field))) {
                kept.add(record);
            }
        }
        return kept;
    }

    /**
     * A copy of the records sorted by the date in the given field, newest first. Records with an
     * unreadable date go last; equal dates keep their order.
     */
    private static JsonArray newestFirst(JsonArray records, final String dateField) {
        List<JsonElement> sorted = new ArrayList<>();
        for (JsonElement record : records) {
            sorted.add(record);
        }
        Comparator<LocalDateTime> newestFirst = Comparator.nullsLast(Comparator.<LocalDateTime>reverseOrder());
        sorted.sort(Comparator.comparing(
                (JsonElement record) -> parseDate(text(record.getAsJsonObject(), dateField)), newestFirst));

        JsonArray result = new JsonArray();
        for (JsonElement record : sorted) {
            result.add(record);
        }
        return result;
    }

    /**
     * All messages, or with publishedOrUpdatedAfter only those whose publishDate or dateModified
     * is after it, newest first by publishDate.
     */
    private MockResponse leadershipMessages(String publishedOrUpdatedAfter) {
        JsonArray messages = leadershipMessages;

        if (publishedOrUpdatedAfter != null) {
            LocalDateTime after = parseDate(publishedOrUpdatedAfter);
            if (after == null) {
                return new MockResponse().setResponseCode(400);
            }
            messages = new JsonArray();
            for (JsonElement record : leadershipMessages) {
                LocalDateTime published = parseDate(text(record.getAsJsonObject(), "publishDate"));
                LocalDateTime modified = parseDate(text(record.getAsJsonObject(), "dateModified"));
                if ((published != null && published.isAfter(after)) || (modified != null && modified.isAfter(after))) {
                    messages.add(record);
                }
            }
        }

        return json(newestFirst(messages, "publishDate"));
    }

    private MockResponse latestMotivationalMessage() {
        JsonArray messages = newestFirst(motivationalMessages, "publishedDate");
        if (messages.size() == 0) {
            return notFound();
        }
        return json(messages.get(0));
    }

    /**
     * Reads "yyyy-MM-dd'T'HH:mm:ss" (seconds, fractions and an offset are optional; an offset is
     * ignored), "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". Returns null for anything else.
     */
    static LocalDateTime parseDate(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        try {
            return LocalDateTime.parse(trimmed, DateTimeFormatter.ISO_DATE_TIME);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(trimmed, SPACE_DATE_TIME);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDate.parse(trimmed).atStartOfDay();
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    // Notifications

    /**
     * A null userId gets a newly issued one (subscribed to the leadership message topic when
     * autoSubscribeToTopics is true). An issued userId is kept and its token updated. Any other
     * userId is refused with 400 InvalidUserId.
     */
    private MockResponse register(JsonObject body, boolean autoSubscribeToTopics) {
        String userId = text(body, "userId");
        String token = text(body, "firebaseRegistrationToken");

        synchronized (registrations) {
            Registration registration;
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                registration = new Registration();
                if (autoSubscribeToTopics) {
                    registration.topics.add(TOPIC_LEADERSHIP_MESSAGE);
                }
                registrations.put(userId, registration);
            } else {
                registration = registrations.get(userId);
                if (registration == null) {
                    return invalidUserId();
                }
            }
            registration.firebaseRegistrationToken = token;
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("userId", userId);
        return json(answer);
    }

    /**
     * Replaces the user's topics when removeExistingSubscriptions is true, adds to them otherwise.
     */
    private MockResponse setSubscriptions(JsonObject body, boolean removeExistingSubscriptions) {
        String userId = text(body, "userId");
        List<String> topics = topics(body);

        synchronized (registrations) {
            Registration registration = userId == null ? null : registrations.get(userId);
            if (registration == null) {
                return invalidUserId();
            }
            if (removeExistingSubscriptions) {
                registration.topics.clear();
            }
            registration.topics.addAll(topics);
        }
        return new MockResponse();
    }

    private MockResponse subscriptions(String userId) {
        JsonArray topics = new JsonArray();
        synchronized (registrations) {
            Registration registration = registrations.get(userId);
            if (registration == null) {
                return invalidUserId();
            }
            for (String topic : registration.topics) {
                topics.add(topic);
            }
        }
        return json(topics);
    }

    private MockResponse deleteSubscriptions(JsonObject body) {
        String userId = text(body, "userId");
        List<String> topics = topics(body);

        synchronized (registrations) {
            Registration registration = userId == null ? null : registrations.get(userId);
            if (registration == null) {
                return invalidUserId();
            }
            registration.topics.removeAll(topics);
        }
        return new MockResponse();
    }

    /**
     * The client retries a registration on exactly code 400 with the reason phrase
     * "InvalidUserId".
     */
    private static MockResponse invalidUserId() {
        return new MockResponse().setStatus("HTTP/1.1 400 InvalidUserId");
    }

    private static List<String> topics(JsonObject body) {
        List<String> topics = new ArrayList<>();
        JsonElement element = body.get("topics");
        if (element != null && !element.isJsonNull()) {
            for (JsonElement topic : element.getAsJsonArray()) {
                if (!topic.isJsonNull()) {
                    topics.add(topic.getAsString());
                }
            }
        }
        return topics;
    }

    // Files

    private MockResponse file(String name) {
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
            return notFound();
        }

        try (InputStream in = LeadersApiServer.class.getClassLoader().getResourceAsStream(FILES_FOLDER + name)) {
            if (in == null) {
                return notFound();
            }
            Buffer content = new Buffer();
            content.readFrom(in);
            return new MockResponse()
                    .setHeader("Content-Type", contentType(name))
                    .setBody(content);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lower.endsWith(".epub")) {
            return "application/epub+zip";
        }
        return "application/octet-stream";
    }

    // Helpers

    private MockResponse json(JsonElement content) {
        String body = gson.toJson(content).replace(ROOT_PLACEHOLDER, rootUrl);
        return new MockResponse()
                .setHeader("Content-Type", JSON_CONTENT_TYPE)
                .setBody(body);
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404);
    }

    /**
     * The request body as a JSON object. Anything else throws, which dispatch answers with 400.
     */
    private JsonObject readBody(RecordedRequest request) {
        JsonElement body = gson.fromJson(request.getBody().clone().readUtf8(), JsonElement.class);
        if (body == null || !body.isJsonObject()) {
            throw new JsonParseException("The request body is not a JSON object");
        }
        return body.getAsJsonObject();
    }

    /**
     * The string value of a field, or null when it is absent or JSON null.
     */
    private static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private JsonArray readData(String fileName) {
        InputStream in = LeadersApiServer.class.getClassLoader().getResourceAsStream(DATA_FOLDER + fileName);
        if (in == null) {
            throw new IllegalStateException("Missing class path resource " + DATA_FOLDER + fileName);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonArray.class);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + DATA_FOLDER + fileName, e);
        }
    }
}
