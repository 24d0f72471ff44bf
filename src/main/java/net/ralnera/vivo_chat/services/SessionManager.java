/*
 * Declares session access through UUID lookups and closing the session.
 */
package net.ralnera.vivo_chat.services;

import java.util.UUID;

public interface SessionManager {
    UUID getCachedSessionId();
    UUID getSessionId();
    void closeSession();
}
