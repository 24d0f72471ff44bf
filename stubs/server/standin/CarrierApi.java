// Stand-in for the carrier's services: phone sign-in, operator look-up, billing, analytics, promotions and interested users.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The carrier's services, state in memory:
 * <ul>
 * <li>https://app.chat-host.example/tenant/api/phoneAuthentication: CheckCarrierId, start (sends a
 * 6-digit code by "SMS"), validate (the authentication key for the right code).</li>
 * <li>https://login.example/api/vivo: the operator look-up (getUserTokenUrl, the subscriber url
 * (on http), getUserMSISDN); it knows the caller's line only when a test declares one.</li>
 * <li>https://messaging.example/api/appSubscription: billing. Every charge fails, so a subscription
 * made here stays unpaid.</li>
 * <li>https://app.chat-host.example/tenant/api/analytics/appSuggestions, from suggestions.json.</li>
 * <li>https://messaging.example/api/promotion: the current promotion and its page.</li>
 * <li>https://app.messaging-backend.example/carrier/api/GoogleDriveAPI: interested numbers and
 * users' suggestions.</li>
 * </ul>
 */
public final class CarrierApi {
    /** The carrier id of the numbers this carrier serves. */
    public static final short CARRIER_ID = 25;
    public static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000;

    private static final String SUGGESTIONS_FILE = "stubs/server/standin/suggestions.json";
    private static final String SUBSCRIBER_URL = "http://login.example/api/vivo/subscriber/";
    private static final String PROMOTION_PAGE_URL = "https://messaging.example/api/promotion/page/";

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();

    // Phone sign-in: the code last sent to each number, and the keys handed out.
    private final Map<String, SentCode> sentCodes = new HashMap<>();
    /** The authentication key last handed out for each number (11 digits, as the app sends it). */
    public final Map<String, UUID> authenticationKeys = new ConcurrentHashMap<>();

    // Operator look-up.
    private String networkLine;
    private String networkImeisv;
    private final Set<String> lookups = new HashSet<>();
    private final Map<String, String> userTokens = new HashMap<>();

    // Billing.
    /** The subscription of each line, keyed by its profile identifier ("55" + number). */
    public final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final Map<Integer, Package> packages = new LinkedHashMap<>();
    private int lastIdSubscription;

    /** The options of appSuggestions, read from suggestions.json at start. */
    public final List<String> appSuggestions = new CopyOnWriteArrayList<>();

    // Promotions: every one published so far (their pages stay up), and the current one.
    private final Map<Integer, Promotion> promotions = new ConcurrentHashMap<>();
    private volatile Promotion promotion;

    /** The numbers saved by GetSaveInterestedNumber, in order. */
    public final List<InterestedNumber> interestedNumbers = new CopyOnWriteArrayList<>();
    /** The suggestions saved by SaveUsersSuggestion (one without text is refused), in order. */
    public final List<Suggestion> suggestions = new CopyOnWriteArrayList<>();

    CarrierApi(StandInServer server) throws IOException {
        this.server = server;
        packages.put(3613, new Package(3613, "Semanal", 2.99));
        packages.put(3376, new Package(3376, "Mensal", 4.99));
        try (Reader in = new InputStreamReader(new FileInputStream(SUGGESTIONS_FILE), StandardCharsets.UTF_8)) {
            for (JsonElement option : JsonParser.parseReader(in).getAsJsonArray()) {
                appSuggestions.add(option.getAsString());
            }
        }

        server.https("/tenant/api/phoneAuthentication", this::phoneAuthentication);
        server.http("/api/vivo", this::operator);
        server.https("/api/vivo", this::operator);
        server.https("/api/appSubscription", this::billing);
        server.https("/tenant/api/analytics", this::analytics);
        server.https("/api/promotion", this::promotions);
        server.https("/carrier/api/GoogleDriveAPI", this::interestedUsers);
    }

    // ---- Phone sign-in ----------------------------------------------------------------------

