// A stand-in for the Box SDK's server error, written from the app's calls: the item asked for is not there.
package com.box.boxjavalibv2.exceptions;

public class BoxServerException extends Exception {
    public BoxServerException(String message) {
        super(message);
    }
}
