/*
 * Callbacks reporting whether an outgoing chat message was sent or failed.
 */
package net.ralnera.vivo_chat.services;

import org.limeprotocol.Message;

public interface MessageCallBackListener {

    void processMessageSent(Message message);

    void processMessageFailure(Message message, Exception e);
}
