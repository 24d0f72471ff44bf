package net.ralnera.vivo_chat;

import org.junit.runners.model.FrameworkMethod;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.TestLifecycle;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Robolectric with the stand-in server running. The server's classes stay outside the sandbox,
 * so there is one server per test JVM and it keeps the machine's own clock. Each test's app starts
 * as a new process would, without the singletons of the test before.
 */
public class StandInRunner extends RobolectricTestRunner {

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return NewProcess.class;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin")
                .build();
    }

    /**
     * After each test, the app's background work ends, its connections close and its
     * process-wide state goes (its singletons, static caches and Dexter's request state), so the
     * next test's application starts as a new process would.
     */
    public static class NewProcess extends DefaultTestLifecycle {
        private static final String[] STATIC_FIELDS = {"services.SessionManagerImpl_.instance_",
                "services.IrisChatManager_.instance_", "services.GeoLocationManagerImpl_.instance_",
                "mediahandlers.VideoManager_.instance_", "mediahandlers.AudioManager_.instance_",
                "utils.P2PFakeRoom_.instance_", "adapters.helpers.UsersOnRoom_.instance_",
                "activities.MainActivity.exitHandler"};

        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            try {
                // The app's background work of this test ends before the next test's app starts.
                ThreadPoolExecutor background = (ThreadPoolExecutor) Class.forName(
                        "org.androidannotations.api.BackgroundExecutor").getField("DEFAULT_EXECUTOR").get(null);
                for (long end = System.currentTimeMillis() + 10000; background.getActiveCount() > 0
                        && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                }
                // Its connections close, as its process's would: no later test gets its events.
                Class.forName("net.ralnera.vivo_chat.SystemHost").getDeclaredMethod("end").invoke(null);
                for (String name : STATIC_FIELDS) {
                    int dot = name.lastIndexOf('.');
                    clear(Class.forName("net.ralnera.vivo_chat." + name.substring(0, dot)), name.substring(dot + 1));
                }
                clear(Class.forName("com.karumi.dexter.Dexter"), "instance");
                Field cache = Class.forName("net.ralnera.vivo_chat.services.SubscriptionManager").getDeclaredField("subscriptionCache");
                cache.setAccessible(true);
                Constructor<?> empty = cache.getType().getDeclaredConstructor();
                empty.setAccessible(true);
                cache.set(null, empty.newInstance());
                Class.forName("net.ralnera.vivo_chat.services.ChatManager").getMethod("resetCache").invoke(null);
                Class.forName("net.ralnera.vivo_chat.adapters.helpers.UsersOnRoom").getMethod("removeAll").invoke(null);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
            Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
