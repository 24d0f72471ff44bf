package net.ralnera.vivo_chat;

import android.location.Location;
import android.location.LocationManager;

import net.ralnera.vivo_chat.clients.models.Alias;
import net.ralnera.vivo_chat.clients.models.GeoLocation;

import org.limeprotocol.Document;
import org.limeprotocol.EnvelopeId;
import org.limeprotocol.LimeUri;
import org.limeprotocol.Message;
import org.limeprotocol.Node;
import org.limeprotocol.client.ClientChannel;
import org.limeprotocol.network.ChannelExtensions;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.IrisServer;

/** Another Iris user, on a LIME channel of its own; and the device's location. */
final class IrisPeer {
    static final String USERS = "a." + IrisServer.DOMAIN;

    final String name;
    final ClientChannel channel = new ClientChannel(IrisServer.DOMAIN, IrisServer.PORT);
    /** What the peer received. */
    final List<Message> received = new CopyOnWriteArrayList<>();

    /** Connects and registers the nickname's alias, as the app does. */
    IrisPeer(String name) throws Exception {
        this.name = name;
        channel.addMessageListener(received::add, false);
        channel.establishSession(5, TimeUnit.SECONDS);
        ChannelExtensions.setResource(channel, new LimeUri("/aliases"), null, new Alias(user(name)));
    }

    static Node user(String name) {
        return new Node("noRoom", USERS, name);
    }

    /** Publishes the location of a node, e.g. its own or a geo room's. */
    void publish(Node node, double latitude, double longitude) throws Exception {
        GeoLocation location = new GeoLocation(latitude, longitude);
        location.setTtl(0.5f);
        ChannelExtensions.setResource(channel, LimeUri.parse("/locations"), node, location);
    }

    void send(String to, Document content) throws Exception {
        Message message = new Message();
        message.setId(EnvelopeId.newId());
        message.setFrom(user(name));
        message.setTo(user(to));
        message.setContent(content);
        channel.sendMessage(message);
    }

    /** The content of the first message received that is of that class, or null. */
    @SuppressWarnings("unchecked")
    <T> T content(Class<T> type) {
        for (Message message : received) {
            if (type.isInstance(message.getContent())) {
                received.remove(message);
                return (T) message.getContent();
            }
        }
        return null;
    }

    /** The app's singletons would outlive the test's application: each test starts without them, as a new process does. */
    static void newProcess() throws Exception {
        for (String name : new String[]{"services.SessionManagerImpl_", "services.IrisChatManager_", "utils.P2PFakeRoom_",
                "services.GeoLocationManagerImpl_", "mediahandlers.AudioManager_", "mediahandlers.VideoManager_"}) {
            java.lang.reflect.Field instance = Class.forName("net.ralnera.vivo_chat." + name).getDeclaredField("instance_");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        java.lang.reflect.Field cache = net.ralnera.vivo_chat.services.SubscriptionManager.class.getDeclaredField("subscriptionCache");
        cache.setAccessible(true);
        java.lang.reflect.Constructor<?> fresh = cache.getType().getDeclaredConstructor();
        fresh.setAccessible(true);
        cache.set(null, fresh.newInstance());
    }

    /** The device finds itself there, as the location providers report it. */
    static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        ShadowLocationManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        manager.simulateLocation(location);
    }
}
