// Stand-in for the Facebook Android SDK (com.facebook): Facebook sign-in can't be had here, so
// this is a plain stand-in shaped after how the app uses the SDK, not a rebuild of it.
package com.facebook;

/**
 * The response passed with a graph result; the stand-in has no server, so it carries nothing.
 */
public class GraphResponse {

    public GraphResponse() {
    }
}
