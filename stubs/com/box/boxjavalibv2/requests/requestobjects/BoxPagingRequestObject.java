// A stand-in for the Box SDK's paged request, written from the app's calls: at most limit items from offset.
package com.box.boxjavalibv2.requests.requestobjects;

public class BoxPagingRequestObject extends BoxDefaultRequestObject {
    final int limit;
    final int offset;

    private BoxPagingRequestObject(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public static BoxPagingRequestObject pagingRequestObject(int limit, int offset) {
        return new BoxPagingRequestObject(limit, offset);
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
