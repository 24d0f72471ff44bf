/*
 * Callback for session events, each identified by its session ticket UUID: the session closing and
 * billing errors.
 */
package net.ralnera.vivo_chat;

import java.util.UUID;

public interface SessionStateListener {

    void onSessionClosed(UUID sessionTicket);
    void onBillingError(UUID sessionTicket);
}
