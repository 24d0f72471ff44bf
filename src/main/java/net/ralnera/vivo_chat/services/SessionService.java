/*
 * Android service that owns the live chat connections of one session. A connect intent records the
 * session id, builds a SignalR connection and, when the multimedia resource flag is on, a Lime
 * connection, then connects them on a background thread. If at least one connects, the service
 * enters the foreground with an ongoing notification; otherwise it opens the no-connection screen.
 * The disconnect action, sent by start intent or by broadcast from the notification button,
 * disconnects every connection and stops the service. Clients bind through SessionBinder to read
 * the session id and connections, and the app-wide started flag is set on a successful connect and
 * cleared in onDestroy.
 */
package net.ralnera.vivo_chat.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.MainActivity_;
import net.ralnera.vivo_chat.activities.NoConnectionActivity_;
import net.ralnera.vivo_chat.clients.BroadcastChatListener;
import net.ralnera.vivo_chat.clients.Connection;
import net.ralnera.vivo_chat.clients.LimeConnection;
import net.ralnera.vivo_chat.clients.LimeConnection_;
import net.ralnera.vivo_chat.clients.SignalRConnection;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.BooleanRes;

/**
 * Defines a service that handles a chat session.
 */
@SuppressLint("Registered")
@EService
public class SessionService extends Service implements Connection.ConnectionListener {

    /**
     * Carries the session UUID as a Serializable; it is read back with getSerializableExtra.
     */
    public static final String EXTRA_SESSION_ID = "net.ralnera.vivo_chat.services.SesssionService.sessionId";
    public static final String ACTION_CONNECT = "net.ralnera.vivo_chat.services.SesssionService.connect";
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = SessionService.class.getSimpleName();

    @BooleanRes(R.bool.enable_multimedia_room)
    boolean shouldEnableMultimediaRoom;

    /**
     * A new list is built on each connect action; it is null until the first one, and
     * getConnections and beginDisconnect both allow for that.
     */
    private List<Connection> connections;
    private UUID sessionId;

    private final IBinder binder = new SessionBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Skips a disconnect that the disconnect action or broadcast has already begun; any other
        // destruction still disconnects.
        if (!isStopping)
            beginDisconnect();

        ((ChatApplication) getApplication()).setSessionServiceStarted(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startMode;
        // The system delivers a null intent when it restarts a sticky service; that case is logged
        // and returns START_REDELIVER_INTENT.
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals(ACTION_CONNECT)) {

                sessionId = (UUID) intent.getSerializableExtra(EXTRA_SESSION_ID);
                URI irisUri = null;

                try {
                    irisUri = new URI("net.tcp://iris.chatserver.example:55321");
                } catch (URISyntaxException e) {
                    Log.e(TAG, "Invalid Iris uri", e);
                }

                // The SignalR connection is always first in the list.
                connections = new ArrayList<>();
                connections.add(new SignalRConnection(sessionId, "https://app.chatserver.example/portal", new BroadcastChatListener(this)));

                if (shouldEnableMultimediaRoom) {
                    LimeConnection limeConnection = LimeConnection_.getInstance_(this);
                    limeConnection.setServerUri(irisUri);
                    connections.add(limeConnection);
                }

                beginConnect();

            } else if (intent.getAction() != null && intent.getAction().equals("net.ralnera.vivo_chat.services.SesssionService.disconnect")) {

                isStopping = true;
                beginDisconnect();

            }

            // Handled and unknown actions alike return START_STICKY.
            startMode = START_STICKY;

        } else {

            Log.e(TAG, "Null intent received");
            startMode = START_REDELIVER_INTENT;

        }
        return startMode;
    }

    @Background
    void beginConnect() {
        boolean hasConnection = false;

        for (Connection connection : connections) {
            try {
                connection.setListener(this);
                connection.connect();
                hasConnection = true;
            } catch (Exception ex) {
                Log.e(TAG, "Ocorreu um erro ao connectar ao " + connection.getClass().getSimpleName(), ex);
            }
        }

        // The new Exception only marks failure; each cause was already logged above.
        if (!hasConnection)
            endConnect(new Exception());
        else
            endConnect(null);
    }

    @UiThread
    void endConnect(Exception exception) {
        if (exception == null) {
            Notification notification = getNotification(this);
            startForeground(NOTIFICATION_ID, notification);
            ChatApplication chatApplication = (ChatApplication) getApplication();
            chatApplication.setSessionServiceStarted(true);
        } else {
            Log.e(TAG, "An error occurred while connecting", exception);
            showConnectionFailedMessage(exception);
        }
    }

    /**
     * Static, so the notification can be built without a service instance. Tapping its body
     * reopens the main activity and clears the activities above it. The action button broadcasts
     * the disconnect action that onDisconnect receives.
     */
    public static Notification getNotification(Context context) {
        Bitmap bmNotification = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_vivo_chat);

        Intent content = new Intent(context, MainActivity_.class);
        content.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, content, 0);

        Intent intent = new Intent();
        intent.setAction("net.ralnera.vivo_chat.services.SesssionService.disconnect");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);

        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.connected))
                .setSmallIcon(R.drawable.ic_small_vivo_chat)
                .setLargeIcon(bmNotification)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_exit_to_app_grey600_18dp, context.getString(R.string.navigation_disconnect), pendingIntent)
                .build();
    }

    @Background
    void beginDisconnect() {
        if (connections != null) {
            for (Connection connection : connections) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    Log.e(TAG, "Ocorreu um erro ao desconectar " + connection.getClass().getSimpleName(), ex);
                }
            }
        }

        stopForeground(true);
        stopSelf();

        endDisconnect();
    }

    @UiThread
    void endDisconnect() {
        clearNotification();

        Intent intent = new Intent();
        intent.setAction("net.ralnera.vivo_chat.services.SesssionService.disconnect");
    }

    /**
     * Null until a connect action is handled; SessionManagerImpl compares it with its own id to
     * decide whether to replace the service.
     */
    public UUID getSessionId() {
        return sessionId;
    }

    @Override
    public void onConnectionFailed(Connection sender, Exception e) {
        showConnectionFailedMessage(e);
    }

    @Override
    public void onDisconnected(Connection sender) {
        // Only the SignalR connection ending stops the service; a Lime disconnect alone leaves it
        // running.
        if (sender instanceof SignalRConnection) {
            stopForeground(true);
            stopSelf();
        }
    }

    @UiThread
    void showConnectionFailedMessage(Exception exception) {
        Intent intent = new Intent(getBaseContext(), NoConnectionActivity_.class);
        // NEW_TASK is required because the activity is started from the application context,
        // outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);

        Log.e(TAG, "An error occurred while connecting to SignalR service", exception);
    }

    /**
     * Cancels by NOTIFICATION_ID, the same id used by startForeground.
     */
    private void clearNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nManager = (NotificationManager) getBaseContext().getSystemService(ns);
        nManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns a new array each time, so callers cannot change the service's list; it is empty
     * before the first connect.
     */
    public Connection[] getConnections() {
        return connections == null
                ? new Connection[0]
                : connections.toArray(new Connection[connections.size()]);
    }

    /**
     * getService returns the service object itself, so this binder is only usable from the same
     * process.
     */
    public class SessionBinder extends Binder {
        public SessionService getService() {
            return SessionService.this;
        }
    }

    /**
     * Set by both disconnect paths so onDestroy does not begin a second disconnect.
     */
    private boolean isStopping;

    @Receiver(actions = "net.ralnera.vivo_chat.services.SesssionService.disconnect")
    void onDisconnect() {
        isStopping = true;
        beginDisconnect();
    }
}
