/*
 * Robolectric tests for the profile tab's list of extra email addresses, run as the lock-owner
 * account. openProfile moves to another tab and back so a new ProfileFragment loads the list, then
 * waits for the progress dialog to close. add types an address and submits it, row reads one list
 * item, and delete removes a row through the long-press action mode. The tests cover adding,
 * verifying and deleting an address, ignoring an answer that arrives after the screen is gone, and
 * the errors for a malformed address and for removing the sign-in address.
 */
package co.weldevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.design.widget.TabLayout;
import android.support.v7.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.activity.MainActivity;
import co.weldevia.service.model.EmailResponse;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private MainActivity main;
    private ProfileFragment profile;

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh();
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openProfile();
    }

    /**
     * Selecting tab 3 while it is already selected would only count as a reselection. Going
     * through tab 4 first makes tab 3 build a fresh fragment that fetches the list again.
     */
    private ListView openProfile() {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.mainActivity_tabs);
        tabs.getTabAt(4).select();
        tabs.getTabAt(3).select();
        TestSupport.await(() -> true);
        TestSupport.await(() -> main.progressDialogFragment == null);
        // The field is reassigned on every call, so delete reflects on the fragment that is
        // currently shown.
        profile = (ProfileFragment) main.getFragmentManager().findFragmentById(R.id.mainActivity_container);
        return (ListView) main.findViewById(R.id.profileFragment_emailList);
    }

    /**
     * The cast fails if the adapter holds anything other than EmailListItem.
     */
    private static String row(ListView list, int position) {
        return ((EmailResponse.EmailListItem) list.getItemAtPosition(position)).email;
    }

    private void add(String email) {
        ((EditText) main.findViewById(R.id.profileFragment_emailEditText)).setText(email);
        main.findViewById(R.id.profileFragment_submit).performClick();
    }

    /** Long-presses a row and picks Delete in the action mode it opens. */
    private void delete(ListView list, int position) throws Exception {
        // The listener is called directly with a null view and an id equal to the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Field mode = ProfileFragment.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(profile)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // The fragment must clear its action mode once Delete has been chosen.
        assertNull(mode.get(profile));
    }

    @Test
    public void addAnEmailListItOnceVerifiedAndRemoveIt() throws Exception {
        add("olivia.work@weldevia.test");
        // The progress dialog appears right after the click, while the request is still in flight.
        assertNotNull(main.progressDialogFragment);
        TestSupport.await(() -> main.progressDialogFragment == null);
        // An unverified address goes to the backend's pending list, not its emails list.
        assertTrue(TestSupport.backend.user("olivia@weldevia.test").l("pending").contains("olivia.work@weldevia.test"));

        assertTrue(TestSupport.backend.verifyEmail("olivia.work@weldevia.test"));
        // Reopening reloads the list after the backend verifies the address. The sign-in address
        // stays in row 0, so the new one is row 1.
        ListView list = openProfile();
        assertEquals("olivia.work@weldevia.test", row(list, 1));

        delete(list, 1);
        // The delete request ends once the list is back to one row and the progress dialog is
        // gone.
        TestSupport.await(() -> list.getCount() == 1 && main.progressDialogFragment == null);
        assertEquals("olivia@weldevia.test", row(list, 0));
        assertTrue(TestSupport.backend.user("olivia@weldevia.test").l("emails").isEmpty());
    }

    @Test
    public void anAnswerAfterLeavingTheScreenIsDropped() {
        // Submitting and switching tabs both happen while holding the backend's monitor, so the
        // fragment is detached before it can act on the answer.
        synchronized (TestSupport.backend) { // the server answers once the screen is gone
            add("olivia.work@weldevia.test");
            ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getTabAt(4).select();
            main.getFragmentManager().executePendingTransactions();
        }
        // The address reaching the pending list shows the request itself was served after the tab
        // change.
        TestSupport.await(() -> TestSupport.backend.user("olivia@weldevia.test").l("pending").contains("olivia.work@weldevia.test"));
        // One further second of wall time gives the answer time to be delivered before the check.
        long answered = System.nanoTime() + 1_000_000_000L;
        TestSupport.await(() -> System.nanoTime() > answered);
        // The fragment is still detached, so handling the answer did not bring it back.
        assertNull(profile.getActivity());
    }

    @Test
    public void invalidAddressAndRemovingTheSignInEmailShowErrors() throws Exception {
        // An address with nothing after the @ is rejected locally: no progress dialog appears and
        // no mail is sent.
        add("olivia.work@");
        assertNull(main.progressDialogFragment);
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.please_enter_a_valid_email_address), shadowOf(invalid).getMessage().toString());
        assertTrue(TestSupport.backend.mails().isEmpty());

        ListView list = (ListView) main.findViewById(R.id.profileFragment_emailList);
        // Row 0 is the sign-in address, so deleting it has to fail on the server.
        delete(list, 0);
        // ProgressDialog extends AlertDialog, so the wait skips it and stops at the newer error
        // alert.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != invalid
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("The email you sign in with cannot be removed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, list.getCount());
    }
}
