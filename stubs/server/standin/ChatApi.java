// Stand-in for the chat backend REST API (https://api.messaging.example/v1) and its flag-user endpoint.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat backend at https://api.messaging.example/v1 (accounts, sessions, categories, rooms,
 * messages, mutes, bans) and POST /carrier/api/flagUser. State is in memory; events go out through
 * the hub. Categories and the seeded rooms come from categories.json (system property
 * standin.categories, default stubs/server/standin/categories.json). Every public method and field
 * is guarded by this object's lock: tests read the maps inside synchronized (server.chat).
 * The public operations return the HTTP status the app would get (200 on success).
 */
public final class ChatApi {
    private static final int DEFAULT_ROOM_LIMIT = 20;
    private static final Pattern FILTER = Pattern.compile("\\s*(\\w+)\\s+eq\\s+(.*?)\\s*");
    private static final Pattern ROOM_NAME = Pattern.compile("[A-Za-z0-9]{4,19}");

    /** Silence in a room after which the member gets onRoomIdleIncentive(idRoom). */
    public volatile long idleIncentiveMillis = 5 * 60 * 1000L;
    /** Silence in a room after which the session gets onCloseIdleSession() and is ended. */
    public volatile long idleCloseMillis = 10 * 60 * 1000L;

    public final Map<Integer, Category> categories = new LinkedHashMap<>();
    public final Map<Integer, Room> rooms = new TreeMap<>();
    public final Map<Integer, Account> accounts = new TreeMap<>();
    public final Map<UUID, Session> sessions = new LinkedHashMap<>();
    /** Every message the backend accepted, in order. */
    public final List<Message> messages = new ArrayList<>();
    /** Every body POSTed to /carrier/api/flagUser, in order. */
    public final List<Flag> flags = new ArrayList<>();

    private final StandInServer server;
    private int nextRoomId = 1;
    private int nextAccountId = 1;

    public static final class Category {
        @SerializedName("IdCategory") public int idCategory;
        @SerializedName("Name") public String name;
        @SerializedName("Description") public String description;
        @SerializedName("IsPersonal") public boolean isPersonal;
        @SerializedName("IdStore") public Integer idStore;
        @SerializedName("IdClassification") public Integer idClassification;
        @SerializedName("ClassificationName") public String classificationName;
        @SerializedName("IdCategoryParent") public Integer idCategoryParent;
        @SerializedName("ActiveSessionsCount") public int activeSessionsCount;
    }

    public static final class Room {
        @SerializedName("IdRoom") public int idRoom;
        @SerializedName("Name") public String name;
        @SerializedName("IdCategory") public int idCategory;
        @SerializedName("CategoryName") public String categoryName;
        @SerializedName("IdClassification") public Integer idClassification;
        @SerializedName("ClassificationName") public String classificationName;
        @SerializedName("Description") public String description;
        @SerializedName("ActiveSessionsCount") public int activeSessionsCount;
        @SerializedName("IsModerated") public boolean isModerated;
        /** 0 for the seeded rooms, which nobody owns. */
        @SerializedName("IdAccountOwner") public int idAccountOwner;
        @SerializedName("CreationDate") public long creationDate;
        @SerializedName("LastUpdateDate") public long lastUpdateDate;
        @SerializedName("IsActive") public boolean isActive = true;
        @SerializedName("GlobalSessionCountLimit") public int globalSessionCountLimit = DEFAULT_ROOM_LIMIT;
        /** The sessions in the room, in order of entry. */
        public transient Set<UUID> members = new LinkedHashSet<>();
        /** The accounts banned from the room. */
        public transient Set<Integer> banned = new HashSet<>();
    }

    public static final class Account {
        public int idAccount;
        public String userName;
        public String password;
        public Integer idStore;
        public Integer idGender;
        public Long birthDate;
        public String avatarLink;
        public long creationDate;
        public long lastUpdateDate;
        /** The accounts this one muted: their messages are not delivered to it. */
        public final Set<Integer> muted = new HashSet<>();
        /** The ProfileData string of PUT /me/profiles. */
        public String profileData;
        /** The line (ProfileIdentifier) and profile type of the account's latest session. */
        public String profileIdentifier;
        public Integer idProfileType;
    }

