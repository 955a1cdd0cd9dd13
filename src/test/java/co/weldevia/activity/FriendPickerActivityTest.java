/*
 * Drives the Facebook friend picker end to end. GraphStandIn.install receives the test backend
 * before each test, a rider signs in with an open Facebook session, and the picker list is
 * searched by row title. R here is the Facebook SDK's resource class, so the ids belong to the
 * SDK's picker layout. Choosing one friend and pressing done first opens a Facebook request
 * WebDialog. Only after that dialog is dismissed does the picker finish with RESULT_OK and the
 * chosen user id, which must then be the rider's only friend.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.weldevia.TestSupport;

import java.util.Collections;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.android.R;
import com.facebook.widget.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.GraphStandIn;

@RunWith(RobolectricTestRunner.class)
public class FriendPickerActivityTest {
    @Before
    public void setUp() {
        TestSupport.fresh();
        GraphStandIn.install(TestSupport.backend);
    }

    @Test
    public void aPickedFacebookFriendIsAddedAndReturned() {
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                AccessToken.createFromExistingAccessToken("fb-token-ryan", null, null, null, null), null);
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), FriendPickerActivity.class);
        FriendPickerActivity picker = Robolectric.buildActivity(FriendPickerActivity.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.com_facebook_picker_list_view);
        // Rows come from an asynchronous load, so both names are awaited before any position is
        // looked up.
        TestSupport.await(() -> row(list, "Frank Fresh") >= 0 && row(list, "Olivia Owner") >= 0);

        int frank = row(list, "Frank Fresh");
        // performItemClick needs a row view, a position and an id; the view is inflated fresh from
        // the adapter, since the list is never laid out.
        list.performItemClick(list.getAdapter().getView(frank, null, list), frank, list.getAdapter().getItemId(frank));
        picker.findViewById(R.id.com_facebook_picker_done_button).performClick();
        // The picker stays while the Facebook request dialog is open, and ends once it is closed.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        assertFalse(picker.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        TestSupport.await(picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The id is read as an int extra with 0 as its default and widened to long so it can be
        // compared with the backend's friend ids.
        long id = shadowOf(picker).getResultIntent().getIntExtra(FriendPickerActivity.USER_ID, 0);
        // The new friend is Frank, made from his Graph profile, not Olivia, who already has an account.
        assertEquals(Collections.singletonList(id), TestSupport.backend.user("ryan@weldevia.test").l("friends"));
        assertNotEquals(TestSupport.backend.user("olivia@weldevia.test").n("id"), id);
    }

    /** The position of the picker row showing name, or -1. */
    private static int row(ListView list, String name) {
        // The adapter is checked on every pass because it can still be null while the picker
        // loads; in that case the loop ends and -1 is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list).findViewById(R.id.com_facebook_picker_title);
            // contentEquals compares against any CharSequence, so styled title text still matches.
            if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) return i;
        }
        return -1;
    }
}
