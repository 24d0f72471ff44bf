package net.ralnera.vivo_chat;

import android.location.Location;
import android.os.Environment;
import android.location.LocationManager;

import net.ralnera.vivo_chat.clients.models.Alias;
import net.ralnera.vivo_chat.clients.models.GeoLocation;

import com.google.common.io.ByteStreams;

import org.json.JSONObject;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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
        send(user(to), content);
    }

    void send(Node to, Document content) throws Exception {
        Message message = new Message();
        message.setId(EnvelopeId.newId());
        message.setFrom(user(name));
        message.setTo(to);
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

    /** The content of that class the peer receives, waiting for it. */
    <T> T await(Class<T> type) {
        Object[] content = new Object[1];
        Screens.waitUntil(() -> (content[0] = content(type)) != null);
        return type.cast(content[0]);
    }

    /** Uploads to the media bucket as the other user's app would, and returns the link to send. */
    static String upload(byte[] bytes, String mimeType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://files.example/api/media").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Key YOUR_API_KEY");
        connection.setRequestProperty("Content-Type", mimeType);
        connection.setDoOutput(true);
        connection.getOutputStream().write(bytes);
        String answer = new String(ByteStreams.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8);
        return new JSONObject(answer).getJSONObject("data").getString("friendlylink");
    }

    /** A small JPEG picture, on the device's storage. */
    static File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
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
