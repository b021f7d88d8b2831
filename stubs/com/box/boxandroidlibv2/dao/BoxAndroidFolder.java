// A stand-in for the Box Android SDK's folder item, written from the app's calls.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxItem;

import java.util.Date;

public class BoxAndroidFolder extends BoxItem {
    public BoxAndroidFolder(String id, String name, Date modifiedAt, Double size) {
        super(id, name, modifiedAt, size);
    }
}
