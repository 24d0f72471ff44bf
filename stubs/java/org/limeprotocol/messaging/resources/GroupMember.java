// Stand-in for org.limeprotocol.messaging.resources.GroupMember of the LIME Java library.
package org.limeprotocol.messaging.resources;

import org.limeprotocol.DocumentBase;
import org.limeprotocol.MediaType;
import org.limeprotocol.Node;

/**
 * A member of a group, by address: {"address": "<node>"}.
 */
public class GroupMember extends DocumentBase {

    public static final String MIME_TYPE = "application/vnd.lime.groupmember+json";

    private Node address;

    public GroupMember() {
        super(MediaType.parse(MIME_TYPE));
    }

    public void setAddress(Node address) {
        this.address = address;
    }
}
