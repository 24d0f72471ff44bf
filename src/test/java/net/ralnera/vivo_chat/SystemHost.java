package net.ralnera.vivo_chat;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import net.ralnera.vivo_chat.clients.Connection;
import net.ralnera.vivo_chat.services.SessionService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of the system for the app's service, which Robolectric records but doesn't run:
 * a start request creates the service (through Robolectric's real bound services) and delivers
 * the command; a stop, by the app or by the service itself, destroys it.
 */
public final class SystemHost {
    private static Application runningFor;
    private static SessionService service;
    private static IBinder binder;
    private static int startId;

    private static final ServiceConnection SYSTEM = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            binder = serviceBinder;
            service = ((SessionService.SessionBinder) serviceBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private SystemHost() {
    }

    /** The running session service, or null. */
    public static SessionService service() {
        run();
        return service;
    }

    /** Delivers the start and stop requests the app has made since the last call. */
    public static void run() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != runningFor) {
            runningFor = application;
            service = null;
        }
        ShadowApplication shadow = Shadow.extract(application);
        // The app stops a service before it starts the next one (a replaced session), never after.
        if (shadow.getNextStoppedService() != null && service != null) {
            destroy(application, shadow);
        }
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            // Binding is recorded as a start too; only real start requests carry an action.
            if (intent.getAction() != null) {
                if (service == null) {
                    // The app's bindings without BIND_AUTO_CREATE, made while the service was down:
                    // Robolectric drops them, Android connects them once the service runs.
                    List<ServiceConnection> waiting = new ArrayList<>(shadow.getBoundServiceConnections());
                    // Bound without the action: the binding is recorded as a start too.
                    application.bindService(new Intent().setComponent(intent.getComponent()), SYSTEM, Context.BIND_AUTO_CREATE);
                    idle();
                    service.onStartCommand(intent, 0, ++startId);
                    for (ServiceConnection connection : waiting) {
                        connection.onServiceConnected(intent.getComponent(), binder);
                    }
                } else {
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
        }
        if (service != null && ((ShadowService) Shadow.extract(service)).isStoppedBySelf()) {
            destroy(application, shadow);
        }
    }

    /** Closes the running service's connections, as the end of the app's process would. */
    static void end() throws Exception {
        if (service != null && runningFor == RuntimeEnvironment.getApplication()) {
            for (Connection connection : service.getConnections()) {
                connection.disconnect();
            }
        }
    }

    /** Ends the service: every binding goes, so Robolectric destroys it; the app's are told, as Android does. */
    private static void destroy(Application application, ShadowApplication shadow) {
        ComponentName name = new ComponentName(application, service.getClass());
        for (ServiceConnection connection : new ArrayList<>(shadow.getBoundServiceConnections())) {
            application.unbindService(connection);
            if (connection != SYSTEM) {
                connection.onServiceDisconnected(name);
            }
        }
        idle();
        service = null;
        while (shadow.getNextStoppedService() != null) {
            // Requests made by the service's own shutdown are already served.
        }
    }

    private static void idle() {
        ((ShadowLooper) Shadow.extract(Looper.getMainLooper())).idle();
    }
}
