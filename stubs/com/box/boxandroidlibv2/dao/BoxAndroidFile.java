// A stand-in for the Box Android SDK's file item, written from the app's calls.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxItem;

import java.util.Date;

public class BoxAndroidFile extends BoxItem {
    public BoxAndroidFile(String id, String name, Date modifiedAt, Double size) {
        super(id, name, modifiedAt, size);
    }
}
