// Stand-in for microsoft.aspnet.signalr.client.transport.ClientTransport of the SignalR Java client.
package microsoft.aspnet.signalr.client.transport;

import java.io.IOException;
import java.io.InputStream;

/** Reads the messages the server sends on an opened connection. */
public interface ClientTransport {
    /** The name sent as the transport query parameter. */
    String getName();

    /** Hands each message of the stream to the receiver, in order, until the stream ends. */
    void receive(InputStream stream, MessageReceiver receiver) throws IOException;

    interface MessageReceiver {
        void onMessage(String message);
    }
}
