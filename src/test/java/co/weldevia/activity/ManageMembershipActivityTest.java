/*
 * Tests the memberships screen, reached the way a user reaches it. After sign-in the rider accepts
 * an invitation code through ServiceHelper, opens the settings tab of the main screen and taps the
 * membership row, and the intent this starts builds ManageMembershipActivity. setUp waits until
 * the list holds the one plan. row lays the list out by hand so its first child exists, and status
 * and cancel read and act on that row. Cancelling goes through a confirm dialog, and the new
 * status text is awaited as the server's answer arrives.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.adapter.MyPlansAdapter;
import co.weldevia.service.ServiceHelper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class ManageMembershipActivityTest {
    private ManageMembershipActivity membership;
    private ListView list;

    /** Ryan signs in, takes up the CAMPUS-2024 invitation, and opens Memberships from the Settings row. */
    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        // The invitation is accepted before the main screen is built, so the plan exists when the
        // memberships list loads.
        TestSupport.<Object>call(callback -> ServiceHelper.getInvitation("CAMPUS-2024", callback));
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) host.findViewById(R.id.mainActivity_tabs)).getTabAt(4).select();
        // Lets the switch to the settings tab finish before its row is clicked.
        TestSupport.await(() -> true);
        host.findViewById(R.id.settingFragment_membershipPlanContainer).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        membership = Robolectric.buildActivity(ManageMembershipActivity.class, intent).setup().get();
        list = (ListView) membership.findViewById(R.id.manageMembership_list);
        // The list loads asynchronously; the invitation should give exactly one plan.
        TestSupport.await(() -> list.getCount() == 1);
    }

    private View row() {
        // getChildAt returns only views the list has laid out, so the list is measured and laid
        // out at 480 by 1600 first. This runs on every call, so later status changes are picked
        // up.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(0);
    }

    private String status() {
        return ((TextView) row().findViewById(R.id.planListItem_status)).getText().toString();
    }

    /** Taps the row's cancel button and confirms. */
    private void cancel() {
        // The row's button opens a confirm dialog, and its positive button sends the cancel.
        row().findViewById(R.id.planListItem_planListButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myPlanIsListedAndCancellingShowsTheNewStatus() {
        assertEquals("Campus members", ((TextView) row().findViewById(R.id.planListItem_title)).getText().toString());
        // A plan taken from an invitation starts as INVITATION_PENDING, and cancelling moves it to
        // FINISHED.
        assertEquals("INVITATION_PENDING", status());
        // While a row is present, the empty view stays hidden.
        assertEquals(View.GONE, membership.findViewById(R.id.manageMembership_emptyView).getVisibility());

        cancel();
        TestSupport.await(() -> "FINISHED".equals(status()));
    }

    @Test
    public void cancellingAFinishedPlanShowsTheServerRefusal() {
        cancel();
        TestSupport.await(() -> "FINISHED".equals(status()));
        // A second cancel on a finished plan is refused; the server's text appears in an alert and
        // the row keeps its FINISHED status.
        cancel();
        TestSupport.await(() -> "You are not a member of this plan.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("FINISHED", status());
    }

    @Test
    public void aNewRowButtonKeepsThePlansListed() {
        ((MyPlansAdapter) list.getAdapter()).setButton("Leave", membership);
        // Changing the button text through setButton keeps the one plan listed and shows the new
        // text on its row.
        assertEquals(1, list.getCount());
        assertEquals("Leave", ((TextView) row().findViewById(R.id.planListItem_planListButton)).getText().toString());
    }
}
