// Stand-in for org.limeprotocol.Document of the LIME Java library.
package org.limeprotocol;

/**
 * The content of a message or the resource of a command, known by its media type.
 */
public interface Document {

    MediaType getMediaType();
}
