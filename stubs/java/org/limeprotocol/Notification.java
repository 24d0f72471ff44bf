// Stand-in for org.limeprotocol.Notification of the LIME Java library.
package org.limeprotocol;

/**
 * A notification about a message; only its addressing is kept.
 */
public class Notification extends Envelope {
}
