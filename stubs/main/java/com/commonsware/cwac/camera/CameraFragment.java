// Stand-in for CWAC-Camera: a camera fragment with no preview (an empty View); a picture is a plain
// grey JPEG of the size the host picks from the camera's parameters.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

public class CameraFragment extends Fragment {
    private SimpleCameraHost host;

    public void setCameraHost(SimpleCameraHost host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    /** Hands the host the picture, first as a Bitmap, then as JPEG bytes. */
    public void takePicture() {
        PictureTransaction xact = new PictureTransaction(host);
        Camera camera = Camera.open();
        Camera.Size size;
        try {
            size = host.getPictureSize(xact, camera.getParameters());
        } finally {
            camera.release();
        }
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        host.saveImage(xact, bitmap);
        host.saveImage(xact, jpeg.toByteArray());
    }

    /** There is no preview to restart. */
    public void restartPreview() {
    }
}
