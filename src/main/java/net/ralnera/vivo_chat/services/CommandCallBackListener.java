package net.ralnera.vivo_chat.services;

import org.limeprotocol.Command;

public interface CommandCallBackListener {

    /**
     * response is the command received with the request's id, whatever its status.
     */
    void processCommandResponse(Command request, Command response);

    void processCommandFailure(Command request, Exception e);
}
