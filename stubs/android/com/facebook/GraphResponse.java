// Stand-in for the Facebook SDK's GraphResponse: tells which request it answers.
package com.facebook;

public class GraphResponse {

    private GraphRequest request;

    public GraphResponse(GraphRequest request) {
        this.request = request;
    }

    public GraphRequest getRequest() {
        return request;
    }
}
