// A stand-in for the Box SDK's transport error, written from the app's calls: the bytes could not be read.
package com.box.restclientv2.exceptions;

public class BoxRestException extends Exception {
    public BoxRestException(Throwable cause) {
        super(cause);
    }
}
