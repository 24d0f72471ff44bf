// Stand-in for microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport of the SignalR Java client.
package microsoft.aspnet.signalr.client.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;

/**
 * Reads a text/event-stream: every "data:" line is one message; comment lines (":") keep the
 * stream alive and blank lines end an event.
 */
public class ServerSentEventsTransport implements ClientTransport {
    private final Logger logger;

    public ServerSentEventsTransport(Logger logger) {
        this.logger = logger;
    }

    @Override
    public String getName() {
        return "serverSentEvents";
    }

    @Override
    public void receive(InputStream stream, MessageReceiver receiver) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith("data:")) {
                String data = line.substring(5);
                String message = data.startsWith(" ") ? data.substring(1) : data;
                logger.log("SSE message: " + message, LogLevel.Verbose);
                receiver.onMessage(message);
            }
        }
    }
}
