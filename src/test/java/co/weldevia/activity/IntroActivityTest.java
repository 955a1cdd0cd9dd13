/*
 * Tests the intro screen in its two uses: the first-run intro that the splash screen starts after
 * sign-in, and the help, check-in and checkout slide sets. The first test follows splash to intro
 * to main, then shows that a second splash goes straight to main. The second test pages through
 * each slide set and compares the action bar title with the matching string array and the button
 * text, then checks back and done.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.WeldeviaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    @Test
    public void firstTimeIntroEndsInMainAndIsNotShownAgain() {
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen finishes once it has chosen where to go, so its started intent is read
        // only after the wait.
        TestSupport.await(() -> splash.isFinishing());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.firsttimeLoginSkipButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // A second splash in the same test skips the intro, which shows that skipping it once is
        // remembered.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.await(() -> again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpSlidesPageWithTitlesSkipDoneAndBack() {
        WeldeviaApplication app = (WeldeviaApplication) RuntimeEnvironment.getApplication();
        Intent[] variants = {IntroActivity.createIntentForHelp(app), IntroActivity.createIntentForChecking(app),
                IntroActivity.createIntentForCheckout(app)};
        // titles lines up with variants index by index; reordering one without the other breaks
        // every comparison.
        int[] titles = {R.array.helpIntroTitles, R.array.checkinIntroTitles, R.array.checkoutIntroTitles};
        for (int v = 0; v < variants.length; v++) {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, variants[v]).setup().get();
            String[] expected = intro.getResources().getStringArray(titles[v]);
            ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
            Button button = (Button) intro.findViewById(R.id.firsttimeLoginSkipButton);
            for (int page = 0; page < expected.length; page++) {
                pager.setCurrentItem(page);
                // The condition is always true; the call only lets queued work run after the page
                // change, so the title shows the new page.
                TestSupport.await(() -> true);
                assertEquals(expected[page], intro.getSupportActionBar().getTitle());
                // Only the last page says Done. With four titles, pages 0 to 2 show Skip and page
                // 3 shows Done.
                assertEquals(page == expected.length - 1 ? "Done" : "Skip", button.getText().toString());
            }
            // Back on the last page steps one page back instead of leaving. With four pages the
            // pager lands on page 2 and the button reads Skip again.
            intro.onBackPressed();
            assertEquals(expected.length - 2, pager.getCurrentItem());
            assertEquals(expected[expected.length - 2], intro.getSupportActionBar().getTitle());
            assertEquals("Skip", button.getText().toString());
            pager.setCurrentItem(expected.length - 1);
            // Done on the last page of a help set finishes the screen without starting main,
            // unlike the first-run intro.
            button.performClick();
            assertTrue(intro.isFinishing());
            assertNull(shadowOf(intro).getNextStartedActivity());
        }
        // the pages' screen views reach the application's Tracker (SupportBaseFragment)
        assertEquals("OneImageFragment", app.getTracker().get("&cd"));
    }
}
