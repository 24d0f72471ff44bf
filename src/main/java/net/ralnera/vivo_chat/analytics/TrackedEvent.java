package net.ralnera.vivo_chat.analytics;

/**
 * One analytics event: category and action always, label and value only for the four-argument
 * form. The value stays a primitive because it is handed to the tracker as a long.
 */
public class TrackedEvent {

    private final String category;
    private final String action;
    private final String label;
    private final long value;

    public TrackedEvent(String category, String action) {
        this(category, action, null, 0L);
    }

    public TrackedEvent(String category, String action, String label, long value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public long getValue() {
        return value;
    }
}
