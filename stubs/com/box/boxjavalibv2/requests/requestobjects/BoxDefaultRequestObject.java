// A stand-in for the Box SDK's request options, written from the app's calls: the fields asked for.
package com.box.boxjavalibv2.requests.requestobjects;

public class BoxDefaultRequestObject {
    private final RequestExtras extras = new RequestExtras();

    public RequestExtras getRequestExtras() {
        return extras;
    }

    public static class RequestExtras {
        /**
         * Asks for a field of each item; the stand-in's items always carry every field.
         */
        public void addField(String field) {
        }
    }
}
