// Stand-in for org.limeprotocol.Session of the LIME Java library.
package org.limeprotocol;

/**
 * A session envelope: the state the sender moves the session to, and for authentication the
 * scheme.
 */
public class Session extends Envelope {

    public enum SessionState {
        NEW,
        AUTHENTICATING,
        ESTABLISHED,
        FINISHING,
        FINISHED,
        FAILED
    }

    private SessionState state;
    private String scheme;

    public SessionState getState() {
        return state;
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
