/*
 * Runs one pager screen that shows one of three walkthroughs: checkout, check-in or general help.
 * The factory methods choose the walkthrough through intent extras. The title array of the chosen
 * walkthrough sets the action bar title for each page and the page count of its adapter. Each
 * adapter maps a page position to a fragment built from a string and one or two images. The
 * Skip/Done button and the back key move through the pages or leave them. Leaving through the
 * button records that the intro was seen and, for the first-time intro only, starts MainActivity.
 */
package co.weldevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import co.weldevia.R;
import co.weldevia.fragments.OneImageFragment;
import co.weldevia.fragments.TwoImageFragment;

import com.viewpagerindicator.CirclePageIndicator;

public class IntroActivity extends ScanBaseActivity {
	/**
	 * Set only by createIntentForFirstTimeIntro; when true, onDone continues to MainActivity.
	 */
	public static final String START_MAIN_ACTIVITY = "START_MAIN_ACTIVITY";
	/**
	 * Set only by their factory methods, so only this class can request those walkthroughs.
	 */
	private static final String CHECKOUT_HELP = "CHECKOUT_HELP";
	private static final String CHECKING_HELP = "CHECKING_HELP";

	private boolean startMain;
	private boolean checkoutHelp;
	private boolean checkingHelp;

	private Button skipButton;
	private ViewPager mPager;
	private CirclePageIndicator circlePageIndicator;
	private ActionBar actionBar;

	private FragmentStatePagerAdapter mPagerAdapter;

	/**
	 * Titles of the chosen walkthrough. Its length is the page count for every adapter, and its
	 * last index turns the button into Done.
	 */
	private String[] titleArrayRes;

	/**
	 * With no extras the general help walkthrough runs, and finishing returns to the caller.
	 */
	public static Intent createIntentForHelp(Context context) {
		return new Intent(context, IntroActivity.class);
	}

	public static Intent createIntentForFirstTimeIntro(Context context) {
		Intent i = new Intent(context, IntroActivity.class);
		i.putExtra(START_MAIN_ACTIVITY, true);
		return i;
	}

	public static Intent createIntentForCheckout(Context context) {
		Intent i = new Intent(context, IntroActivity.class);
		i.putExtra(CHECKOUT_HELP, true);
		return i;
	}

	public static Intent createIntentForChecking(Context context) {
		Intent i = new Intent(context, IntroActivity.class);
		i.putExtra(CHECKING_HELP, true);
		return i;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.intro_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.introActivity_toolbar);
		setSupportActionBar(toolbar);

		// The flags are read once during setup and decide the adapter below.
		startMain = getIntent().getBooleanExtra(START_MAIN_ACTIVITY, false);
		checkoutHelp = getIntent().getBooleanExtra(CHECKOUT_HELP, false);
		checkingHelp = getIntent().getBooleanExtra(CHECKING_HELP, false);

		actionBar = getSupportActionBar();

		circlePageIndicator = (CirclePageIndicator) findViewById(R.id.firsttimeLoginIndicator);
		skipButton = (Button) findViewById(R.id.firsttimeLoginSkipButton);
		mPager = (ViewPager) findViewById(R.id.pager);

		// If both flags are set, checkout wins; if neither is set, general help is shown.
		if (checkoutHelp) {
			titleArrayRes = getResources().getStringArray(R.array.checkoutIntroTitles);
			mPagerAdapter = new CheckoutIntroAdapter(getSupportFragmentManager());
		} else if (checkingHelp) {
			titleArrayRes = getResources().getStringArray(R.array.checkinIntroTitles);
			mPagerAdapter = new CheckinIntroAdapter(getSupportFragmentManager());
		} else {
			titleArrayRes = getResources().getStringArray(R.array.helpIntroTitles);
			mPagerAdapter = new HelpIntroAdapter(getSupportFragmentManager());
		}
		// The first title is set here because the page listener fires only when the page changes;
		// this needs at least one title.
		actionBar.setTitle(titleArrayRes[0]);
		mPager.setAdapter(mPagerAdapter);
		// Indicator dots: a 12-pixel radius, opaque mid-grey for unselected pages and dark grey
		// for the current page.
		circlePageIndicator.setRadius(12);
		circlePageIndicator.setPageColor(0xFF999999);
		circlePageIndicator.setFillColor(0xFF444444);
		circlePageIndicator.setViewPager(mPager);

