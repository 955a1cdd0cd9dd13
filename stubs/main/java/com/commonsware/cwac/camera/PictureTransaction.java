// Stand-in for CWAC-Camera: one picture being taken, for the host that asked for it.
package com.commonsware.cwac.camera;

public class PictureTransaction {
    private final SimpleCameraHost host;

    public PictureTransaction(SimpleCameraHost host) {
        this.host = host;
    }

    public SimpleCameraHost getHost() {
        return host;
    }
}
