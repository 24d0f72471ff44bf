// Stand-in for org.limeprotocol.network.CommandChannel of the LIME Java library.
package org.limeprotocol.network;

import java.io.IOException;

import org.limeprotocol.Command;

public interface CommandChannel {

    void sendCommand(Command command) throws IOException;

    /**
     * With removeAfterReceive the listener is dropped after the first command it receives.
     */
    void addCommandListener(CommandChannelListener listener, boolean removeAfterReceive);

    void removeCommandListener(CommandChannelListener listener);

    interface CommandChannelListener {

        void onReceiveCommand(Command command);
    }
}
