package co.weldevia.utility;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.weldevia.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Ride bar that shows the time elapsed since setStartTime, refreshed about once a second, plus a
 * stop button.
 */
public class MyRideFloatBar extends FrameLayout {

	public static final int ONE_SECOND = 1000;

	private TextView	stopButton;
	private TextView	time;
	private long		usingTime;
	private long		startTime;
	Handler				handler	= new Handler();
	Runnable			runnable;

	public MyRideFloatBar(Context context) {
		super(context);
		init(null);
	}

	public MyRideFloatBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MyRideFloatBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		View rootView = inflate(getContext(), R.layout.notificationbar_myride, this);

		time = (TextView) rootView.findViewById(R.id.myRideNotificationBar_chronometer);
		stopButton = (TextView) rootView.findViewById(R.id.MyRideNotificationBar_stopButton);

		runnable = new Runnable() {

			@Override
			public void run() {
				// startTime must be in epoch milliseconds, the same scale as Date.getTime().
				usingTime = new Date().getTime() - startTime;
				setTimeToTextView(usingTime);
				// Reposts itself, so ticking continues until the runnable is removed from the
				// handler, which onDetachedFromWindow does.
				handler.postDelayed(runnable, ONE_SECOND);
			}
		};
	}

	public void setStartTime(long time) {
		startTime = time;
		// The first refresh happens one second after the start time is set.
		handler.postDelayed(runnable, ONE_SECOND);
	}

	/**
	 * The bar is gone with its screen, so the ticking stops here.
	 */
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(runnable);
		super.onDetachedFromWindow();
	}

	public void setOnStopClickListener(OnClickListener onClickListener) {
		stopButton.setOnClickListener(onClickListener);
	}

	private void setTimeToTextView(long usingTime) {
		// elapsed time, so no local time zone offset must be applied
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Elapsed milliseconds are read as a UTC instant for the minutes and seconds; the hours are
		// counted whole, so they do not wrap. For example, 3,725,000 ms shows as 1:2:5, with no
		// zero padding.
		cal.setTime(new Date(usingTime));

		time.setText(usingTime / (60 * 60 * ONE_SECOND) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
	}
}
