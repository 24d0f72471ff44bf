package net.ralnera.vivo_chat.services;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.Profile;
import net.ralnera.vivo_chat.models.ProfileMetadata;
import net.ralnera.vivo_chat.models.Room;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Room and account look-ups over the chat backend. Except for exitRoomAsync, every method blocks
 * on the network, so callers run them in the background, and every failure reaches the caller as
 * the RestTemplate exception (for example HttpClientErrorException with the status).
 */
@EBean
public class ChatManager {

    private static final String TAG = ChatManager.class.getSimpleName();

    /**
     * Personal and geo rooms both live in this category.
     */
    private static final int PERSONAL_ROOMS_CATEGORY_ID = 1;

    /**
     * Profile metadata by user name, shared by every instance and kept until resetCache. Avatars
     * ask for it from many background threads at once.
     */
    private static final Map<String, ProfileMetadata> profileMetadataCache = new ConcurrentHashMap<>();

    @RestService
    ChatClient chatClient;

    @Bean(SessionManagerImpl.class)
    SessionManager sessionManager;

    @Bean
    IrisChatManager irisChatManager;

    @App
    ChatApplication chatApplication;

    @Pref
    ChatPreferences_ preferences;

    /**
     * Called on entering a room, so avatars changed meanwhile are fetched again.
     */
    public static void resetCache() {
        profileMetadataCache.clear();
    }

    public Room fetchRoom(Integer roomId) {
        setSessionHeader();
        return chatClient.getRoom(roomId);
    }

    /**
     * With a room id above 0 the user is first looked for among the room's accounts; otherwise,
     * or when not found there, among the online accounts. Returns null when nobody has that name.
     */
    public Account fetchAccountOf(String userName, Integer roomId) {
        if (roomId != null && roomId > 0) {
            setSessionHeader();
            Account account = findByUserName(chatClient.getOnlineAccountsByRoom(roomId), userName);
            if (account != null) {
                return account;
            }
        }
        return fetchAccountOf(userName);
    }

    public Account fetchAccountOf(String userName) {
        setSessionHeader();
        return findByUserName(chatClient.getOnlineAccounts(userName), userName);
    }

    /**
     * The first profile of the user's account, or null when the account or its profile is not
     * found.
     */
    public Profile fetchProfileOf(String userName, Integer roomId) {
        Account account = fetchAccountOf(userName, roomId);
        if (account == null) {
            return null;
        }

        List<Profile> profiles = chatClient.getProfilesByIdAccount(account.idAccount);
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /**
     * Null, and nothing cached, when the user has no profile.
     */
    public ProfileMetadata getProfileMetadataFromCacheOrFetch(String userName, int roomId) {
        ProfileMetadata profileMetadata = profileMetadataCache.get(userName);
        if (profileMetadata == null) {
            Profile profile = fetchProfileOf(userName, roomId);
            if (profile != null) {
                profileMetadata = profile.getTypedProfileMetadata();
                profileMetadataCache.put(userName, profileMetadata);
            }
        }
        return profileMetadata;
    }

    /**
     * Leaves the current room. The room id is read at once, because callers clear the current
     * room right after this returns; only the request itself runs in the background. The stored
     * last room is cleared too, so an invitation to this room is no longer taken for the room
     * the user is in.
     */
    public void exitRoomAsync() {
        Integer roomId = chatApplication.getCurrentRoomId();
        if (roomId != null) {
            preferences.lastRoomId().remove();
            leaveRoom(roomId);
        }
    }

    /**
     * A failure is only logged: the user has already left the screen, and the server drops the
     * session from the room when the session ends.
     */
    @Background
    void leaveRoom(int roomId) {
        try {
            setSessionHeader();
            chatClient.leaveRoom(roomId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to leave room " + roomId, e);
        }
    }

    /**
     * Runs on the caller's thread and returns the new room's id. A taken name
     * comes back as 409 and a rejected one as 400.
     */
    public int createPersonalRoom(String roomName) {
        Room room = new Room();
        room.setName(roomName);
        room.idCategory = PERSONAL_ROOMS_CATEGORY_ID;
        room.idAccountOwner = preferences.accountId().get();

        setSessionHeader();
        return chatClient.createPersonalRoom(room);
    }

    /**
     * Creates the room like a personal one, then publishes it on Iris at the user's stored
     * location as "id#name", so nearby users find it. Without a stored location the room is
     * created but not published.
     */
    public int createGeoRoom(String roomName) {
        int roomId = createPersonalRoom(roomName);

        if (preferences.hasUserLocation().get()) {
            double latitude = Double.parseDouble(preferences.latitudeUserLocation().get());
            double longitude = Double.parseDouble(preferences.longitudeUserLocation().get());
            if (!irisChatManager.createGeoRoomLocation(String.valueOf(roomId), roomName, latitude, longitude)) {
                Log.w(TAG, "Geo room " + roomId + " was created but its location was not published");
            }
        }
        return roomId;
    }

    /**
     * Each injected ChatClient keeps its own headers, so the session id is set before every call.
     */
    private void setSessionHeader() {
        chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionManager.getCachedSessionId().toString());
    }

    private static Account findByUserName(List<Account> accounts, String userName) {
        for (Account account : accounts) {
            if (account.userName.equals(userName)) {
                return account;
            }
        }
        return null;
    }
}
