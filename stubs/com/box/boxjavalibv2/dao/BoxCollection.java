// A stand-in for the Box SDK's page of folder items, written from the app's calls.
package com.box.boxjavalibv2.dao;

import java.util.List;

public class BoxCollection {
    private final List<BoxTypedObject> entries;

    public BoxCollection(List<BoxTypedObject> entries) {
        this.entries = entries;
    }

    public List<BoxTypedObject> getEntries() {
        return entries;
    }
}
