// Stand-in for microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent of the SignalR Java client.
package microsoft.aspnet.signalr.client.http.android;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import microsoft.aspnet.signalr.client.PlatformComponent;

/** Opens connections with the platform's own HttpURLConnection. */
public class AndroidPlatformComponent implements PlatformComponent {
    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