    public static final class Session {
        public UUID idSession;
        public int idAccount;
        public String profileIdentifier;
        public Integer idProfileType;
        public Integer idStore;
        public Integer idInterface;
        public String interfaceName;
        public String callbackUri;
        public long creationDate;
        /** The room the session is in, or null. */
        public Integer idRoom;
        /** When the session last joined or spoke; the idle timers count from here. */
        public long lastActivity;
        public boolean incentiveSent;
    }

    public static final class Message {
        /** "room", "public" (directed, seen by the room) or "private". */
        public final String kind;
        /** Null for private messages. */
        public final Integer idRoom;
        public final String userName;
        /** Null for room messages. */
        public final String destinationUserName;
        public final String text;
        public final long date;

        Message(String kind, Integer idRoom, String userName, String destinationUserName, String text) {
            this.kind = kind;
            this.idRoom = idRoom;
            this.userName = userName;
            this.destinationUserName = destinationUserName;
            this.text = text;
            this.date = System.currentTimeMillis();
        }
    }

    public static final class Flag {
        public final String telefone;
        public final String mensagem;

        Flag(String telefone, String mensagem) {
            this.telefone = telefone;
            this.mensagem = mensagem;
        }
    }

    private static final class Seed {
        @SerializedName("Categories") List<Category> categories;
        @SerializedName("Rooms") List<Room> rooms;
    }

