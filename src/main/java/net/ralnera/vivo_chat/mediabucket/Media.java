/*
 * Media details returned by the bucket service, with helpers for content, browser and thumbnail
 * links.
 */
package net.ralnera.vivo_chat.mediabucket;

public class Media {
    public String id;

    public String type;

    public String link;

    public String friendlylink;

    public String mimetype;

    public String title;

    public String description;

    public String thumbnail;

    public String sentby;

    public long size;

    public int width;

    public int height;

    // The stored thumbnail ends in "t.jpg"; other sizes swap that suffix
    private String getThumbnailLink(String type) {
        // A null or very short thumbnail link yields null for every size.
        if (thumbnail == null || thumbnail.length() < 4) return null;

        // "t" returns the stored link; for "s", "x/abct.jpg" becomes "x/abcs.jpg". A link without
        // "t.jpg" comes back unchanged.
        return type.equals("t") ? thumbnail : thumbnail.replace("t.jpg", type + ".jpg");
    }

    public String getMediumThumbnailLink() {
        return getThumbnailLink("t");
    }

    public String getSmallThumbnailLink() {
        return getThumbnailLink("s");
    }

    public String getContentDirectLink() {
        return link;
    }

    public String getBrowserLink() {
        return friendlylink;
    }
}
