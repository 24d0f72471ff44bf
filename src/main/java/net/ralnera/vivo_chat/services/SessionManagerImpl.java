/*
 * Keeps one chat session id for the app. It reuses the id stored in preferences while the server
 * still accepts it. Otherwise it creates a new session, first creating an anonymous account when
 * no credentials are stored. Each adopted id is saved to preferences and set as a header on the
 * chat client, so later REST calls carry it. getSessionId then makes sure a SessionService is
 * started for that id and bound, and serviceConnection keeps sessionService in step with the
 * binding. closeSession stops the service, closes the session on the server and clears the id in
 * memory and in preferences.
 */
package net.ralnera.vivo_chat.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Random;
import java.util.UUID;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.clients.SubscriptionClient;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.Session;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.IntegerRes;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Implement a SessionManager.
 */
@EBean(scope = EBean.Scope.Singleton)
public class SessionManagerImpl implements SessionManager {

    private static final String TAG = SessionManagerImpl.class.getSimpleName();
    /**
     * The loop runs the count from 0 up to this value inclusive, so account creation is tried at
     * most six times.
     */
    private final int TRY_NICKNAME_MAX_COUNT = 5;

    @App
    ChatApplication chatApplication;
    @RootContext
    Context applicationContext;
    @RestService
    ChatClient chatClient;
    @RestService
    SubscriptionClient subscriptionClient;
    @Bean
    IrisChatManager irisChatManager;
    @Pref
    ChatPreferences_ preferences;
    /**
     * These three resource integers are copied into every new Session; idInterface is narrowed to
     * a byte there.
     */
    @IntegerRes(R.integer.id_profile_type)
    Integer idProfileType;
    @IntegerRes(R.integer.id_interface)
    Integer idInterface;
    @IntegerRes(R.integer.id_store)
    Integer idStore;

    /**
     * Set only through serviceConnection or cleared by this class; null until a bind completes.
     */
    private SessionService sessionService;
    /**
     * In-memory copy of the active session id; null before the first lookup and after
     * closeSession.
     */
    private UUID sessionId;
    /**
     * bindService is called with flag 0, so binding does not create the service;
     * onServiceConnected arrives only once the started service exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sessionService = ((SessionService.SessionBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            sessionService = null;
        }
    };

    /**
     * Synchronized so concurrent callers do not create two sessions or start the service twice.
     * Each call either creates a session or asks the server whether the stored id is valid, so
     * every call makes at least one network request.
     */
    @Override
    public synchronized UUID getSessionId() {
        if (sessionId == null && !preferences.activeSessionId().exists())
            updateActiveSession(); // creates a new session and sets sessionId
        else
            validateActiveSession(); // reuses the stored session if valid, otherwise creates a new one

        // A bound service running a different session is stopped and unbound, and the started flag
        // cleared without waiting for its onDestroy, so the block below starts one for the current id.
        if (sessionService != null && sessionService.getSessionId() != null && !sessionService.getSessionId().equals(sessionId)) {
            stopAndUnbindService();
            sessionService = null;
            chatApplication.setSessionServiceStarted(false);
        }

        // The started flag is set before the start intent so a second call does not connect twice.
        // SessionService.onDestroy clears it, and so does the replacement above.
        if (!chatApplication.isSessionServiceStarted() && sessionId != null) {
            chatApplication.setSessionServiceStarted(true);
            SessionService_.intent(applicationContext)
                    .action(SessionService.ACTION_CONNECT)
                    .extra(SessionService.EXTRA_SESSION_ID, sessionId)
                    .start();
        }

        // Binding is tried whenever no binder is held, even when the start above was skipped.
        if (sessionService == null)
            applicationContext.bindService(SessionService_.intent(applicationContext).get(), serviceConnection, 0);

        return sessionId;
    }

    @Override
    public UUID getCachedSessionId() {
        // Skips the network round trip of getSessionId once an id is held; the first call still
        // takes the full path.
        return sessionId != null ? sessionId : getSessionId();
    }