    public ChatApi(StandInServer server) throws IOException {
        this.server = server;
        loadSeed(System.getProperty("standin.categories", "stubs/server/standin/categories.json"));
        server.https("/v1", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange, exchange.getRequestMethod(), Http.subPath(exchange).split("/"));
                } catch (NumberFormatException e) {
                    Http.empty(exchange, 400);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Http.empty(exchange, 500);
                }
            }
        });
        server.https("/carrier/api/flagUser", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestMethod().equals("POST") || !Http.subPath(exchange).isEmpty()) {
                    Http.empty(exchange, 404);
                    return;
                }
                JsonObject body = Http.body(exchange, JsonObject.class);
                synchronized (ChatApi.this) {
                    flags.add(new Flag(string(body, "telefone"), string(body, "mensagem")));
                }
                Http.empty(exchange, 200);
            }
        });
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "standin-idle");
                thread.setDaemon(true);
                return thread;
            }
        });
        timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                checkIdle();
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    private void loadSeed(String path) throws IOException {
        Seed seed;
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            seed = Http.GSON.fromJson(in, Seed.class);
        }
        long now = System.currentTimeMillis();
        for (Category category : seed.categories) {
            categories.put(category.idCategory, category);
        }
        for (Room room : seed.rooms) {
            room.idRoom = nextRoomId++;
            room.creationDate = now;
            room.lastUpdateDate = now;
            describe(room, categories.get(room.idCategory));
            rooms.put(room.idRoom, room);
        }
    }

    // ---- routing ----

    private void route(HttpExchange exchange, String method, String[] path) throws IOException {
        String head = path[0];
        int length = path.length;
        if (head.equals("accounts")) {
            if (length == 1 && method.equals("POST")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                Integer idAccount = createAccount(string(body, "UserName"), string(body, "Password"), integer(body, "IdStore"));
                if (idAccount == null) {
                    Http.empty(exchange, 409);
                } else {
                    Http.json(exchange, 200, idAccount);
                }
                return;
            }
            Session session = session(exchange);
            if (session == null) {
                Http.empty(exchange, 401);
            } else if (length == 3 && path[1].equals("profiles") && path[2].equals("search") && method.equals("GET")) {
                json(exchange, profilesOf(Integer.parseInt(filter(exchange).get("IdAccount"))));
            } else if (length == 3 && path[1].equals("online") && path[2].equals("search") && method.equals("GET")) {
                json(exchange, onlineAccountsNamed(filter(exchange).get("UserName")));
            } else if (length == 2 && method.equals("GET")) {
                json(exchange, accountJson(Integer.parseInt(path[1])));
            } else if (length == 3 && path[2].equals("messages") && method.equals("POST")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                Http.empty(exchange, sendPrivateMessage(session.idSession, Integer.parseInt(path[1]), string(body, "Text")));
            } else {
                Http.empty(exchange, 404);
            }
        } else if (head.equals("sessions")) {
            if (length == 1 && method.equals("POST")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                UUID idSession = createSession(string(body, "UserName"), string(body, "Password"), string(body, "ProfileIdentifier"));
                if (idSession == null) {
                    Http.empty(exchange, 401);
                    return;
                }
                synchronized (this) {
                    Session session = sessions.get(idSession);
                    session.idProfileType = integer(body, "IdProfileType");
                    session.idStore = integer(body, "IdStore");
                    session.idInterface = integer(body, "IdInterface");
                    session.interfaceName = string(body, "InterfaceName");
                    session.callbackUri = string(body, "CallbackUri");
                    accounts.get(session.idAccount).idProfileType = session.idProfileType;
                }
                Http.json(exchange, 200, idSession.toString());
            } else if (length == 1 && method.equals("DELETE")) {
                Session session = session(exchange);
                if (session == null) {
                    Http.empty(exchange, 401);
                } else {
                    synchronized (this) {
                        endSession(session, null);
                    }
                    Http.empty(exchange, 200);
                }
            } else if (length == 3 && path[1].equals("valid") && method.equals("GET")) {
                boolean valid;
                synchronized (this) {
                    valid = sessionById(path[2]) != null;
                }
                Http.json(exchange, 200, valid);
            } else {
                Http.empty(exchange, 404);
            }
        } else if (head.equals("me")) {
            Session session = session(exchange);
            if (session == null) {
                Http.empty(exchange, 401);
            } else if (length == 1 && method.equals("GET")) {
                json(exchange, accountJson(session.idAccount));
            } else if (length == 1 && method.equals("PUT")) {
                Http.empty(exchange, updateAccount(session.idAccount, Http.body(exchange, JsonObject.class)));
            } else if (length == 2 && path[1].equals("profiles") && method.equals("PUT")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                synchronized (this) {
                    Account account = accounts.get(session.idAccount);
                    account.profileData = string(body, "ProfileData");
                    account.lastUpdateDate = System.currentTimeMillis();
                }
                Http.empty(exchange, 200);
            } else if (length == 2 && path[1].equals("muted-accounts") && method.equals("POST")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                Http.empty(exchange, mute(session.idSession, integer(body, "IdAccount")));
            } else if (length == 3 && path[1].equals("muted-accounts") && method.equals("DELETE")) {
                Http.empty(exchange, unmute(session.idSession, Integer.parseInt(path[2])));
            } else {
                Http.empty(exchange, 404);
            }
        } else if (head.equals("categories") && length == 1 && method.equals("GET")) {
            Session session = session(exchange);
            if (session == null) {
                Http.empty(exchange, 401);
            } else if (server.carrier.isUnpaid(session.profileIdentifier)) {
                Http.empty(exchange, 402);
            } else {
                json(exchange, categoriesFor(Http.query(exchange), filter(exchange)));
            }
        } else if (head.equals("rooms")) {
            Session session = session(exchange);
            if (session == null) {
                Http.empty(exchange, 401);
            } else if (length == 1 && method.equals("GET")) {
                json(exchange, roomsFor(Http.query(exchange), filter(exchange)));
            } else if (length == 1 && method.equals("POST")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                int idRoom = createRoom(session.idSession, string(body, "Name"), integer(body, "IdCategory"),
                        integer(body, "GlobalSessionCountLimit"), string(body, "Description"));
                if (idRoom < 0) {
                    Http.empty(exchange, -idRoom);
                } else {
                    Http.json(exchange, 200, idRoom);
                }
            } else if (length == 2 && method.equals("GET")) {
                json(exchange, roomJson(Integer.parseInt(path[1])));
            } else if (length == 3 && path[2].equals("accounts")) {
                int idRoom = Integer.parseInt(path[1]);
                if (method.equals("POST")) {
                    Http.body(exchange);
                    Http.empty(exchange, joinRoom(session.idSession, idRoom));
                } else if (method.equals("DELETE")) {
                    Http.empty(exchange, leaveRoom(session.idSession, idRoom));
                } else if (method.equals("GET")) {
                    json(exchange, roomAccounts(idRoom));
                } else {
                    Http.empty(exchange, 405);
                }
            } else if (length == 4 && path[2].equals("accounts") && method.equals("DELETE")) {
                Http.empty(exchange, kick(session.idSession, Integer.parseInt(path[1]), Integer.parseInt(path[3])));
            } else if (length == 3 && path[2].equals("messages") && method.equals("POST")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                Http.empty(exchange, sendRoomMessage(session.idSession, Integer.parseInt(path[1]), string(body, "Text")));
            } else if (length == 5 && path[2].equals("accounts") && path[4].equals("messages") && method.equals("POST")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                Http.empty(exchange, sendPublicMessage(session.idSession, Integer.parseInt(path[1]),
                        Integer.parseInt(path[3]), string(body, "Text")));
            } else if (length == 3 && path[2].equals("banned-accounts") && method.equals("POST")) {
                JsonObject body = Http.body(exchange, JsonObject.class);
                Http.empty(exchange, ban(session.idSession, Integer.parseInt(path[1]), integer(body, "IdAccount")));
            } else {
                Http.empty(exchange, 404);
            }
        } else {
            Http.empty(exchange, 404);
        }
    }

    // ---- accounts and sessions ----

    /** Creates an account; null when the user name is taken (case-insensitive). */
    public synchronized Integer createAccount(String userName, String password, Integer idStore) {
        if (userName == null || accountNamed(userName) != null) {
            return null;
        }
        Account account = new Account();
        account.idAccount = nextAccountId++;
        account.userName = userName;
        account.password = password;
        account.idStore = idStore;
        account.creationDate = System.currentTimeMillis();
        account.lastUpdateDate = account.creationDate;
        accounts.put(account.idAccount, account);
        return account.idAccount;
    }

    /** Opens a session for the account; null when the name is unknown or the password wrong. */
    public synchronized UUID createSession(String userName, String password, String profileIdentifier) {
        Account account = userName == null ? null : accountNamed(userName);
        if (account == null || (account.password == null ? password != null : !account.password.equals(password))) {
            return null;
        }
        Session session = new Session();
        session.idSession = UUID.randomUUID();
        session.idAccount = account.idAccount;
        session.profileIdentifier = profileIdentifier;
        session.creationDate = System.currentTimeMillis();
        session.lastActivity = session.creationDate;
        account.profileIdentifier = profileIdentifier;
        sessions.put(session.idSession, session);
        return session.idSession;
    }

    /** The line (ProfileIdentifier) the session was opened with; null for an unknown session. */
    public synchronized String profileIdentifierOf(UUID idSession) {
        Session session = sessions.get(idSession);
        return session == null ? null : session.profileIdentifier;
    }

    /** The account with this user name (case-insensitive), or null. */
    public synchronized Account accountNamed(String userName) {
        for (Account account : accounts.values()) {
            if (account.userName.equalsIgnoreCase(userName)) {
                return account;
            }
        }
        return null;
    }

    /** Ends the session as the server does (onCloseSession(), then it leaves its room). */
    public synchronized void closeSession(UUID idSession) {
        Session session = sessions.get(idSession);
        if (session != null) {
            endSession(session, "onCloseSession");
        }
    }

    /** Runs the idle timers once (the timer thread calls this every 100 ms). */
    public synchronized void checkIdle() {
        long now = System.currentTimeMillis();
        for (Session session : new ArrayList<>(sessions.values())) {
            if (session.idRoom == null) {
                continue;
            }
            long idle = now - session.lastActivity;
            if (idle >= idleCloseMillis) {
                endSession(session, "onCloseIdleSession");
            } else if (idle >= idleIncentiveMillis && !session.incentiveSent) {
                session.incentiveSent = true;
                server.hub.push(session.idSession, "onRoomIdleIncentive", session.idRoom);
            }
        }
    }

    private void endSession(Session session, String event) {
        if (event != null) {
            server.hub.push(session.idSession, event);
        }
        if (session.idRoom != null) {
            leave(session, false);
        }
        sessions.remove(session.idSession);
    }

    private synchronized int updateAccount(int idAccount, JsonObject body) {
        Account account = accounts.get(idAccount);
        String userName = string(body, "UserName");
        if (userName != null && !userName.equals(account.userName)) {
            Account other = accountNamed(userName);
            if (other != null && other != account) {
                return 409;
            }
            account.userName = userName;
        }
        if (integer(body, "IdGender") != null) {
            account.idGender = integer(body, "IdGender");
        }
        if (body.has("BirthDate") && !body.get("BirthDate").isJsonNull()) {
            account.birthDate = body.get("BirthDate").getAsLong();
        }
        if (string(body, "avatarLink") != null) {
            account.avatarLink = string(body, "avatarLink");
        }
        account.lastUpdateDate = System.currentTimeMillis();
        return 200;
    }

    // ---- rooms ----

    /** Creates a room owned by the session's account; the new id, or -400 (bad name) / -409 (name taken). */
    public synchronized int createRoom(UUID idSession, String name, Integer idCategory, Integer limit, String description) {
        Session session = sessions.get(idSession);
        Category category = categories.get(idCategory == null ? 1 : idCategory);
        if (session == null) {
            return -401;
        }
        if (name == null || !ROOM_NAME.matcher(name).matches() || category == null) {
            return -400;
        }
        for (Room room : rooms.values()) {
            if (room.name.equalsIgnoreCase(name)) {
                return -409;
            }
        }
        Room room = new Room();
        room.idRoom = nextRoomId++;
        room.name = name;
        room.description = description;
        room.idAccountOwner = session.idAccount;
        room.creationDate = System.currentTimeMillis();
        room.lastUpdateDate = room.creationDate;
        if (limit != null && limit > 0) {
            room.globalSessionCountLimit = limit;
        }
        describe(room, category);
        rooms.put(room.idRoom, room);
        return room.idRoom;
    }

    /** Joins the room, leaving the session's previous room: 404 unknown or banned, 402, 409 already in, 412 full. */
    public int joinRoom(UUID idSession, int idRoom) {
        boolean canTalk = canTalk(idSession);
        synchronized (this) {
            Session session = sessions.get(idSession);
            Room room = rooms.get(idRoom);
            if (session == null) {
                return 401;
            }
            if (room == null || room.banned.contains(session.idAccount)) {
                return 404;
            }
            if (!canTalk) {
                return 402;
            }
            if (room.members.contains(idSession)) {
                return 409;
            }
            if (room.members.size() >= room.globalSessionCountLimit) {
                return 412;
            }
            if (session.idRoom != null) {
                leave(session, true);
            }
            room.members.add(idSession);
            session.idRoom = idRoom;
            session.lastActivity = System.currentTimeMillis();
            session.incentiveSent = false;
            pushToRoom(room, null, "onJoinRoom", accounts.get(session.idAccount).userName, idRoom);
            return 200;
        }
    }

    /** Leaves the room (200 also when not in it); 404 for an unknown room. */
    public synchronized int leaveRoom(UUID idSession, int idRoom) {
        Session session = sessions.get(idSession);
        Room room = rooms.get(idRoom);
        if (session == null) {
            return 401;
        }
        if (room == null) {
            return 404;
        }
        if (room.members.contains(idSession)) {
            leave(session, true);
        }
        return 200;
    }

    /** The room's owner removes an account from it: 403 not the owner, 404 not in the room. */
    public synchronized int kick(UUID idSession, int idRoom, int idAccount) {
        Session session = sessions.get(idSession);
        Room room = rooms.get(idRoom);
        if (session == null) {
            return 401;
        }
        if (room == null) {
            return 404;
        }
        if (room.idAccountOwner != session.idAccount) {
            return 403;
        }
        List<Session> kicked = membersOf(room, idAccount);
        if (kicked.isEmpty()) {
            return 404;
        }
        for (Session member : kicked) {
            leave(member, true);
        }
        return 200;
    }

    /** The room's owner bans an account: onBanAccount to the members, then the account is out. */
    public synchronized int ban(UUID idSession, int idRoom, Integer idAccount) {
        Session session = sessions.get(idSession);
        Room room = rooms.get(idRoom);
        Account banned = idAccount == null ? null : accounts.get(idAccount);
        if (session == null) {
            return 401;
        }
        if (room == null || banned == null) {
            return 404;
        }
        if (room.idAccountOwner != session.idAccount) {
            return 403;
        }
        room.banned.add(banned.idAccount);
        pushToRoom(room, null, "onBanAccount", accounts.get(session.idAccount).userName, banned.userName, idRoom);
        for (Session member : membersOf(room, banned.idAccount)) {
            room.members.remove(member.idSession);
            member.idRoom = null;
        }
        return 200;
    }

    private void leave(Session session, boolean toLeaver) {
        Room room = rooms.get(session.idRoom);
        room.members.remove(session.idSession);
        session.idRoom = null;
        String userName = accounts.get(session.idAccount).userName;
        pushToRoom(room, null, "onLeaveRoom", userName, room.idRoom);
        if (toLeaver) {
            server.hub.push(session.idSession, "onLeaveRoom", userName, room.idRoom);
        }
    }

    private List<Session> membersOf(Room room, int idAccount) {
        List<Session> found = new ArrayList<>();
        for (UUID id : room.members) {
            Session member = sessions.get(id);
            if (member.idAccount == idAccount) {
                found.add(member);
            }
        }
        return found;
    }

    private void describe(Room room, Category category) {
        room.idCategory = category.idCategory;
        room.categoryName = category.name;
        room.idClassification = category.idClassification;
        room.classificationName = category.classificationName;
    }

    // ---- messages and mutes ----

    /** onRoomMessage to the members: 404 unknown room / not in it / banned, 402 can't talk. */
    public int sendRoomMessage(UUID idSession, int idRoom, String text) {
        boolean canTalk = canTalk(idSession);
        synchronized (this) {
            Session session = sessions.get(idSession);
            int status = checkSpeaker(session, rooms.get(idRoom), canTalk);
            if (status != 200) {
                return status;
            }
            String userName = spoke(session);
            messages.add(new Message("room", idRoom, userName, null, text));
            pushToRoom(rooms.get(idRoom), session, "onRoomMessage", userName, text, idRoom);
            return 200;
        }
    }

    /** onPublicMessage to the members, as sendRoomMessage; 400 addressee not in the room, 405 addressee muted the sender. */
    public int sendPublicMessage(UUID idSession, int idRoom, int idAccountDestination, String text) {
        boolean canTalk = canTalk(idSession);
        synchronized (this) {
            Session session = sessions.get(idSession);
            Room room = rooms.get(idRoom);
            int status = checkSpeaker(session, room, canTalk);
            if (status != 200) {
                return status;
            }
            if (membersOf(room, idAccountDestination).isEmpty()) {
                return 400;
            }
            Account destination = accounts.get(idAccountDestination);
            if (destination.muted.contains(session.idAccount)) {
                return 405;
            }
            String userName = spoke(session);
            messages.add(new Message("public", idRoom, userName, destination.userName, text));
            pushToRoom(room, session, "onPublicMessage", userName, destination.userName, text, idRoom);
            return 200;
        }
    }

    /**
     * onPrivateMessage to the addressee's sessions: 404 the sender is in no room (left or banned),
     * 402 can't talk, 400 addressee unknown or offline, 405 addressee muted the sender.
     */
    public int sendPrivateMessage(UUID idSession, int idAccountDestination, String text) {
        boolean canTalk = canTalk(idSession);
        synchronized (this) {
            Session session = sessions.get(idSession);
            if (session == null) {
                return 401;
            }
            if (session.idRoom == null) {
                return 404;
            }
            if (!canTalk) {
                return 402;
            }
            Account destination = accounts.get(idAccountDestination);
            List<Session> addressees = new ArrayList<>();
            for (Session other : sessions.values()) {
                if (other.idAccount == idAccountDestination) {
                    addressees.add(other);
                }
            }
            if (addressees.isEmpty()) {
                return 400;
            }
            if (destination.muted.contains(session.idAccount)) {
                return 405;
            }
            String userName = spoke(session);
            messages.add(new Message("private", null, userName, destination.userName, text));
            for (Session addressee : addressees) {
                server.hub.push(addressee.idSession, "onPrivateMessage", userName, destination.userName, text);
            }
            return 200;
        }
    }

    public synchronized int mute(UUID idSession, Integer idAccount) {
        Session session = sessions.get(idSession);
        if (session == null) {
            return 401;
        }
        if (idAccount == null || !accounts.containsKey(idAccount)) {
            return 404;
        }
        accounts.get(session.idAccount).muted.add(idAccount);
        return 200;
    }

    public synchronized int unmute(UUID idSession, int idAccount) {
        Session session = sessions.get(idSession);
        if (session == null) {
            return 401;
        }
        accounts.get(session.idAccount).muted.remove(idAccount);
        return 200;
    }

    private int checkSpeaker(Session session, Room room, boolean canTalk) {
        if (session == null) {
            return 401;
        }
        if (room == null || !room.members.contains(session.idSession) || room.banned.contains(session.idAccount)) {
            return 404;
        }
        if (!canTalk) {
            return 402;
        }
        return 200;
    }

    /** Restarts the idle timers of a session that spoke; returns its user name. */
    private String spoke(Session session) {
        session.lastActivity = System.currentTimeMillis();
        session.incentiveSent = false;
        return accounts.get(session.idAccount).userName;
    }

    /** Pushes to every member; with a sender, skips the members whose account muted it. */
    private void pushToRoom(Room room, Session sender, String event, Object... args) {
        for (UUID id : new ArrayList<>(room.members)) {
            if (sender != null && accounts.get(sessions.get(id).idAccount).muted.contains(sender.idAccount)) {
                continue;
            }
            server.hub.push(id, event, args);
        }
    }

    private boolean canTalk(UUID idSession) {
        String line = profileIdentifierOf(idSession);
        return line != null && server.carrier.canTalk(line);
    }

    // ---- JSON answers (built under the lock) ----

    private synchronized List<Category> categoriesFor(Map<String, String> query, Map<String, String> filter) {
        List<Category> found = new ArrayList<>();
        for (Category category : categories.values()) {
            if (filter.containsKey("IdCategoryParent")
                    && !String.valueOf(category.idCategoryParent).equals(filter.get("IdCategoryParent"))) {
                continue;
            }
            if (filter.containsKey("IsPersonal") && category.isPersonal != Boolean.parseBoolean(filter.get("IsPersonal"))) {
                continue;
            }
            category.activeSessionsCount = 0;
            for (Room room : rooms.values()) {
                Category of = categories.get(room.idCategory);
                if (of == category || (of.idCategoryParent != null && of.idCategoryParent == category.idCategory)) {
                    category.activeSessionsCount += room.members.size();
                }
            }
            found.add(category);
        }
        return page(found, query);
    }

    private synchronized List<Room> roomsFor(Map<String, String> query, Map<String, String> filter) {
        List<Room> found = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (filter.containsKey("IdCategory") && room.idCategory != Integer.parseInt(filter.get("IdCategory"))) {
                continue;
            }
            if (filter.containsKey("IdAccountOwner") && room.idAccountOwner != Integer.parseInt(filter.get("IdAccountOwner"))) {
                continue;
            }
            room.activeSessionsCount = room.members.size();
            found.add(room);
        }
        String orderBy = query.get("$orderby");
        if (orderBy != null && orderBy.trim().equals("CreationDate desc")) {
            Collections.sort(found, new Comparator<Room>() {
                @Override
                public int compare(Room a, Room b) {
                    return a.creationDate != b.creationDate ? Long.compare(b.creationDate, a.creationDate) : b.idRoom - a.idRoom;
                }
            });
        }
        return page(found, query);
    }

    private synchronized Room roomJson(int idRoom) {
        Room room = rooms.get(idRoom);
        if (room != null) {
            room.activeSessionsCount = room.members.size();
        }
        return room;
    }

    private synchronized List<Map<String, Object>> roomAccounts(int idRoom) {
        Room room = rooms.get(idRoom);
        if (room == null) {
            return null;
        }
        List<Map<String, Object>> found = new ArrayList<>();
        Set<Integer> listed = new HashSet<>();
        for (UUID id : room.members) {
            Session member = sessions.get(id);
            if (listed.add(member.idAccount)) {
                found.add(accountJson(accounts.get(member.idAccount), member));
            }
        }
        return found;
    }

    private synchronized List<Map<String, Object>> onlineAccountsNamed(String userName) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (!account.userName.equals(userName)) {
                continue;
            }
            for (Session session : sessions.values()) {
                if (session.idAccount == account.idAccount) {
                    found.add(accountJson(account, session));
                    break;
                }
            }
        }
        return found;
    }

    private synchronized List<Map<String, Object>> profilesOf(int idAccount) {
        List<Map<String, Object>> found = new ArrayList<>();
        Account account = accounts.get(idAccount);
        if (account != null) {
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("IdProfile", account.idAccount);
            profile.put("IdAccount", account.idAccount);
            profile.put("CreationDate", account.creationDate);
            profile.put("LastUpdateDate", account.lastUpdateDate);
            profile.put("IsActive", true);
            profile.put("IdProfileType", account.idProfileType);
            profile.put("ProfileIdentifier", account.profileIdentifier);
            profile.put("ProfileData", account.profileData);
            profile.put("AccountUserName", account.userName);
            found.add(profile);
        }
        return found;
    }

    private synchronized Map<String, Object> accountJson(int idAccount) {
        Account account = accounts.get(idAccount);
        return account == null ? null : accountJson(account, null);
    }

    private Map<String, Object> accountJson(Account account, Session session) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("UserName", account.userName);
        json.put("IdAccount", account.idAccount);
        json.put("CreationDate", account.creationDate);
        json.put("LastUpdateDate", account.lastUpdateDate);
        json.put("IsActive", true);
        json.put("IdGender", account.idGender);
        json.put("SessionIdInterface", session == null ? null : session.idInterface);
        json.put("SessionInterfaceName", session == null ? null : session.interfaceName);
        json.put("IdStore", account.idStore);
        json.put("IsStoreModerator", false);
        json.put("BirthDate", account.birthDate);
        json.put("AccessKey", null);
        json.put("Password", null);
        json.put("CurrentPassword", null);
        json.put("IsTemporary", false);
        json.put("avatarLink", account.avatarLink);
        return json;
    }

    /** Sends the value as JSON, or 404 when it is null. */
    private void json(HttpExchange exchange, Object value) throws IOException {
        String text;
        synchronized (this) {
            text = value == null ? null : Http.GSON.toJson(value);
        }
        if (text == null) {
            Http.empty(exchange, 404);
        } else {
            Http.send(exchange, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- request helpers ----

    private Session session(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("X-Session-Id");
        synchronized (this) {
            return id == null ? null : sessionById(id);
        }
    }

    private Session sessionById(String id) {
        try {
            return sessions.get(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The single "Field eq value" condition of $filter ('quoted' values unquoted), or an empty map. */
    private static Map<String, String> filter(HttpExchange exchange) {
        Map<String, String> condition = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return condition;
        }
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at < 0 || !decode(pair.substring(0, at)).equals("$filter")) {
                continue;
            }
            Matcher matcher = FILTER.matcher(decode(pair.substring(at + 1)));
            if (matcher.matches()) {
                String value = matcher.group(2);
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1).replace("''", "'");
                }
                condition.put(matcher.group(1), value);
            }
        }
        return condition;
    }

    /** Percent-decoding that keeps '+' (the client's template expansion leaves it raw). */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> List<T> page(List<T> list, Map<String, String> query) {
        int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;
        int from = Math.min(skip, list.size());
        return new ArrayList<>(list.subList(from, (int) Math.min((long) from + top, list.size())));
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body == null ? null : body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Integer integer(JsonObject body, String key) {
        JsonElement value = body == null ? null : body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }
}
