// Stand-in for org.limeprotocol.LimeUri of the LIME Java library.
package org.limeprotocol;

/**
 * A resource path as written, query included, e.g. "/locations?latitude=1&longitude=2" or
 * "/groups/room@groups.example/members".
 */
public class LimeUri {

    private final String value;

    public LimeUri(String value) {
        this.value = value;
    }

    public static LimeUri parse(String value) {
        return new LimeUri(value);
    }

    /**
     * The path without the query.
     */
    public String getPath() {
        int query = value.indexOf('?');
        return query < 0 ? value : value.substring(0, query);
    }

    @Override
    public String toString() {
        return value;
    }
}
