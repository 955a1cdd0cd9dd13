package co.weldevia.bluetooth.ble.firmware;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the firmware zip at the url given to execute and unzips its two images on a
 * background thread: the entry whose name contains "param" is the params image, the other one the
 * app image. The callback runs on the main thread.
 */
public class DownloadAndUnzipFirmwareBinaries extends AsyncTask<String, Void, byte[][]> {
    private final IFirmwareBinariesCallback callback;
    private String error;

    public DownloadAndUnzipFirmwareBinaries(IFirmwareBinariesCallback callback) {
        this.callback = callback;
    }

    @Override
    protected byte[][] doInBackground(String... urls) {
        byte[][] images = new byte[2][];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "download failed: HTTP " + connection.getResponseCode();
                    return null;
                }
                ZipInputStream zip = new ZipInputStream(connection.getInputStream());
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (!entry.isDirectory()) {
                        images[entry.getName().toLowerCase().contains("param") ? 1 : 0] = read(zip);
                    }
                }
                zip.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = "download failed: " + e;
            return null;
        }
        if (images[0] == null || images[1] == null) {
            error = "firmware zip lacks the app or the params image";
            return null;
        }
        return images;
    }

    /**
     * Reads the current zip entry to its end.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Override
    protected void onPostExecute(byte[][] images) {
        if (images == null) {
            callback.fail(error);
        } else {
            callback.success(images[0], images[1]);
        }
    }
}
