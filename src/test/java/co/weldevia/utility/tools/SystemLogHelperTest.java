/*
 * Checks under Robolectric that creating a system log report for a signed-in user uploads and
 * registers it with the backend, then deletes its cached file.
 */
package co.weldevia.utility.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.weldevia.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemLogHelperTest {
    @Test
    public void logReportIsUploadedAndRegisteredThenItsFileRemoved() {
        TestSupport.fresh();
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SystemLogHelper(activity).createAndSaveLogJSON();
        // Upload and registration run asynchronously, so the test polls; the backend fills an
        // entry's content from bytes already uploaded under its filename.
        TestSupport.await(() -> !TestSupport.backend.logs().isEmpty());
        assertEquals("Android", TestSupport.backend.logs().get(0).s("collection"));
        assertTrue(TestSupport.backend.logs().get(0).s("content").contains("\"userName\":\"Olivia Owner\""));
        TestSupport.await(() -> activity.getCacheDir().list().length == 0);
    }
}