		// For example, help with five titles: selecting position 4 shows the last title and
		// relabels the button Done, and moving back to 3 shows Skip again.
		circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				if (actionBar != null) actionBar.setTitle(titleArrayRes[position]);
				if (position == titleArrayRes.length - 1) skipButton.setText(R.string.done);
				else skipButton.setText(R.string.skip);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back steps to the previous page, and leaves the screen only from the first page.
		if (mPager.getCurrentItem() == 0) super.onBackPressed();
		else mPager.setCurrentItem(mPager.getCurrentItem() - 1);
	}

	/**
	 * Positions 0 to 7 map to the matching checkout text and step image. The page count comes from
	 * the checkout title array, not from the switch.
	 */
	private class CheckoutIntroAdapter extends FragmentStatePagerAdapter {

		public CheckoutIntroAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position){
				case 0 :
					f = OneImageFragment.newInstance(getString(R.string.checkoutIntro1), R.drawable.weldevia_checkout_step1);
					break;
				case 1 :
					f = OneImageFragment.newInstance(getString(R.string.checkoutIntro2), R.drawable.weldevia_checkout_step2);
					break;
				case 2 :
					f = OneImageFragment.newInstance(getString(R.string.checkoutIntro3), R.drawable.weldevia_checkout_step3);
					break;
				case 3 :
					f = OneImageFragment.newInstance(getString(R.string.checkoutIntro4), R.drawable.weldevia_checkout_step4);
					break;
				case 4 :
					f = OneImageFragment.newInstance(getString(R.string.checkoutIntro5), R.drawable.weldevia_checkout_step5);
					break;
				case 5 :
					f = OneImageFragment.newInstance(getString(R.string.checkoutIntro6), R.drawable.weldevia_checkout_step6);
					break;
				case 6 :
					f = OneImageFragment.newInstance(getString(R.string.checkoutIntro7), R.drawable.weldevia_checkout_step7);
					break;
				case 7 :
					f = OneImageFragment.newInstance(getString(R.string.checkoutIntro8), R.drawable.weldevia_checkout_step8);
					break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return titleArrayRes.length;
		}
	}

	/**
	 * Positions 0 to 4 map to the matching check-in text and step image, with the count taken from
	 * the check-in title array.
	 */
	private class CheckinIntroAdapter extends FragmentStatePagerAdapter {

		public CheckinIntroAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position){
				case 0 :
					f = OneImageFragment.newInstance(getString(R.string.checkinIntro1), R.drawable.weldevia_checkin_step1);
					break;
				case 1 :
					f = OneImageFragment.newInstance(getString(R.string.checkinIntro2), R.drawable.weldevia_checkin_step2);
					break;
				case 2 :
					f = OneImageFragment.newInstance(getString(R.string.checkinIntro3), R.drawable.weldevia_checkin_step3);
					break;
				case 3 :
					f = OneImageFragment.newInstance(getString(R.string.checkinIntro4), R.drawable.weldevia_checkin_step4);
					break;
				case 4 :
					f = OneImageFragment.newInstance(getString(R.string.checkinIntro5), R.drawable.weldevia_checkin_step5);
					break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return titleArrayRes.length;
		}
	}

	/**
	 * Mixes two-image pages at positions 0, 2 and 3 with single-image pages at 1 and 4.
	 */
	private class HelpIntroAdapter extends FragmentStatePagerAdapter {

		public HelpIntroAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position){
				case 0 :
					f = TwoImageFragment.newInstance(getString(R.string.helpStep1first), R.drawable.weldevia_step1_first,
							getString(R.string.helpStep1second), R.drawable.weldevia_step1_second);
					break;
				case 1 :
					f = OneImageFragment.newInstance(getString(R.string.helpStep2), R.drawable.weldevia_step2);
					break;
				case 2 :
					f = TwoImageFragment.newInstance(getString(R.string.helpStep3first), R.drawable.weldevia_step3_first,
							getString(R.string.helpStep3second), R.drawable.weldevia_step3_second);
					break;
				case 3 :
					f = TwoImageFragment.newInstance(getString(R.string.helpStep4first), R.drawable.weldevia_step4_first,
							getString(R.string.helpStep4second), R.drawable.weldevia_step4_second);
					break;
				case 4 :
					f = OneImageFragment.newInstance(getString(R.string.helpStep5), R.drawable.weldevia_step5);
					break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return titleArrayRes.length;
		}
	}

	private void onDone() {
		// Marks the intro as seen in the private first-time preferences, whichever variant ran.
		// commit writes synchronously before finishing.
		getSharedPreferences(SplashActivity.FIRST_TIME_PREF_NAME, MODE_PRIVATE).edit()
				.putBoolean(SplashActivity.FIRST_TIME_KEY, false).commit();
		// Only the first-time intro goes on to MainActivity; the other walkthroughs simply close
		// back to whatever opened them.
		if (startMain) {
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}

}