    private void phoneAuthentication(HttpExchange exchange) throws IOException {
        String path = Http.subPath(exchange);
        Map<String, String> query = Http.query(exchange);
        if (path.equals("CheckCarrierId")) {
            Http.json(exchange, 200, phoneInfo(query.get("msisdn")));
        } else if (path.equals("start")) {
            start(query.get("phoneNumber"));
            Http.empty(exchange, 200);
        } else if (path.equals("validate")) {
            validate(exchange, query.get("phoneNumber"), query.get("code"));
        } else {
            Http.empty(exchange, 404);
        }
    }

    /**
     * The carrier rule: a number is its area code (2 digits, neither of them 0) and the line, 8
     * digits, with a 9 in front when the number has 11 digits. Anything else is malformed
     * (CarrierId -2). A well-formed number whose 8-digit line starts with 9 or 8 belongs to this
     * carrier (25); one starting with any other digit belongs to another carrier (-1).
     */
    private static PhoneInfo phoneInfo(String msisdn) {
        PhoneInfo info = new PhoneInfo();
        if (msisdn == null || !msisdn.matches("[1-9]{2}9?\\d{8}")) {
            info.carrierId = -2;
            return info;
        }
        String area = msisdn.substring(0, 2);
        String line = msisdn.substring(2);
        info.nationalFormat = "(" + area + ") " + line.substring(0, line.length() - 4) + "-" + line.substring(line.length() - 4);
        char first = line.charAt(line.length() - 8);
        if (first == '9' || first == '8') {
            info.carrierName = "Operadora " + CARRIER_ID;
            info.carrierId = CARRIER_ID;
        } else {
            info.carrierName = "Outra operadora";
            info.carrierId = -1;
        }
        return info;
    }

    /** Makes a new 6-digit code for the number, valid for 10 minutes, and "sends" it by SMS. */
    private synchronized void start(String phoneNumber) {
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(phoneNumber, new SentCode(code, System.currentTimeMillis() + CODE_LIFETIME_MILLIS));
    }

    /** The key for the number's code: 410 once the code has expired, 401 for any other code or no code. */
    private synchronized void validate(HttpExchange exchange, String phoneNumber, String code) throws IOException {
        SentCode sent = sentCodes.get(phoneNumber);
        if (sent != null && sent.expiresAt <= System.currentTimeMillis()) {
            Http.empty(exchange, 410);
        } else if (sent == null || !sent.code.equals(code)) {
            Http.empty(exchange, 401);
        } else {
            sentCodes.remove(phoneNumber);
            UUID key = UUID.randomUUID();
            authenticationKeys.put(phoneNumber, key);
            Http.json(exchange, 200, key.toString());
        }
    }

    /** The code of the last SMS sent to the number (as the app sent it to start), or null. */
    public synchronized String lastCodeSentTo(String phoneNumber) {
        SentCode sent = sentCodes.get(phoneNumber);
        return sent == null ? null : sent.code;
    }

    /** Moves the clock of every code sent so far forward, e.g. by CODE_LIFETIME_MILLIS to expire them. */
    public synchronized void ageCodes(long millis) {
        for (SentCode sent : sentCodes.values()) {
            sent.expiresAt -= millis;
        }
    }

    // ---- Operator look-up ---------------------------------------------------------------------

    /**
     * Declares the line the operator sees the caller on (area code and number, without the country
     * code, e.g. "11987654321"); null declares none, and then the subscriber url answers without a
     * UserToken header.
     */
    public synchronized void setNetworkLine(String phoneNumber) {
        networkImeisv = phoneNumber == null ? null : String.format("%08d%08d", random.nextInt(100000000), random.nextInt(100000000));
        networkLine = phoneNumber;
    }

