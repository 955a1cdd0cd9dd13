// Stand-in for CWAC-Camera: what a CameraFragment asks of its owner, and where its pictures go.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

public abstract class SimpleCameraHost {
    private final Context context;

    public SimpleCameraHost(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean useFrontFacingCamera() {
        return false;
    }

    public boolean useSingleShotMode() {
        return false;
    }

    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return CameraUtils.getSmallestPictureSize(parameters);
    }

    public abstract void saveImage(PictureTransaction xact, Bitmap bitmap);

    /** The picture as JPEG bytes. */
    public abstract void saveImage(PictureTransaction xact, byte[] image);
}
