// A stand-in for the Box SDK's base of listed objects, written from the app's calls: an item with its id.
package com.box.boxjavalibv2.dao;

public class BoxTypedObject {
    private final String id;

    public BoxTypedObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
