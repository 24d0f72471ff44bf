// Stand-in for org.limeprotocol.DocumentCollection of the LIME Java library.
package org.limeprotocol;

/**
 * A list of documents of one type, {"itemType": "<mime>", "total": n, "items": [...]} on the wire;
 * the items are read as the class registered for itemType.
 */
public class DocumentCollection extends DocumentBase {

    public static final String MIME_TYPE = "application/vnd.lime.collection+json";

    private int total;
    private Document[] items;

    public DocumentCollection() {
        super(MediaType.parse(MIME_TYPE));
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Document[] getItems() {
        return items;
    }

    public void setItems(Document[] items) {
        this.items = items;
    }
}
