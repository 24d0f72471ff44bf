// Stand-in for microsoft.aspnet.signalr.client.PlatformComponent of the SignalR Java client.
package microsoft.aspnet.signalr.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** What the client needs from the platform it runs on: a way to open HTTP connections. */
public interface PlatformComponent {
    HttpURLConnection openConnection(URL url) throws IOException;
}
