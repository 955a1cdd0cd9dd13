/*
 * Robolectric tests of the owner's lock list on the third tab of MainActivity. setUp signs in an
 * owner, selects tab index 2 and waits for a list holding one lock, with id 4. Tests tap a row, or
 * long-press it and click an action found by its text in the window. They then check both the list
 * and the lock records in TestSupport.backend. find searches the view tree depth first, and lock
 * looks up a backend record by id.
 */
package co.weldevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.activity.AssignedFriendToLockActivity;
import co.weldevia.activity.MainActivity;
import co.weldevia.activity.RegisterLockActivity;
import co.weldevia.service.model.lock.Lock;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn.M;

@RunWith(RobolectricTestRunner.class)
public class MyLockFragmentTest {
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getTabAt(2).select();
        // The list view exists only after the tab's content loads, so its lookup waits.
        TestSupport.await(() -> main.findViewById(R.id.generalListLayout_listView) != null);
        list = (ListView) main.findViewById(R.id.generalListLayout_listView);
        TestSupport.await(() -> list.getCount() == 1);
    }

    @Test
    public void listsMyLocksAndATapOpensItsFriends() {
        assertEquals("Olivia's road bike", ((Lock) list.getItemAtPosition(0)).getTitle());
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AssignedFriendToLockActivity.class.getName(), next.getComponent().getClassName());
        // Tapping a row opens the friends screen with the lock's id under "LockId".
        assertEquals(4, next.getIntExtra("LockId", 0));
    }

    @Test
    public void deleteUnregistersTheLockAndReloads() {
        longPressAndClick("Delete");
        // Delete clears owner_id on the backend record and reloads the list, which becomes empty
        // and shows the empty view.
        TestSupport.await(() -> list.getCount() == 0 && lock(4).get("owner_id") == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.generalListLayout_emptyView).getVisibility());
    }

    @Test
    public void editSavesInUpdateModeAndReloads() {
        longPressAndClick("Edit");
        // Edit starts RegisterLockActivity for a result, with the current title filled in.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        RegisterLockActivity register = Robolectric.buildActivity(RegisterLockActivity.class, edit).setup().get();
        EditText title = (EditText) register.findViewById(R.id.registerLock_titleEdit);
        assertEquals("Olivia's road bike", title.getText().toString());
        title.setText("Commuter");
        register.findViewById(R.id.registerLock_saveButton).performClick();
        TestSupport.await(register::isFinishing);
        assertEquals("Commuter", lock(4).get("title"));
        // The update stores the new title and sets combination_sync.
        assertEquals(true, lock(4).get("combination_sync"));
        // The result is handed back by hand, and only then does the list reload with the new
        // title.
        shadowOf(main).receiveResult(edit, shadowOf(register).getResultCode(), null);
        TestSupport.await(() -> "Commuter".equals(((Lock) list.getItemAtPosition(0)).getTitle()));
    }

    @Test
    public void aRowTappedWhileTheActionsAreOpenIsTheOneDeleted() {
        // Giving lock 5 owner 1 adds it to the list. Switching to tab 4 and back makes the list
        // reload.
        lock(5).put("owner_id", 1L);
        ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getTabAt(4).select();
        ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getTabAt(2).select();
        // list is reassigned inside the condition, since the reload may put a new ListView in
        // place.
        TestSupport.await(() -> (list = (ListView) main.findViewById(R.id.generalListLayout_listView)).getCount() == 2);
        // The long press is on row 0, but row 1 is tapped while the actions are open. Delete then
        // removes lock 5 and leaves lock 4.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // A condition that is already true, used only to pass through TestSupport.await between
        // steps.
        TestSupport.await(() -> true);
        shadowOf(list).performItemClick(1);
        assertTrue(find(main.getWindow().getDecorView(), "Delete").performClick());
        TestSupport.await(() -> list.getCount() == 1 && lock(5).get("owner_id") == null);
        assertEquals(4, (int) ((Lock) list.getItemAtPosition(0)).getId());
    }

    private void longPressAndClick(String action) {
        View row = list.getAdapter().getView(0, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        TestSupport.await(() -> true);
        View item = find(main.getWindow().getDecorView(), action);
        assertTrue(item.performClick());
        TestSupport.await(() -> true);
    }

    private static View find(View v, String text) {
        // contentEquals compares against any CharSequence text, such as styled text. The first
        // match in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Returns null when no TextView in the subtree has the text; callers then fail on
        // performClick.
        return null;
    }

    private static M lock(int id) {
        // Ids are compared through Number.intValue because records may hold Long values such as
        // 1L. Returns null when no record has the id.
        for (M l : TestSupport.backend.locks()) if (((Number) l.get("id")).intValue() == id) return l;
        return null;
    }
}