    private synchronized void operator(HttpExchange exchange) throws IOException {
        String path = Http.subPath(exchange);
        Map<String, String> query = Http.query(exchange);
        if (path.equals("getUserTokenUrl")) {
            String lookup = UUID.randomUUID().toString();
            lookups.add(lookup);
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("SubscriberUrl", SUBSCRIBER_URL + lookup);
            Http.json(exchange, 200, answer);
        } else if (path.startsWith("subscriber/")) {
            if (!lookups.remove(path.substring("subscriber/".length()))) {
                Http.empty(exchange, 404);
            } else if (networkLine == null) {
                Http.json(exchange, 200, "unidentified");
            } else {
                String token = UUID.randomUUID().toString();
                userTokens.put(token, networkLine);
                exchange.getResponseHeaders().set("UserToken", token);
                Http.json(exchange, 200, "identified");
            }
        } else if (path.equals("getUserMSISDN")) {
            String line = userTokens.get(query.get("userToken"));
            if (line == null) {
                Http.empty(exchange, 404);
            } else {
                Map<String, String> answer = new LinkedHashMap<>();
                answer.put("MSISDN", "55" + line);
                answer.put("IMEISV", networkImeisv);
                Http.json(exchange, 200, answer);
            }
        } else {
            Http.empty(exchange, 404);
        }
    }

    // ---- Billing ------------------------------------------------------------------------------

    private void billing(HttpExchange exchange) throws IOException {
        String[] path = Http.subPath(exchange).split("/");
        String method = exchange.getRequestMethod();
        if (path.length == 2 && path[0].equals("formatNumber") && method.equals("GET")) {
            Http.json(exchange, 200, "55" + path[1]);
        } else if (path.length == 2 && path[0].equals("package") && method.equals("GET")) {
            Package found = packages.get(Integer.valueOf(path[1]));
            if (found == null) {
                Http.empty(exchange, 404);
            } else {
                Http.json(exchange, 200, found);
            }
        } else {
            // The chat module is asked outside this module's lock: it calls canTalk/isUnpaid under its own.
            String line = lineOf(path[0]);
            if (line == null) {
                Http.empty(exchange, 401);
            } else {
                billingFor(exchange, path, method, line);
            }
        }
    }

    private synchronized void billingFor(HttpExchange exchange, String[] path, String method, String line) throws IOException {
        Map<String, String> query = Http.query(exchange);
        Subscription subscription = subscriptions.get(line);
        String action = path.length == 2 ? path[1] : "";
        long now = System.currentTimeMillis();
        if (path.length == 1 && method.equals("GET")) {
            if (subscription == null) {
                Http.empty(exchange, 404);
            } else {
                Http.json(exchange, 200, subscription);
            }
        } else if (action.equals("checkMaxSubscriptionReached") && method.equals("GET")) {
            // What the app reads as "can have a trial": the line never had a subscription.
            Http.json(exchange, 200, subscription == null);
        } else if (action.equals("subscribe") && method.equals("POST")) {
            Package chosen = packages.get(Integer.valueOf(query.get("idPackage")));
            if (chosen == null) {
                Http.empty(exchange, 404);
            } else if (subscription != null && Boolean.TRUE.equals(subscription.hasToRenew)) {
                Http.empty(exchange, 409);
            } else {
                // The first charge is due now and fails: the subscription stays pending, with no day paid.
                Subscription made = new Subscription();
                made.idSubscription = ++lastIdSubscription;
                made.idPackage = chosen.idPackage;
                made.subscriptionDate = now;
                made.isTrial = false;
                made.isPending = true;
                made.lastTransactionDate = now;
                made.nextTransactionDate = now;
                made.hasToRenew = true;
                made.canHaveTrial = false;
                subscriptions.put(line, made);
                Http.empty(exchange, 200);
            }
        } else if (action.equals("retryChargeSubscribe") && method.equals("POST")) {
            Package chosen = packages.get(Integer.valueOf(query.get("idPackage")));
            if (subscription == null || chosen == null) {
                Http.empty(exchange, 404);
            } else if (!Boolean.TRUE.equals(subscription.hasToRenew) || !Boolean.TRUE.equals(subscription.isPending)) {
                Http.empty(exchange, 409);
            } else {
                // Charged again for the package asked, and failed again.
                subscription.idPackage = chosen.idPackage;
                subscription.lastTransactionDate = now;
                Http.empty(exchange, 200);
            }
        } else if (action.equals("reactivate") && method.equals("POST")) {
            if (subscription == null) {
                Http.empty(exchange, 404);
            } else {
                if (!Boolean.TRUE.equals(subscription.hasToRenew)) {
                    subscription.hasToRenew = true;
                    if (subscription.nextTransactionDate == null || subscription.nextTransactionDate < now) {
                        // No day left: renewing charges now, and the charge fails.
                        subscription.isPending = true;
                        subscription.lastTransactionDate = now;
                        subscription.nextTransactionDate = now;
                    }
                }
                Http.empty(exchange, 200);
            }
        } else if (action.equals("unsubscribe") && method.equals("DELETE")) {
            if (subscription == null) {
                Http.empty(exchange, 404);
            } else {
                subscription.hasToRenew = false;
                Http.empty(exchange, 200);
            }
        } else {
            Http.empty(exchange, 404);
        }
    }

