/*
 * Robolectric tests for the card screens: the PaymentActivity list, reached from MainActivity's
 * Settings tab, and the AddPaymentActivity form that registers a card. Each test starts from
 * TestSupport.fresh() with one account signed in. It drives the screens through clicks and
 * lifecycle calls, and polls with TestSupport.await until asynchronous replies arrive. Results are
 * checked both on screen and in the card list the backend in TestSupport keeps for the account,
 * read through cards().
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.service.ServiceHelper;

import java.util.List;

import backend.BackendStandIn.M;
import billing.CardTokenizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private static final String RYAN = "ryan@weldevia.test";

    @Before
    public void setUp() {
        // Runs before every test, so no card or session carries over from another test; the first
        // test's empty-list check relies on that.
        TestSupport.fresh();
        TestSupport.signIn(RYAN, "rider-pass");
    }

    /**
     * Reads what the backend stored rather than what the screen shows, so a test can tell a server
     * change from a local one.
     */
    private static List<M> cards() {
        return TestSupport.backend.user(RYAN).l("cards");
    }

    /** Clicks the Payment row of the Settings screen and opens the card list it starts. */
    private static ActivityController<PaymentActivity> openPayment() {
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) host.findViewById(R.id.mainActivity_tabs)).getTabAt(4).select();
        TestSupport.await(() -> true);
        host.findViewById(R.id.settingFragment_paymentContainer).performClick();
        // Taking the intent the click produced starts PaymentActivity with the same extras the
        // Settings row gives it, not a hand-made intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
        // A filled empty-list title is taken as the sign that the first load has returned. The
        // controller, not the activity, is returned so callers can drive later lifecycle steps.
        TestSupport.await(() -> ((TextView) payment.get().findViewById(R.id.paymentFragment_emptyListTitle)).length() > 0);
        return payment;
    }

    /**
     * Fields are set as text, so input such as month "13" reaches the form's own checks. The
     * method returns right after the save click, so callers wait on isFinishing or read field
     * errors themselves.
     */
    private static AddPaymentActivity fillIn(Intent intent, String number, String month, String year, String cvc) {
        AddPaymentActivity add = Robolectric.buildActivity(AddPaymentActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.addPayment_number)).setText(number);
        ((EditText) add.findViewById(R.id.addPayment_month)).setText(month);
        ((EditText) add.findViewById(R.id.addPayment_year)).setText(year);
        ((EditText) add.findViewById(R.id.addPayment_cvc)).setText(cvc);
        add.findViewById(R.id.addPayment_save).performClick();
        return add;
    }

    private static View row(PaymentActivity payment, int position) {
        ListView list = (ListView) payment.findViewById(R.id.paymentFragment_tokenList);
        // Under Robolectric a ListView has no child views until it is measured and laid out. A 480
        // by 800 layout creates rows for the visible positions, so getChildAt matches adapter
        // positions while the list is unscrolled.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks an item of the open action mode's bar. */
    private static boolean clickAction(View view, int itemId) {
        // Depth-first search for the ActionMenuItemView with this item id. The first match is
        // clicked, and false means the bar shows no such item.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickAction(((ViewGroup) view).getChildAt(i), itemId)) return true;
            }
        }
        return false;
    }

    @Test
    public void emptyListThenAddedCardIsShownWithIconLast4AndDefaultMark() {
        ActivityController<PaymentActivity> screen = openPayment();
        PaymentActivity payment = screen.get();
        TextView empty = (TextView) payment.findViewById(R.id.paymentFragment_emptyListTitle);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(payment.getString(R.string.you_do_not_have_any_registered_credit_card_yet), empty.getText().toString());

        payment.findViewById(R.id.paymentFragment_registerButton).performClick();
        Intent toAdd = shadowOf(payment).getNextStartedActivity();
        // Pause, stop and state save, in the order Android uses, put the list in the background
        // while the form covers it.
        screen.pause().stop().saveInstanceState(new Bundle());
        // The number is typed with spaces, so the form must accept the grouped digits.
        AddPaymentActivity add = fillIn(toAdd, "4242 4242 4242 4242", "12", "2099", "123");
        TestSupport.await(add::isFinishing);
        assertEquals(AddPaymentActivity.RESULT_CARD_ADDED, shadowOf(add).getResultCode());
        assertEquals(1, cards().size());

        // Restart, then result delivery, then resume, the order in which Android returns to a
        // screen; the list must reload from that result.
        screen.restart();
        shadowOf(payment).receiveResult(toAdd, shadowOf(add).getResultCode(), null);
        screen.resume();
        TestSupport.await(() -> payment.adapter.getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        View row = row(payment, 0);
        assertEquals("VISA", text(row, R.id.creditCardListItem_creditCardIcon));
        assertEquals("4242", text(row, R.id.creditCardListItem_last4));
        assertEquals(View.VISIBLE, row.findViewById(R.id.creditCardListItem_defaultIcon).getVisibility());
    }

    @Test
    public void setDefaultAndDeleteActOnTheLongPressedCard() {
        // Registered straight through ServiceHelper, skipping the form; they are expected to list
        // in this order, with the first holding the default mark.
        for (String number : new String[] {"4242424242424242", "5555555555554444"}) {
            TestSupport.<Object>call(callback -> ServiceHelper.registerCard(CardTokenizer.tokenize(number, 12, 2099, "123"), callback));
        }
        PaymentActivity payment = openPayment().get();
        assertEquals(View.INVISIBLE, row(payment, 1).findViewById(R.id.creditCardListItem_defaultIcon).getVisibility());

        row(payment, 1).performLongClick();
        // The action bar lies outside the list, so the search starts at the window's decor view;
        // true proves the item was found and clicked.
        assertTrue(clickAction(payment.getWindow().getDecorView(), R.id.paymentMenu_setDefault));
        // The flag changes only after the server answers, so the adapter item is polled.
        TestSupport.await(() -> payment.adapter.getItem(1).defaultCard);
        assertEquals(View.VISIBLE, row(payment, 1).findViewById(R.id.creditCardListItem_defaultIcon).getVisibility());
        assertEquals(View.INVISIBLE, row(payment, 0).findViewById(R.id.creditCardListItem_defaultIcon).getVisibility());

        // The default card can be deleted: the row goes once the server has removed it.
        row(payment, 1).performLongClick();
        assertTrue(clickAction(payment.getWindow().getDecorView(), R.id.paymentMenu_delete));
        TestSupport.await(() -> payment.adapter.getCount() == 1);
        assertEquals("4242", text(row(payment, 0), R.id.creditCardListItem_last4));
        assertEquals("4242", cards().get(0).s("last4"));
    }

    @Test
    public void badCardDataIsRefusedAndNothingIsSent() {
        // Only the last digit differs from the number accepted elsewhere in this file, so its
        // error must come from a check over the digits. Month 13 is outside 1 to 12, and the CVC
        // has two digits.
        AddPaymentActivity add = fillIn(AddPaymentActivity.createIntent(RuntimeEnvironment.getApplication()),
                "4242424242424241", "13", "2099", "12");
        assertNotNull(((EditText) add.findViewById(R.id.addPayment_number)).getError());
        assertNotNull(((EditText) add.findViewById(R.id.addPayment_month)).getError());
        assertNotNull(((EditText) add.findViewById(R.id.addPayment_cvc)).getError());
        assertTrue(cards().isEmpty());
        ((EditText) add.findViewById(R.id.addPayment_month)).setText("1");
        ((EditText) add.findViewById(R.id.addPayment_year)).setText("2001");
        add.findViewById(R.id.addPayment_save).performClick();
        assertNotNull(((EditText) add.findViewById(R.id.addPayment_year)).getError());
        assertTrue(cards().isEmpty());
        assertFalse(add.isFinishing());
    }

    @Test
    public void theSameCardTwiceShowsTheServerRefusal() {
        Intent intent = AddPaymentActivity.createIntent(RuntimeEnvironment.getApplication());
        AddPaymentActivity first = fillIn(intent, "4242424242424242", "12", "2099", "123");
        TestSupport.await(first::isFinishing);
        // The same card data a second time: the test reads the refusal's message from what
        // TestSupport.answer() returns, and the form must stay open.
        AddPaymentActivity second = fillIn(intent, "4242424242424242", "12", "2099", "123");
        assertEquals("This card token was used already.", String.valueOf(shadowOf(TestSupport.answer()).getMessage()));
        assertEquals(1, cards().size());
        assertFalse(second.isFinishing());
    }

    @Test
    public void leavingWhileTheCardsLoadDoesNotCrash() {
        // Back destroys one screen and Home stops another while their card lists are still on the way.
        ActivityController<PaymentActivity> home;
        synchronized (TestSupport.backend) { // no answer before both screens are left
            // Destroyed while its load is still pending, as Back would do.
            Robolectric.buildActivity(PaymentActivity.class).setup().pause().stop().destroy();
            home = Robolectric.buildActivity(PaymentActivity.class).setup();
            home.pause().stop().saveInstanceState(new Bundle());
        }
        // Once the backend's monitor is released, the stopped screen must still fill its title,
        // and the reply for the destroyed one must not throw.
        TestSupport.await(() -> ((TextView) home.get().findViewById(R.id.paymentFragment_emptyListTitle)).length() > 0);
    }
}
