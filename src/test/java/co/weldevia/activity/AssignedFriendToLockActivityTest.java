/*
 * Drives the screen that links friends to lock 4 through Robolectric, and checks both the list it
 * shows and the lock's user ids held by the test backend. setUp signs in as the lock owner, builds
 * the activity from createIntent with lock id 4, and finds the list and email field. Each test
 * then starts an add or a remove and calls idle so the background request ends before it asserts.
 * lockUsers reads the backend's locks and returns the users of the one with id 4, so the UI and
 * the stored state can be checked against each other.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn.M;

@RunWith(RobolectricTestRunner.class)
public class AssignedFriendToLockActivityTest {
    /**
     * Rebuilt by setUp for each test; list and email are views from its layout.
     */
    private AssignedFriendToLockActivity screen;
    private ListView list;
    private EditText email;

    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        Intent intent = AssignedFriendToLockActivity.createIntent(RuntimeEnvironment.getApplication(), 4, "Olivia's road bike");
        screen = Robolectric.buildActivity(AssignedFriendToLockActivity.class, intent).setup().get();
        list = (ListView) screen.findViewById(R.id.assignedFriends_list);
        email = (EditText) screen.findViewById(R.id.assignedFriends_email);
        // Waits out any request the screen starts while loading, so every test begins with the
        // list settled.
        idle();
    }

    @Test
    public void addByEmailConnectsAndRemoveDisconnects() {
        email.setText("ryan@weldevia.test");
        screen.findViewById(R.id.assignedFriends_add).performClick();
        idle();
        assertEquals(1, list.getCount());
        // The expected list holds the Long 2L, so the stored id must be a Long; an Integer 2 would
        // not be equal.
        assertEquals(Collections.singletonList(2L), lockUsers());
        // getView with a null convertView inflates a fresh row, so the row's text and remove
        // button can be used without laying out the ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ryan", ((TextView) row.findViewById(R.id.generalListItem_topText)).getText().toString());

        // The remove button opens a popup window, and the first child of its content view is the
        // entry that confirms the removal; only after that click does the list shrink.
        row.findViewById(R.id.generalListItem_removeButton).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(0).performClick();
        idle();
        assertEquals(0, list.getCount());
        assertTrue(lockUsers().isEmpty());
    }

    @Test
    public void aPickedFriendIsConnected() {
        screen.findViewById(R.id.assignedFriends_pick).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FriendPickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's result carries the chosen user id as an int extra under USER_ID, and
        // receiveResult delivers it to the screen the way onActivityResult would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(FriendPickerActivity.USER_ID, 2));
        idle();
        assertEquals(1, list.getCount());
        assertEquals(Collections.singletonList(2L), lockUsers());
    }

    @Test
    public void emptyInvalidAndOwnEmailsAreRefused() {
        // An empty or malformed address is caught on the screen itself: the field gets an error
        // and progressDialogFragment stays null, so no request was started.
        for (String entry : new String[] {"", "not-an-email"}) {
            email.setText(entry);
            screen.findViewById(R.id.assignedFriends_add).performClick();
            assertNotNull(email.getError());
            assertNull(screen.progressDialogFragment);
        }
        // The owner's own address passes the format check, but the add is refused with a dialog
        // mentioning yourself, and the owner's friends list stays empty.
        email.setText("olivia@weldevia.test");
        screen.findViewById(R.id.assignedFriends_add).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("yourself"));
        assertTrue(TestSupport.backend.user("olivia@weldevia.test").l("friends").isEmpty());
        assertEquals(0, list.getCount());
    }

    private void idle() {
        // Blocks until progressDialogFragment is null, which these tests treat as the end of the
        // screen's pending request.
        TestSupport.await(() -> screen.progressDialogFragment == null);
    }

    private java.util.List<Object> lockUsers() {
        // The id is read as a Number, so both Integer and Long values match; returns null when no
        // lock has id 4.
        for (M l : TestSupport.backend.locks()) if (((Number) l.get("id")).intValue() == 4) return l.l("users");
        return null;
    }
}