    /** The profile identifier the chat session was made with, or null. */
    private String lineOf(String idSession) {
        UUID id;
        try {
            id = UUID.fromString(idSession);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return server.chat.profileIdentifierOf(id);
    }

    /** Whether the line may talk: its subscription is active, trial, or cancelled with days left. */
    public boolean canTalk(String profileIdentifier) {
        Status status = statusOf(subscriptions.get(profileIdentifier));
        return status == Status.ACTIVE || status == Status.TRIAL || status == Status.CANCELLED_LEFT_DAYS;
    }

    /** Whether the line has a subscription that is pending or cancelled with no day left. */
    public boolean isUnpaid(String profileIdentifier) {
        Status status = statusOf(subscriptions.get(profileIdentifier));
        return status == Status.PENDING || status == Status.CANCELLED;
    }

    private enum Status { ACTIVE, TRIAL, PENDING, CANCELLED_LEFT_DAYS, CANCELLED }

    /** The status the app gives the subscription (models/Subscription.getStatus), null for none. */
    private static Status statusOf(Subscription s) {
        if (s == null) {
            return null;
        }
        if (Boolean.TRUE.equals(s.hasToRenew)) {
            return Boolean.TRUE.equals(s.isPending) ? Status.PENDING
                    : Boolean.TRUE.equals(s.isTrial) ? Status.TRIAL : Status.ACTIVE;
        }
        return s.nextTransactionDate != null && s.nextTransactionDate < System.currentTimeMillis()
                ? Status.CANCELLED : Status.CANCELLED_LEFT_DAYS;
    }

    // ---- Analytics ----------------------------------------------------------------------------

    private void analytics(HttpExchange exchange) throws IOException {
        if (Http.subPath(exchange).equals("appSuggestions")) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("Options", appSuggestions);
            Http.json(exchange, 200, answer);
        } else {
            Http.empty(exchange, 404);
        }
    }

    // ---- Promotions ---------------------------------------------------------------------------

    /** Makes this the current promotion; its PromotionUrl is its page on this stand-in. */
    public void setPromotion(int promotionId, long startDate, long endDate, int maxShowingTimes) {
        Promotion made = new Promotion();
        made.promotionId = promotionId;
        made.startDate = startDate;
        made.endDate = endDate;
        made.maxShowingTimes = maxShowingTimes;
        made.promotionUrl = PROMOTION_PAGE_URL + promotionId;
        promotions.put(promotionId, made);
        promotion = made;
    }

    /** Leaves no current promotion (the pages of earlier ones stay up). */
    public void clearPromotion() {
        promotion = null;
    }

    private void promotions(HttpExchange exchange) throws IOException {
        String path = Http.subPath(exchange);
        Promotion current = promotion;
        if (path.equals("promotion")) {
            if (current == null) {
                Http.empty(exchange, 200);
            } else {
                Http.json(exchange, 200, current);
            }
        } else if (path.matches("page/\\d{1,9}") && promotions.containsKey(Integer.valueOf(path.substring(5)))) {
            Promotion shown = promotions.get(Integer.valueOf(path.substring(5)));
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Promo\u00e7\u00e3o " + shown.promotionId
                    + "</title></head><body><h1>Promo\u00e7\u00e3o " + shown.promotionId + "</h1></body></html>";
            Http.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            Http.empty(exchange, 404);
        }
    }

