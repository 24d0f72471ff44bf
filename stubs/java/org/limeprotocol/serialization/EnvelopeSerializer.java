// Stand-in for the envelope and document serialization of the LIME Java library.
package org.limeprotocol.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.limeprotocol.Command;
import org.limeprotocol.Document;
import org.limeprotocol.DocumentCollection;
import org.limeprotocol.Envelope;
import org.limeprotocol.Identity;
import org.limeprotocol.LimeUri;
import org.limeprotocol.MediaType;
import org.limeprotocol.Message;
import org.limeprotocol.Node;
import org.limeprotocol.Notification;
import org.limeprotocol.Session;
import org.limeprotocol.messaging.contents.PlainText;
import org.limeprotocol.messaging.resources.GroupMember;

/**
 * Envelopes as single-line JSON objects:
 * message {"id","from","to","type","content"}, command {"id","from","to","method","uri","type",
 * "resource","status"}, notification {"id","from","to","event"} and session {"id","from","to",
 * "state","scheme"}. Nodes are strings, enum values lower case ("set", "success",
 * "established"), absent values are left out. A document is its class's fields in JSON (Gson),
 * except text/plain, whose content is the string, and collections, whose items are read with the
 * class registered for "itemType". Contents and resources are read into the class registered for
 * their "type".
 */
public final class EnvelopeSerializer {

    private static final Map<String, Class<? extends Document>> documentClasses = new ConcurrentHashMap<>();

    private static final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Identity.class, new TypeAdapter<Identity>() {
                @Override
                public void write(JsonWriter out, Identity value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value.toString());
                    }
                }

                @Override
                public Identity read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return Node.parse(in.nextString());
                }
            })
            .create();

    static {
        registerDocumentClass(GroupMember.class);
    }

    private EnvelopeSerializer() {
    }

    /**
     * Makes received documents of the class's media type come back as that class. The class needs
     * a public no-arg constructor.
     */
    public static void registerDocumentClass(Class<? extends Document> documentClass) {
        try {
            Document document = documentClass.getConstructor().newInstance();
            documentClasses.put(document.getMediaType().toString(), documentClass);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(documentClass + " has no public no-arg constructor", e);
        }
    }

    /**
     * Writes only id, from, to and the fields below, so a notification's event, a failed command's
     * reason and any envelope metadata are left out in this stub, whereas LIME's JSON
     * serialization of envelopes carries them.
     */
    public static String serialize(Envelope envelope) {
        JsonObject json = new JsonObject();
        add(json, "id", envelope.getId());
        add(json, "from", envelope.getFrom());
        add(json, "to", envelope.getTo());
        if (envelope instanceof Message) {
            Message message = (Message) envelope;
            add(json, "type", message.getType());
            if (message.getContent() != null) {
                json.add("content", toJson(message.getContent()));
            }
        } else if (envelope instanceof Command) {
            Command command = (Command) envelope;
            add(json, "method", command.getMethod());
            add(json, "uri", command.getUri());
            if (command.getResource() != null) {
                add(json, "type", command.getResource().getMediaType());
                json.add("resource", toJson(command.getResource()));
            }
            add(json, "status", command.getStatus());
        } else if (envelope instanceof Session) {
            Session session = (Session) envelope;
            add(json, "state", session.getState());
            add(json, "scheme", session.getScheme());
        }
        return json.toString();
    }

    public static Envelope deserialize(String text) {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        Envelope envelope;
        if (json.has("state")) {
            Session session = new Session();
            session.setState(valueOf(Session.SessionState.class, string(json, "state")));
            session.setScheme(string(json, "scheme"));
            envelope = session;
        } else if (json.has("method")) {
            Command command = new Command();
            command.setMethod(valueOf(Command.CommandMethod.class, string(json, "method")));
            if (json.has("uri")) {
                command.setUri(LimeUri.parse(string(json, "uri")));
            }
            command.setResource(toDocument(string(json, "type"), json.get("resource")));
            command.setStatus(valueOf(Command.CommandStatus.class, string(json, "status")));
            envelope = command;
        } else if (json.has("event")) {
            // The event field only picks the envelope kind here, and the notification gets no
            // event set, unlike the LIME library's deserializer, which reads it into the
            // notification.
            envelope = new Notification();
        } else {
            Message message = new Message();
            String type = string(json, "type");
            if (type != null) {
                message.setType(MediaType.parse(type));
            }
            Document content = toDocument(type, json.get("content"));
            if (content != null) {
                message.setContent(content);
            }
            envelope = message;
        }
        String id = string(json, "id");
        String from = string(json, "from");
        String to = string(json, "to");
        envelope.setId(id);
        envelope.setFrom(from == null ? null : Node.parse(from));
        envelope.setTo(to == null ? null : Node.parse(to));
        return envelope;
    }

    private static JsonElement toJson(Document document) {
        if (document instanceof PlainText) {
            return new JsonPrimitive(((PlainText) document).getText());
        }
        // Gson writes nothing for anonymous classes, such as new RoomEvent() {{ ... }}, so the
        // named class above one is used.
        Class<?> type = document.getClass();
        while (type.isAnonymousClass()) {
            type = type.getSuperclass();
        }
        return gson.toJsonTree(document, type);
    }

    private static Document toDocument(String type, JsonElement json) {
        if (type == null || json == null || json.isJsonNull()) {
            return null;
        }
        if (type.equals(PlainText.MIME_TYPE)) {
            return new PlainText(json.getAsString());
        }
        if (type.equals(DocumentCollection.MIME_TYPE)) {
            JsonObject object = json.getAsJsonObject();
            String itemType = string(object, "itemType");
            JsonArray items = object.has("items") ? object.getAsJsonArray("items") : new JsonArray();
            Document[] documents = new Document[items.size()];
            for (int i = 0; i < documents.length; i++) {
                documents[i] = toDocument(itemType, items.get(i));
            }
            DocumentCollection collection = new DocumentCollection();
            collection.setItems(documents);
            collection.setTotal(object.has("total") ? object.get("total").getAsInt() : documents.length);
            return collection;
        }
        Class<? extends Document> documentClass = documentClasses.get(type);
        return documentClass == null ? null : gson.fromJson(json, documentClass);
    }

    private static void add(JsonObject json, String name, Object value) {
        if (value != null) {
            json.addProperty(name, value instanceof Enum
                    ? ((Enum<?>) value).name().toLowerCase(Locale.US)
                    : value.toString());
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static <E extends Enum<E>> E valueOf(Class<E> type, String value) {
        return value == null ? null : Enum.valueOf(type, value.toUpperCase(Locale.US));
    }
}
