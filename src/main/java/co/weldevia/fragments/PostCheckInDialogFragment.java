/*
 * A dialog shown after a check-in, summarizing it. Duration, price, a photo file path and optional
 * messages arrive as arguments, are copied into fields in onCreate, and are written into the views
 * during onCreateView. Done dismisses the dialog, and Report Issue opens the report screen for
 * this check-in id. On dismissal, a non-zero rating bar value is sent to the server, and ratings
 * of 1 or 2 also post a LowRatingEvent on the default EventBus.
 */
package co.weldevia.fragments;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.activity.ReportIssueActivity;
import co.weldevia.event.LowRatingEvent;
import co.weldevia.service.ServiceHelper;
import co.weldevia.utility.tools.GeneralHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PostCheckInDialogFragment extends DialogFragment {
    public static final String ID = "Id";
    public static final String DURATION = "Duration";
    public static final String PRICE = "Price";
    public static final String CHECKIN_IMAGE_PATH = "CheckinImagePath";
    public static final String MESSAGES = "Messages";
    private View doneButton;
    private View reportIssueButton;
    private TextView priceTextView;
    private TextView durationTextView;
    private ImageView imageView;
    private TextView messagesTextView;
    private ProgressDialog progressDialog;

    private int id;
    private double duration;
    private String price;
    private String checkinImagePath;
    private ArrayList<String> messages;
    private RatingBar ratingBar;

    /**
     * Set true during view setup and false after dismissal.
     */
    private boolean isAlive;

    /**
     * The list is cast to ArrayList for the bundle, so callers must pass an ArrayList or null; any
     * other List type throws ClassCastException.
     */
    public static PostCheckInDialogFragment newInstance(int id, double duration,  String price,
                                                        String checkinImagePath,
                                                        List<String> messages) {
        PostCheckInDialogFragment fragment = new PostCheckInDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ID, id);
        args.putDouble(DURATION, duration);
        args.putString(PRICE, price);
        args.putString(CHECKIN_IMAGE_PATH,checkinImagePath);
        args.putStringArrayList(MESSAGES, (ArrayList<String>) messages);

        fragment.setArguments(args);
        return fragment;
    }

    public PostCheckInDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the fields keep their defaults: 0 for the numbers and null for the
        // rest.
        if (getArguments() != null) {
            id = getArguments().getInt(ID);
            duration=getArguments().getDouble(DURATION);
            price=getArguments().getString(PRICE);
            checkinImagePath=getArguments().getString(CHECKIN_IMAGE_PATH);
            messages= getArguments().getStringArrayList(MESSAGES);
        }
    }

    /**
     * The no-title feature is requested before inflating, while DialogFragment has not yet
     * installed this view as the window's content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_post_checkin_dialog, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        isAlive = true;
        imageView = (ImageView) view.findViewById(R.id.postCheckInFragment_imageView);
        messagesTextView = (TextView) view.findViewById(R.id.postCheckInFragment_messages);
        durationTextView = (TextView) view.findViewById(R.id.postCheckInFragment_durationTextView);
        priceTextView = (TextView) view.findViewById(R.id.postCheckInFragment_priceTextView);
        ratingBar = (RatingBar) view.findViewById(R.id.postCheckInFragment_ratingBar);
        doneButton = view.findViewById(R.id.postCheckInFragment_done);
        reportIssueButton = view.findViewById(R.id.postCheckInFragment_reportIssue);
        progressDialog = GeneralHelper.createLoadingDialog(getActivity());

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        reportIssueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the report screen for this check-in id, with null for its second value.
                startActivity(ReportIssueActivity.createIntent(getActivity(), id, null));
            }
        });
        setValues();
    }

    /**
     * Fire-and-forget: both success and failure are ignored, so a failed rating is not retried.
     */
    private void rate(int rating) {
        ServiceHelper.rate(id, rating, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {

            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    /**
     * duration is truncated to whole seconds, so 3725.9 becomes "01 : 02 : 05". A price starting
     * with "-" is shown as received, with every minus sign removed ("-3.50" → "3.50"); any other
     * price is shown as paid. price must be non-null here.
     */
    private void setValues() {
        durationTextView.setText(timeConversion((int)duration));
        if (price.startsWith("-")) {
            priceTextView.setText(String.format(getString(R.string.you_received_x),price.replace("-", "")));
        } else {
            priceTextView.setText(String.format(getString(R.string.you_paid_x),price));
        }
        // decodeFile gives null when the file cannot be decoded, which leaves the ImageView
        // without a bitmap.
        imageView.setImageBitmap(BitmapFactory.decodeFile(checkinImagePath));
        if (messages != null && messages.size() != 0) {
            messagesTextView.setVisibility(View.VISIBLE);
            // Each message is appended on its own line, after any text the layout already holds.
            for(String msg : messages) {
                messagesTextView.append(msg + "\n");
            }
        } else {
            messagesTextView.setVisibility(View.GONE);
        }
    }

    private String getDurationString(long duration) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(duration));
        String timeString = Calendar.getInstance().get(Calendar.HOUR) + ":" +
                Calendar.getInstance().get(Calendar.MINUTE) + ":" +
                Calendar.getInstance().get(Calendar.SECOND);
        return timeString;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds. For example, 90061 gives seconds 1,
     * totalMinutes 1501, minutes 1, totalHours 25, hours 1 and days 1. The result is "1", the days
     * string, and "01 : 01 : 01".
     */
    private String timeConversion(int totalSeconds) {

        final int MINUTES_IN_AN_HOUR = 60;
        final int SECONDS_IN_A_MINUTE = 60;
        final int HOURS_IN_A_DAY = 24;

        int seconds = totalSeconds % SECONDS_IN_A_MINUTE;
        int totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
        int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
        int totalHours = totalMinutes / MINUTES_IN_AN_HOUR;
        int hours = totalHours % HOURS_IN_A_DAY;
        int days = totalHours / HOURS_IN_A_DAY;

        return getDays(days) + get2Length(hours) + " : " + get2Length(minutes) + " : " + get2Length(seconds);
    }

    /**
     * Returns an empty string for zero or negative days, so short durations show only the clock
     * part. Otherwise the count is followed directly by the R.string.days text.
     */
    private String getDays(int days) {
        String name = "";
        if (days > 0) {
            name = days + getString(R.string.days);
        }
        return name;

    }

    /**
     * Pads one character to two ("7" → "07") and keeps two characters unchanged. Anything longer,
     * such as "-12" or "100", becomes "00".
     */
    private String get2Length(int value) {
        String newStr = String.valueOf(value);
        int length = newStr.length();
        if (length != 2) {
            if (length == 1) {
                newStr = "0" + newStr;
            } else {
                newStr = "00";
            }

        }
        return newStr;

    }

    /**
     * The rating is read before super.onDismiss, while the rating bar from onCreateView is still
     * reachable.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        checkForRate();
        super.onDismiss(dialog);
        isAlive = false;
    }

    private void checkForRate() {
        // The float rating is truncated, so 2.5 stars counts as 2 and triggers the low-rating
        // event. A zero result sends nothing.
        int rating = (int)ratingBar.getRating();
        if (rating != 0) {
            rate(rating);
            if (rating <= 2) {
                EventBus.getDefault().post(new LowRatingEvent(id, rating));
            }
        }
    }
}