    // ---- Interested users and suggestions -----------------------------------------------------

    private void interestedUsers(HttpExchange exchange) throws IOException {
        String path = Http.subPath(exchange);
        String method = exchange.getRequestMethod();
        if (path.equals("GetSaveInterestedNumber") && method.equals("GET")) {
            Map<String, String> query = Http.query(exchange);
            InterestedNumber number = new InterestedNumber();
            number.phoneNumber = query.get("phoneNumber");
            number.carrierId = query.get("carrierId");
            interestedNumbers.add(number);
            Http.empty(exchange, 200);
        } else if (path.equals("SaveUsersSuggestion") && method.equals("POST")) {
            Suggestion suggestion = Http.body(exchange, Suggestion.class);
            if (suggestion.suggestion == null || suggestion.suggestion.trim().isEmpty()) {
                // A suggestion without text is refused, with the error the app checks for.
                Http.empty(exchange, 500);
                return;
            }
            int number;
            synchronized (suggestions) {
                suggestions.add(suggestion);
                number = suggestions.size();
            }
            // The body is the number the suggestion was saved under, as a JSON string.
            Http.json(exchange, 200, String.valueOf(number));
        } else {
            Http.empty(exchange, 404);
        }
    }

    // ---- Wire types ---------------------------------------------------------------------------

    /** A line's subscription as the app reads it (models/Subscription); dates are epoch millis. */
    public static final class Subscription {
        @SerializedName("IdSubscription")
        public Integer idSubscription;
        @SerializedName("IdPackage")
        public Integer idPackage;
        @SerializedName("SubscriptionDate")
        public Long subscriptionDate;
        @SerializedName("IsTrial")
        public Boolean isTrial;
        @SerializedName("IsPending")
        public Boolean isPending;
        @SerializedName("LastTransactionDate")
        public Long lastTransactionDate;
        @SerializedName("NextTransactionDate")
        public Long nextTransactionDate;
        @SerializedName("LastSuccessBillingDate")
        public Long lastSuccessBillingDate;
        @SerializedName("HasToRenew")
        public Boolean hasToRenew;
        @SerializedName("ExpirationDate")
        public Long expirationDate;
        @SerializedName("CanHaveTrial")
        public Boolean canHaveTrial;
    }

    static final class Package {
        @SerializedName("IdPackage")
        final int idPackage;
        @SerializedName("Name")
        final String name;
        @SerializedName("Price")
        final double price;

        Package(int idPackage, String name, double price) {
            this.idPackage = idPackage;
            this.name = name;
            this.price = price;
        }
    }

    static final class PhoneInfo {
        @SerializedName("NationalFormat")
        String nationalFormat;
        @SerializedName("CarrierName")
        String carrierName;
        @SerializedName("CarrierId")
        short carrierId;
    }

    /** The promotion as the app reads it (clients/models/Promotion); dates are epoch millis. */
    public static final class Promotion {
        @SerializedName("PromotionId")
        public int promotionId;
        @SerializedName("StartDate")
        public long startDate;
        @SerializedName("EndDate")
        public long endDate;
        @SerializedName("MaxShowingTimes")
        public int maxShowingTimes;
        @SerializedName("PromotionUrl")
        public String promotionUrl;
    }

    public static final class InterestedNumber {
        public String phoneNumber;
        public String carrierId;
    }

    /** A user's suggestion as the app sends it (models/Suggestion). */
    public static final class Suggestion {
        public String email;
        public String name;
        public String phoneNumber;
        public int rank;
        public String suggestion;
    }

    private static final class SentCode {
        final String code;
        long expiresAt;

        SentCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }
}
