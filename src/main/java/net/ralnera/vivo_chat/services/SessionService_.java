/*
 * SessionService that carries out its annotations. On create it reads the multimedia flag from
 * resources and registers a receiver for the disconnect action, which is unregistered on destroy.
 * Methods meant for the main thread are reposted through a Handler on the main looper.
 * beginConnect and beginDisconnect are queued on BackgroundExecutor, and any throwable they raise
 * goes to the default uncaught-exception handler. The static intent builder targets this class,
 * which is the one callers start, stop and bind.
 */
package net.ralnera.vivo_chat.services;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import net.ralnera.vivo_chat.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

@SuppressLint("Registered")
public final class SessionService_
    extends SessionService
{
    private final IntentFilter intentFilter_ = new IntentFilter();
    private final BroadcastReceiver onDisconnectReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onDisconnect();
        }

    }
    ;
    /**
     * Tied to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    /**
     * Called before super.onCreate, so shouldEnableMultimediaRoom is set before any start command
     * reads it.
     */
    private void init_() {
        shouldEnableMultimediaRoom = getResources().getBoolean(R.bool.enable_multimedia_room);
        intentFilter_.addAction("net.ralnera.vivo_chat.services.SesssionService.disconnect");
        registerReceiver(onDisconnectReceiver_, intentFilter_);
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unregistered before SessionService.onDestroy runs, and that method may still queue a
        // background disconnect.
        unregisterReceiver(onDisconnectReceiver_);
        super.onDestroy();
    }

    @Override
    public void showConnectionFailedMessage(final Exception exception) {
        // Posting returns at once; the base method runs later on the main thread, even when called
        // from it.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionService_.super.showConnectionFailedMessage(exception);
            }
        });
    }

    @Override
    public void endConnect(final Exception exception) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionService_.super.endConnect(exception);
            }
        });
    }

    @Override
    public void endDisconnect() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionService_.super.endDisconnect();
            }
        });
    }

    @Override
    public void beginDisconnect() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SessionService_.super.beginDisconnect();
                } catch (Throwable e) {
                    // A throwable is handed to the default uncaught-exception handler instead of
                    // being dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void beginConnect() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SessionService_.super.beginConnect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Callers chain action, extra, start, stop or get on the returned builder to send or build
     * intents for this class.
     */
    public static SessionService_.IntentBuilder_ intent(Context context) {
        return new SessionService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<SessionService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, SessionService_.class);
        }

    }

}
