// A stand-in for the Box SDK's sign-in failure, written from the app's calls: the client has no sign-in.
package com.box.boxjavalibv2.exceptions;

public class AuthFatalFailureException extends Exception {
    public AuthFatalFailureException(String message) {
        super(message);
    }
}
