// Stand-in for org.limeprotocol.network.MessageChannel of the LIME Java library.
package org.limeprotocol.network;

import java.io.IOException;

import org.limeprotocol.Message;

public interface MessageChannel {

    void sendMessage(Message message) throws IOException;

    /**
     * With removeAfterReceive the listener is dropped after the first message it receives.
     */
    void addMessageListener(MessageChannelListener listener, boolean removeAfterReceive);

    interface MessageChannelListener {

        void onReceiveMessage(Message message);
    }
}
