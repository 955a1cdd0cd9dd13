/*
 * Robolectric tests of the bike profile screen's plan section, run as a signed-in rider. Each test
 * may first change the account through ServiceHelper calls: a card, an invitation, a subscription
 * or an unsubscription. It then opens BikeProfileActivity for a lock id and checks the bike
 * details, the plan rows, the messages and the plan button. The profile field always holds the
 * activity from the latest open, so a test can reopen the screen after each account change and
 * read the new state. The plan and text helpers read rows and labels from that activity.
 */
package co.weldevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.activity.BikeProfileActivity;
import co.weldevia.activity.PaymentActivity;
import co.weldevia.activity.TermsActivity;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.lock.Lock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BikeProfileFragmentTest {
    /**
     * Replaced on every open; earlier activities are left running and are never read again.
     */
    private BikeProfileActivity profile;

    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
    }

    private void open(int lockId) {
        // Only the id is set, so the title, type and size asserted later come from what the
        // activity loads for that id.
        Lock lock = new Lock(null);
        lock.setId(lockId);
        profile = Robolectric.buildActivity(BikeProfileActivity.class,
                BikeProfileActivity.createIntent(RuntimeEnvironment.getApplication(), lock)).setup().get();
        // Waits for the latest dialog to close, so assertions run after loading. This relies on
        // the activity having shown a dialog by this point.
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private View plan(int position) {
        ListView list = (ListView) profile.findViewById(R.id.bikeProfileActivity_tableFeesList);
        // Adapter position 0 is skipped, so plan(0) is adapter position 1. A null convertView
        // builds a fresh row on each call, so a row read inside await reflects reloaded data.
        return list.getAdapter().getView(position + 1, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(profile.getWindow().getDecorView(), id);
    }

    private static void card() {
        // TestSupport.call runs the request and waits for its callback. The token string is passed
        // exactly as written.
        TestSupport.<Object>call(cb -> ServiceHelper.registerCard("tok_visa_4242_122030_h6", cb));
    }

    @Test
    public void showsBikeAndPlansAndAPlanWithTermsNeedsACard() {
        open(2);
        assertEquals("Harbour runner", profile.getTitle().toString());
        assertEquals("City bike", text(R.id.bikeProfileActivity_bikeType));
        assertEquals("Large", text(R.id.bikeProfileActivity_sizeText));
        // INVISIBLE, not GONE, so the basket label still takes its space.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.bikeProfileActivity_basketText).getVisibility());
        assertEquals(profile.getString(R.string.please_select_a_plan_to_subscribe), text(R.id.bikeProfileActivity_bottomMessageText));
        View campus = plan(1);
        assertEquals("UNKNOWN", text(campus, R.id.planListItem_status));
        assertEquals("10.00 USD", text(campus, R.id.planListItem_membershipPrice));
        // The second plan's price table has two child rows.
        assertEquals(2, ((LinearLayout) campus.findViewById(R.id.planListItem_priceTable)).getChildCount());

        // Joining a plan with terms starts TermsActivity for a result. The test builds that
        // activity from the same intent, accepts, and hands the result back with receiveResult.
        campus.findViewById(R.id.planListItem_planListButton).performClick();
        ShadowActivity.IntentForResult toTerms = shadowOf(profile).getNextStartedActivityForResult();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, toTerms.intent).setup().get();
        terms.findViewById(R.id.termsActivity_accept).performClick();
        shadowOf(profile).receiveResult(toTerms.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        // With no card registered, accepting the terms ends in a toast asking for a card, followed
        // by a start of PaymentActivity.
        TestSupport.await(() -> profile.getString(R.string.please_add_a_credit_card).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PaymentActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withACardAPlanWithoutTermsIsJoinedAndTheRentalCanStart() {
        // The card is registered before opening, so the join goes through without the payment
        // detour.
        card();
        open(2);
        plan(0).findViewById(R.id.planListItem_planListButton).performClick();
        // The button changes on the join's answer; the badge when the plans have been reloaded.
        TestSupport.await(() -> text(R.id.bikeProfileActivity_planButton).equals(profile.getString(R.string.start_rental))
                && "ACTIVE".equals(text(plan(0), R.id.planListItem_status)));
        assertEquals(profile.getString(R.string.joined_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlanStatusDecidesMessagesButtonAndBadge() {
        // Accepting the invitation code leaves plan 2 on lock 3 pending, which sets the invited
        // message and badge.
        TestSupport.<Object>call(cb -> ServiceHelper.getInvitation("CAMPUS-2024", cb));
        open(3);
        assertEquals(profile.getString(R.string.you_are_invited_to_use_this_plan), text(R.id.bikeProfileActivity_bottomMessageText));
        assertEquals("INVITATION_PENDING", text(plan(0), R.id.planListItem_status));

        // After the unsubscription the same plan shows FINISHED, and the button offers renewal.
        TestSupport.<Object>call(cb -> ServiceHelper.unsubscribePlan(2, cb));
        open(3);
        assertEquals(profile.getString(R.string.renew), text(R.id.bikeProfileActivity_planButton));
        assertEquals("FINISHED", text(plan(0), R.id.planListItem_status));

        card();
        // With a card, subscribing puts the plan in AWAITING_APPROVAL. The plan button is then
        // hidden and the top message says the request is already made.
        TestSupport.<Object>call(cb -> ServiceHelper.subscribePlan(2, cb));
        open(3);
        assertEquals(profile.getString(R.string.you_already_requested_subscription_to_this_plan), text(R.id.bikeProfileActivity_topMessageText));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.bikeProfileActivity_planButton).getVisibility());
        assertEquals("AWAITING_APPROVAL", text(plan(0), R.id.planListItem_status));
    }
}
