// Stand-in for microsoft.aspnet.signalr.client.hubs.HubProxy of the SignalR Java client.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The client side of one hub: the handlers of the events the hub sends, by case-insensitive event name. */
public class HubProxy {
    private static final Gson GSON = new Gson();

    private final Map<String, List<Subscription>> subscriptions = new HashMap<>();

    HubProxy() {
    }

    /**
     * Subscribes every public method of the handler (but Object's) to the event of the same name.
     * The event's arguments are converted with Gson to the parameter types; their count must match.
     */
    public void subscribe(final Object handler) {
        for (final Method method : handler.getClass().getMethods()) {
            if (method.getDeclaringClass() == Object.class) {
                continue;
            }
            add(method.getName(), new Subscription() {
                @Override
                public void run(String eventName, JsonArray arguments) {
                    Class<?>[] types = method.getParameterTypes();
                    if (types.length != arguments.size()) {
                        throw new RuntimeException("The event " + eventName + " has " + arguments.size()
                                + " arguments, but " + method + " takes " + types.length);
                    }
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = GSON.fromJson(arguments.get(i), method.getGenericParameterTypes()[i]);
                    }
                    try {
                        method.invoke(handler, values);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException("The handler of the event " + eventName + " failed", e);
                    }
                }
            });
        }
    }

    /** Runs the handler whenever the hub sends the event, whatever its arguments. */
    public void on(String eventName, final SubscriptionHandler handler) {
        add(eventName, new Subscription() {
            @Override
            public void run(String eventName, JsonArray arguments) {
                handler.run();
            }
        });
    }

    /** Runs every handler of the event, in the order they were added. */
    void invokeEvent(String eventName, JsonArray arguments) {
        List<Subscription> handlers;
        synchronized (subscriptions) {
            List<Subscription> found = subscriptions.get(eventName.toLowerCase(Locale.US));
            handlers = found == null ? new ArrayList<Subscription>() : new ArrayList<>(found);
        }
        for (Subscription handler : handlers) {
            handler.run(eventName, arguments);
        }
    }

    private void add(String eventName, Subscription subscription) {
        synchronized (subscriptions) {
            String key = eventName.toLowerCase(Locale.US);
            List<Subscription> list = subscriptions.get(key);
            if (list == null) {
                list = new ArrayList<>();
                subscriptions.put(key, list);
            }
            list.add(subscription);
        }
    }

    private interface Subscription {
        void run(String eventName, JsonArray arguments);
    }
}
