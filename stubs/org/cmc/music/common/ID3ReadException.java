// A stand-in for MyID3's ID3ReadException (org.cmc.music), written from the app's calls: a file's ID3 tags could not be read.
package org.cmc.music.common;

public class ID3ReadException extends Exception {
    public ID3ReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
