// Stand-in for org.limeprotocol.EnvelopeId of the LIME Java library.
package org.limeprotocol;

import java.util.UUID;

public final class EnvelopeId {

    private EnvelopeId() {
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }
}
