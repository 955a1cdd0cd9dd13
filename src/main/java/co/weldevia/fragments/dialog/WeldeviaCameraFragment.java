/*
 * Builds a rear-camera capture screen on the cwac CameraFragment, with its preview placed inside
 * the fragment_camera layout. DemoCameraHost takes a single shot at under one megapixel and keeps
 * the image bytes. OK writes those bytes to the app-private file "bitmap.png" and finishes the
 * activity with RESULT_OK, passing the file name as the "image" extra. Again returns to the live
 * preview. The shutter switches the controls to OK/Again after 1.5 s. All three buttons share one
 * click timer that drops presses within 1500 ms of the last accepted one.
 */
package co.weldevia.fragments.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.weldevia.ErrorHandler;
import co.weldevia.R;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class WeldeviaCameraFragment extends CameraFragment {
  public final static String FILE_PATH = "FilePath";
  private DemoCameraHost cameraHost;
  private TextView label;
  private Button ok;
  private Button again;
  private Button takePictureButton;
  private long lastClick;

  static public Fragment newInstance() {
    return new WeldeviaCameraFragment();
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    setHasOptionsMenu(true);
    // Kept in a field because the OK handler reads the captured bytes from it; it is installed
    // here, before onCreateView builds the preview.
    cameraHost = new DemoCameraHost(getActivity());
    setCameraHost(cameraHost);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_camera, container, false);

    View cameraView = super.onCreateView(inflater, container, savedInstanceState);
    ViewGroup previewHolder = (ViewGroup) rootView.findViewById(R.id.camera);
    // The library's preview view is nested into the R.id.camera container so the layout's label
    // and buttons sit around it.
    previewHolder.addView(cameraView);
    initViews(rootView);
    return rootView;
  }

  private void initViews(View rootView) {
    label = (TextView) rootView.findViewById(R.id.cameraFragment_label);
    takePictureButton = (Button) rootView.findViewById(R.id.cameraFragment_takePicture);
    ok = (Button) rootView.findViewById(R.id.cameraFragment_ok);
    again = (Button) rootView.findViewById(R.id.cameraFragment_again);
    // Starting the timer now means any click in the first 1500 ms after the views are built is
    // ignored.
    lastClick = (new Date()).getTime();

    changeMode(true, true);

    takePictureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!fastClick()) {
          // The shutter is hidden before capture so it cannot be pressed twice; OK and Again
          // appear 1500 ms later.
          changeMode(false, false);
          takePicture();
        }
      }
    });

    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public synchronized void onClick(View v) {
        if (!fastClick()) {
          try {
            String filename = "bitmap.png";
            // The previous file of the same name is replaced, and only its name travels in the
            // result intent, not the image data.
            try (FileOutputStream out = getActivity().openFileOutput(filename, Context.MODE_PRIVATE)) {
              out.write(cameraHost.getImage());
            }
            Intent intent = new Intent();
            intent.putExtra("image", filename);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
          } catch (IOException ex) {
            // The activity stays open, so the user can try OK again or retake the photo.
            ErrorHandler.showError(getActivity(), R.string.error_in_saving_photo);
          }
        }
      }
    });

    again.setOnClickListener(new View.OnClickListener() {
      @Override
      public synchronized void onClick(View v) {
        if (!fastClick()) {
          changeMode(true, false);
          // Brings back the live preview for another shot; the shutter and label reappear 1500 ms
          // later.
          restartPreview();
        }
      }
    });
  }

  /**
   * Returns true while less than 1500 ms have passed since the last accepted click; with lastClick
   * at 10000, a click at 11000 is dropped, and one at 11600 is accepted and moves lastClick to
   * 11600.
   */
  private boolean fastClick() {
    long currentTime = (new Date()).getTime();
    boolean result = true;
    if (currentTime - lastClick < 1500) {
      result = true;
    } else {
      lastClick = currentTime;
      result = false;
    }
    return result;
  }

  /**
   * The outgoing controls are hidden at once. The incoming ones appear after 10 ms when immediate
   * is set, otherwise after 1500 ms. The Handler binds to the calling thread's Looper, so this
   * must run on the UI thread.
   */
  private void changeMode(boolean takePictureMode, boolean immediate) {
    Runnable run;
    if (takePictureMode) {
      again.setVisibility(View.GONE);
      ok.setVisibility(View.GONE);
      run = new Runnable() {
        @Override
        public void run() {
          takePictureButton.setVisibility(View.VISIBLE);
          label.setVisibility(View.VISIBLE);
        }
      };
    } else {
      takePictureButton.setVisibility(View.GONE);
      label.setVisibility(View.GONE);
      run = new Runnable() {
        @Override
        public void run() {
          again.setVisibility(View.VISIBLE);
          ok.setVisibility(View.VISIBLE);
        }
      };
    }
    (new Handler()).postDelayed(run, immediate ? 10 : 1500);
  }

  class DemoCameraHost extends SimpleCameraHost {
    public final static int MEGA_PIXEL_1 = 1000000;
    private byte[] image;
    private Bitmap bitmap;

    public DemoCameraHost(Context _ctxt) {
      super(_ctxt);
    }

    @Override
    public boolean useFrontFacingCamera() {
      return (false);
    }

    @Override
    public boolean useSingleShotMode() {
      return true;
    }

    @Override
    public void saveImage(PictureTransaction xact, final Bitmap bitmap) {
      Log.d("CAMERA", "saveImage bitmap");
      // Only stored; the OK handler reads the byte array from the other saveImage instead.
      this.bitmap = bitmap;
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
      Log.d("CAMERA", "saveImage");
      this.image = image;
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact,
                                      Camera.Parameters parameters) {
      // Takes the first size in the supported list below one million pixels, else the smallest;
      // 1280x720 (921600) qualifies, while 1600x1200 (1920000) is skipped.
      Camera.Size result = CameraUtils.getSmallestPictureSize(parameters);
      for (Camera.Size size : parameters.getSupportedPictureSizes()) {
        if (size.width * size.height < MEGA_PIXEL_1) {
          result = size;
          break;
        }
      }
      return result;
    }

    public byte[] getImage() {
      return image;
    }
  }
}
