// A stand-in for the Box SDK's file or folder, written from the app's calls: name, modification time and size.
package com.box.boxjavalibv2.dao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BoxItem extends BoxTypedObject {
    private final String name;
    private final Date modifiedAt;
    private final Double size;

    public BoxItem(String id, String name, Date modifiedAt, Double size) {
        super(id);
        this.name = name;
        this.modifiedAt = modifiedAt;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    /**
     * The modification time as ISO 8601 text in UTC, so that texts sort as the times do.
     */
    public String getModifiedAt() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(modifiedAt);
    }

    public Date dateModifiedAt() {
        return modifiedAt;
    }

    /**
     * Bytes of a file, or of all files in a folder.
     */
    public Double getSize() {
        return size;
    }
}