    @Override
    public void closeSession() {
        // Nothing happens when no id is held in memory, even if preferences still store one.
        if (sessionId != null) {
            // The service is stopped before the server call, so it stops even when that call
            // fails.
            stopAndUnbindService();

            try {
                chatClient.closeSession();
            } catch (HttpClientErrorException ex) {
                // Unauthorized or not found means the server no longer knows the session, so it
                // counts as closed. Other errors are rethrown, and the finally block clears local
                // state in every case.
                if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED || ex.getStatusCode() == HttpStatus.NOT_FOUND) {
                    return;
                }
                throw ex;
            } finally {
                sessionId = null;
                if (preferences.activeSessionId().exists())
                    preferences.activeSessionId().remove();
            }
        }
    }

    /**
     * An unparsable stored value leaves activeSessionId null and is treated like an id the server
     * rejects: the stored value is removed and a new session is created. A valid id ends in the
     * same state that createNewSession leaves: it is held in memory, stored in preferences and set
     * as the header.
     */
    private void validateActiveSession() {
        UUID activeSessionId = null;

        try {
            activeSessionId = UUID.fromString(preferences.activeSessionId().get());
        } catch (IllegalArgumentException ignored) {
        }

        // Because of short-circuiting, isValidSession is only called for a parsable id.
        if (activeSessionId == null || !chatClient.isValidSession(activeSessionId)) {
            preferences.activeSessionId().remove();
            updateActiveSession();
        } else {
            sessionId = activeSessionId;
            preferences.activeSessionId().put(sessionId.toString());
            chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionId.toString());
        }
    }

    private void updateActiveSession() {
        // An account is created only when both user name and password are missing; if just one is
        // stored, createNewSession gets the stored credentials as they are.
        if (!preferences.userName().exists() && !preferences.password().exists()) {
            boolean isNickNameFound = false;
            String nickName = "Anonimo";
            Random rand = new Random();

            // Each attempt draws a fresh suffix from 0 to 99999. For example, a name ending in
            // 4821 that returns a conflict is followed by a try with another random suffix.
            for (int tryNicknameCount = 0; (tryNicknameCount <= TRY_NICKNAME_MAX_COUNT) && !isNickNameFound; tryNicknameCount++) {

                Account account = new Account();

                account.userName = nickName + rand.nextInt(100000);
                account.password = applicationContext.getString(R.string.default_password);
                account.idStore = idStore;

                try {
                    int accountId = chatClient.createAccount(account);

                    // Credentials are stored only after the server accepts the account, so a
                    // failed attempt leaves preferences unchanged.
                    preferences.password().put(account.password);
                    preferences.userName().put(account.userName);
                    preferences.accountId().put(accountId);
                    isNickNameFound = true;
                } catch (HttpClientErrorException ex) {
                    // Only a conflict status is retried; any other client error ends account
                    // creation at once.
                    if (!isNickAlreadyInUse(ex)) {
                        throw ex;
                    }
                }
            }

            // Reached after six conflicts in a row.
            if (!isNickNameFound) {
                throw new IllegalStateException("The 'account' can't be created anonymously");
            }
        }

        createNewSession(preferences.userName().get(), preferences.password().get());
    }

    /**
     * The reference is cleared here because onServiceDisconnected is not called for an explicit
     * unbind. The stop intent is sent only while the app flag says the service was started.
     */
    private void stopAndUnbindService() {
        if (sessionService != null) {
            applicationContext.unbindService(serviceConnection);
            sessionService = null;
        }

        if (chatApplication.isSessionServiceStarted()) {
            SessionService_.intent(applicationContext).stop();
        }
    }

    /**
     * Builds the request from the given credentials, the phone number from preferences as
     * formatted by the subscription client, and the resource ids.
     */
    private void createNewSession(String userName, String password) {
        irisChatManager.setNickname();

        Session session = new Session();

        session.userName = userName;
        session.password = password;
        session.profileIdentifier = subscriptionClient.formatNumber(preferences.phoneNumber().get());
        session.idProfileType = idProfileType;
        session.idStore = idStore;
        session.idInterface = idInterface.byteValue();
        session.callbackUri = "https://app.chatserver.example/portal/api/events";

        // If createSession throws, sessionId and the stored id keep their earlier values.
        sessionId = chatClient.createSession(session);

        preferences.activeSessionId().put(sessionId.toString());
        chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionId.toString());
    }

    private boolean isNickAlreadyInUse(HttpClientErrorException ex) {
        return ex.getStatusCode() == HttpStatus.CONFLICT;
    }
}
