package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to (its chat backend, the carrier's sign-in and billing,
 * the SignalR hub, the Iris/LIME server, the media bucket and Facebook's Graph API), which can't
 * be had here. One process, state in memory, on the ports the app's URLs name: 80, 443 (with the
 * certificate the build makes, target/standin.p12) and 55321. stubs/hosts points the app's host
 * names at this machine.
 */
public final class StandInServer {
    public static final String KEYSTORE_PASSWORD = "changeit";

    private static StandInServer running;

    private final HttpServer http;
    private final HttpsServer https;

    /** The SignalR hub at https://app.chatserver.example/portal/signalr: pushes events to sessions. */
    public SignalRHub hub;
    /** The chat backend at https://api.messaging.example/v1: accounts, sessions, categories, rooms, messages. */
    public ChatApi chat;
    /** The carrier's services: phone sign-in, operator look-up, billing, analytics, promotions, interested users. */
    public CarrierApi carrier;
    /** The Iris (LIME) server at net.tcp://iris.chatserver.example:55321. */
    public IrisServer iris;
    /** The media bucket at https://files.example/api and https://mediabucket.example/api. */
    public MediaBucketApi media;
    /** Facebook's Graph API at https://graph.facebook.com/v2.8. */
    public FacebookGraphApi facebook;

    private StandInServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress(80), 0);
        https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.setExecutor(Executors.newCachedThreadPool());
        https.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the stand-in once per process and returns it. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            server.install();
            server.http.start();
            server.https.start();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server listening on 80, 443 and 55321");
    }

    private void install() throws Exception {
        hub = new SignalRHub(this);
        chat = new ChatApi(this);
        carrier = new CarrierApi(this);
        iris = new IrisServer(this);
        media = new MediaBucketApi(this);
        facebook = new FacebookGraphApi(this);
    }

    /** Serves an http:// path prefix (port 80). */
    void http(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** Serves an https:// path prefix (port 443). */
    void https(String path, HttpHandler handler) {
        https.createContext(path, handler);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
