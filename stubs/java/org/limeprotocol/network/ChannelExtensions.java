// Stand-in for org.limeprotocol.network.ChannelExtensions of the LIME Java library.
package org.limeprotocol.network;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.limeprotocol.Command;
import org.limeprotocol.Document;
import org.limeprotocol.EnvelopeId;
import org.limeprotocol.LimeUri;
import org.limeprotocol.Node;

/**
 * Request/reply over a command channel. The reply arrives on the channel's reader thread, so these
 * must be called from another thread.
 */
public final class ChannelExtensions {

    // Wait for the reply of setResource and deleteResource (in seconds).
    private static final long DEFAULT_TIMEOUT = 30;

    private ChannelExtensions() {
    }

    /**
     * Sends the command and returns the command received with the same id, whatever its status.
     */
    public static Command processCommand(CommandChannel channel, final Command command, long timeout, TimeUnit unit)
            throws IOException, InterruptedException, TimeoutException {
        final BlockingQueue<Command> replies = new ArrayBlockingQueue<>(1);
        CommandChannel.CommandChannelListener listener = new CommandChannel.CommandChannelListener() {
            @Override
            public void onReceiveCommand(Command reply) {
                if (command.getId().equals(reply.getId())) {
                    replies.offer(reply);
                }
            }
        };
        // Registered before sending, so a fast reply is not missed.
        channel.addCommandListener(listener, false);
        try {
            channel.sendCommand(command);
            Command reply = replies.poll(timeout, unit);
            if (reply == null) {
                throw new TimeoutException("No reply to command " + command.getId() + " on " + command.getUri());
            }
            return reply;
        } finally {
            channel.removeCommandListener(listener);
        }
    }

    /**
     * SET of the resource at uri; throws IllegalStateException unless the reply is a success.
     */
    public static <T extends Document> void setResource(CommandChannel channel, LimeUri uri, Node from, T resource)
            throws IOException, InterruptedException, TimeoutException {
        Command command = new Command();
        command.setId(EnvelopeId.newId());
        command.setFrom(from);
        command.setMethod(Command.CommandMethod.SET);
        command.setUri(uri);
        command.setResource(resource);
        checkSuccess(processCommand(channel, command, DEFAULT_TIMEOUT, TimeUnit.SECONDS), command);
    }

    /**
     * DELETE of the resource at uri; throws IllegalStateException unless the reply is a success.
     */
    public static void deleteResource(CommandChannel channel, LimeUri uri, Node from)
            throws IOException, InterruptedException, TimeoutException {
        Command command = new Command();
        command.setId(EnvelopeId.newId());
        command.setFrom(from);
        command.setMethod(Command.CommandMethod.DELETE);
        command.setUri(uri);
        checkSuccess(processCommand(channel, command, DEFAULT_TIMEOUT, TimeUnit.SECONDS), command);
    }

    private static void checkSuccess(Command reply, Command request) {
        if (reply.getStatus() != Command.CommandStatus.SUCCESS) {
            throw new IllegalStateException(request.getMethod() + " " + request.getUri() + " failed");
        }
    }
}
