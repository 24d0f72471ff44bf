// Stand-in for org.limeprotocol.Command of the LIME Java library.
package org.limeprotocol;

/**
 * A request on a resource (method and uri, with a resource for SET) or the reply to one (same id,
 * with a status, and a resource for GET).
 */
public class Command extends Envelope {

    public enum CommandMethod {
        GET,
        SET,
        DELETE
    }

    public enum CommandStatus {
        SUCCESS,
        FAILURE
    }

    private CommandMethod method;
    private LimeUri uri;
    private Document resource;
    private CommandStatus status;

    public CommandMethod getMethod() {
        return method;
    }

    public void setMethod(CommandMethod method) {
        this.method = method;
    }

    public LimeUri getUri() {
        return uri;
    }

    public void setUri(LimeUri uri) {
        this.uri = uri;
    }

    public Document getResource() {
        return resource;
    }

    public void setResource(Document resource) {
        this.resource = resource;
    }

    public CommandStatus getStatus() {
        return status;
    }

    public void setStatus(CommandStatus status) {
        this.status = status;
    }
}
