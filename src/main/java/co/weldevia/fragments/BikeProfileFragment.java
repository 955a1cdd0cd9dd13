/*
 * Shows the bike behind a lock, with the lock's plan state, and drives both starting and ending a
 * rental. The lock either comes in through the arguments or is taken from the user's first ride;
 * refreshLock then reloads it and setValuesForLockState picks the button, messages and follow-up
 * call from the plan status. The plan button toggles on the shared state field. STOPPED calls
 * checkoutBike, which starts the rental, connects the lock through ScanService and turns tracing
 * on. STARTED goes through the intro screen, the camera and onActivityResult to checkingBike,
 * which ends the rental and uploads the photo. Every network callback checks isAlive before
 * touching views.
 */
package co.weldevia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.weldevia.WeldeviaApplication;
import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.TraceService;
import co.weldevia.activity.CameraActivity;
import co.weldevia.activity.IntroActivity;
import co.weldevia.activity.PaymentActivity;
import co.weldevia.activity.ReportIssueActivity;
import co.weldevia.activity.TermsActivity;
import co.weldevia.adapter.MyPlansAdapter;
import co.weldevia.bluetooth.ble.ScanService;
import co.weldevia.event.LowRatingEvent;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.CheckinCheckoutRequest;
import co.weldevia.service.model.CheckoutResponse;
import co.weldevia.service.model.CurrentSession;
import co.weldevia.service.model.MyPlanResponse;
import co.weldevia.service.model.MyRideResponse;
import co.weldevia.service.model.RegUsersResponse;
import co.weldevia.service.model.lock.Bike;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.service.model.lock.LockResponse;
import co.weldevia.utility.DialogHandler;
import co.weldevia.utility.IDialogResponse;
import co.weldevia.utility.ImageLoaderHelper;
import co.weldevia.utility.tools.GeneralHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Screen fragment for one lock's bike. Fields filled in initUi are used by the callbacks, so
 * initUi must run before any network call is made.
 */
public class BikeProfileFragment extends BaseFragment {
    private static final String TAG = "BikeProfileActivity";
    /**
     * Argument keys for the serialized lock and the stop flag. STOP is public so callers can use
     * the same key.
     */
    private static final String LOCK_KEY = "LOCK";
    public static final String STOP = "Stop";
    /**
     * Current lock. It is replaced by each successful reload, and stays null until getMyRide finds
     * an active ride when none was passed in.
     */
    private Lock lock;
    private ImageView bikeImage;
    private ImageView ownerImage;
    private TextView bikeType;
    private TextView size;
    private TextView sizeIc;
    private TextView light;
    private TextView speed;
    private TextView speedIc;
    private TextView basket;
    private TextView lightIc;
    private TextView basketIc;
    private TextView bottomMessageText;
    /**
     * True when the fragment was created to end a running rental straight away.
     */
    private boolean stop;
    /**
     * Set in initUi and cleared in onDestroy. Callbacks that arrive after destruction check it and
     * skip UI work.
     */
    private boolean isAlive;

    /**
     * The lock goes into the Bundle with putSerializable, so it must be Serializable. Passing null
     * makes onCreateView look up the active ride instead.
     */
    public static BikeProfileFragment newInstance(Lock lock, boolean stop) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(LOCK_KEY, lock);
        bundle.putBoolean(STOP, stop);
        BikeProfileFragment fragment = new BikeProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads back the values newInstance stored. Without arguments, lock stays null and stop stays
     * false.
     */
    private void getParams() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            lock = (Lock) bundle.getSerializable(LOCK_KEY);
            stop = bundle.getBoolean(STOP);
        }
    }

    /**
     * Order matters here. getParams must run before initUi, and initUi creates the views and
     * progress dialog that every later step uses. With stop set, the button is switched to the
     * end-rental look and toggleState runs at once, before the lock has reloaded.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bike_profile_fragment, container, false);

        getParams();
        initUi(view);
        if (stop) {
            prepareUiToChekingBike();
            toggleState();
        }

        // refreshLock dereferences lock.getId(), so a null lock first has to be resolved from the
        // user's rides.
        if (lock == null) {
            getMyRide();
        } else {
            refreshLock();
        }


        return view;
    }

    /**
     * Only the first entry of the ride list is checked. If it exists and is active, its lock is
     * taken and reloaded. An empty list or an inactive first ride shows a toast and leaves the
     * screen through onBackPressed.
     */
    private void getMyRide() {
        progressDialog.show();
        ServiceHelper.getMyRide(new Callback<MyRideResponse>() {
            @Override
            public void success(MyRideResponse myRideResponse, Response response) {
                progressDialog.dismiss();

                if (isAlive) {
                    if (!myRideResponse.data.isEmpty() && myRideResponse.data.get(0).active) {
                        lock = myRideResponse.data.get(0).lock;
                        refreshLock();
                    } else {
                        Toast.makeText(getActivity(), R.string.you_have_no_active_session, Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();

                if (isAlive) {
                    ErrorHandler.showError(getActivity(), error);
                }
            }
        });
    }

    /**
     * Marks the fragment alive, binds the views, and builds the plan list with a fake header row.
     * That header gives the list room to scroll under the fixed header, which then moves with the
     * list.
     */
    private void initUi(View v) {
        isAlive = true;

        bikeImage = (ImageView) v.findViewById(R.id.bikeProfileActivity_bikeImage);
        ownerImage = (ImageView) v.findViewById(R.id.bikeProfileActivity_ownerImage);
        bikeType = (TextView) v.findViewById(R.id.bikeProfileActivity_bikeType);
        size = (TextView) v.findViewById(R.id.bikeProfileActivity_sizeText);
        sizeIc = (TextView) v.findViewById(R.id.bikeProfileActivity_sizeIcon);
        light = (TextView) v.findViewById(R.id.bikeProfileActivity_lightText);
        speed = (TextView) v.findViewById(R.id.bikeProfileActivity_speedText);
        speedIc = (TextView) v.findViewById(R.id.bikeProfileActivity_speedIcon);
        basket = (TextView) v.findViewById(R.id.bikeProfileActivity_basketText);
        lightIc = (TextView) v.findViewById(R.id.bikeProfileActivity_lightIcon);
        basketIc = (TextView) v.findViewById(R.id.bikeProfileActivity_basketIcon);
        bottomMessageText = (TextView) v.findViewById(R.id.bikeProfileActivity_bottomMessageText);

        planSelectionButton = (Button) v.findViewById(R.id.bikeProfileActivity_planButton);
        reportIssueButton = (Button) v.findViewById(R.id.bikeProfileActivity_reportIssueButton);
        topMessageText = (TextView) v.findViewById(R.id.bikeProfileActivity_topMessageText);

        mHeader = v.findViewById(R.id.bikeProfileActivity_TopPlaceHolder);
        list = (ListView) v.findViewById(R.id.bikeProfileActivity_tableFeesList);

        progressDialog = GeneralHelper.createLoadingDialog(this.getActivity());

        // The adapter starts with no button and no listener. setValuesForLockState and
        // getSelectablePlans fill these in later.
        adapter = new MyPlansAdapter(this.getActivity(), null, null);
        list.setAdapter(adapter);

        // The header may move up by at most its own height, and the buttons and image fade by at
        // most the bike image height.
        final int mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.bikeProfile_header_height);
        final int bikeImageHeight = getResources().getDimensionPixelSize(R.dimen.bikeProfile_bikeImageHeight);
        final int mMinHeaderTranslation = -mHeaderHeight;
        final int mMinButtonTranslation = -bikeImageHeight;

        // The inflated placeholder becomes the list's first row. getScrollY counts its height once
        // the list has scrolled past it.
        mFakeHeader = getActivity().getLayoutInflater().inflate(R.layout.fake_header, list, false);
        list.addHeaderView(mFakeHeader);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Worked example with a header height of 300 px, a bike image height of 200 px and
                // scrollY 100. The header and owner image move by max(-100, -300) = -100, and the
                // bike image moves half as far, to -50. The alpha is 1 - min(1, 100 / 200) = 0.5,
                // and the buttons move by -100. At scrollY 200 or more the image is fully
                // transparent and the buttons stop at -200.
                int scrollY = getScrollY();
                mHeader.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
                ownerImage.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
                bikeImage.setTranslationY(Math.max(-scrollY / 2, mMinHeaderTranslation));
                bikeImage.setAlpha(1f - Math.min(1f, -(float) scrollY / mMinButtonTranslation));
                planSelectionButton.setTranslationY(Math.max(-scrollY, mMinButtonTranslation));
                reportIssueButton.setTranslationY(Math.max(-scrollY, mMinButtonTranslation));

            }
        });

        planSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleState();
            }
        });

        reportIssueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to report on before the lock has loaded, or for a lock with no bike.
                if (lock != null && lock.getBike() != null) {
                    startActivity(ReportIssueActivity.createIntent(getActivity(), null, lock.getBike().getId()));
                }
            }
        });
    }

    /**
     * Shows the progress dialog and fetches the lock by id. On success the progress dialog is left
     * open, because setValuesForLockState decides when it closes. If the response has no first
     * lock, the previous one is shown again.
     */
    public void refreshLock() {
        progressDialog.show();

        ServiceHelper.getLock(lock.getId(), new Callback<LockResponse>() {
            @Override
            public void success(LockResponse lockResponse, Response response) {

                if (isAlive) {
                    try {
                        lock = lockResponse.getData().get(0);
                    } catch (Exception e) {
                        // keep the current lock when the response has none
                    }
                    setValuesForLockState();
                } else {
                    progressDialog.dismiss();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();

                if (isAlive) {
                    ErrorHandler.showError(getActivity(), error);
                }
            }
        });
    }

    /**
     * Fills the bike and owner views, then chooses UI and follow-up work from the plan status. A
     * missing plan counts as unknown. Branches that start another call set keepProgressAlive, so
     * that the dialog is dismissed in that call's callback rather than here.
     */
    private void setValuesForLockState() {
        boolean keepProgressAlive = false;

        setBikeValues(lock.getBike());
        ImageLoaderHelper.configureCacheableImage(getActivity(), ownerImage, lock.getOwner_photo_url(), null, null, true);

        // The lock's own plan is shown as the single list item, with no action button.
        if (lock.getPlan() != null) {
            adapter.setItem(lock.getPlan());
            adapter.setButton(null, null);
        }
        //handle plans
        int status = (lock.getPlan() != null ? lock.getPlan().status : PLAN_STATE_UNKNOWN);

        // A status that matches none of the cases changes no text, and the dialog is dismissed
        // below.
        switch (status) {
            case PLAN_STATE_UNKNOWN:
                keepProgressAlive = true;
                setPlanButtonAndMessagesText(
                        null,
                        null,
                        getString(R.string.please_select_a_plan_to_subscribe)
                );
                // Unknown and invitation-pending states both hide the plan button and load the
                // plans the user can pick.
                getSelectablePlans();
                break;
            case PLAN_STATE_INVITATION_PENDING:
                keepProgressAlive = true;
                setPlanButtonAndMessagesText(
                        null,
                        null,
                        getString(R.string.you_are_invited_to_use_this_plan)
                );
                getSelectablePlans();
                break;
            // Awaiting approval and inactive states show only a message. Nothing more is fetched,
            // so the dialog closes right after the switch.
            case PLAN_STATE_AWAITING_APPROVAL:
                setPlanButtonAndMessagesText(
                        null,
                        getString(R.string.you_already_requested_subscription_to_this_plan),
                        null
                );
                break;
            case PLAN_STATE_ACTIVE:
                keepProgressAlive = true;
                setPlanButtonAndMessagesText(
                        getString(R.string.start),
                        null,
                        null
                );
                // The rental counts as running only when the profile has an active current session
                // on this same lock id. Any other case, including a null user or session, sets up
                // the start-rental button. Both outcomes dismiss the dialog that this branch kept
                // open.
                ServiceHelper.getCurrentUserProfile(new Callback<RegUsersResponse.User>() {
                    @Override
                    public void success(RegUsersResponse.User user, Response response) {
                        if (user != null && user.current_session != null
                                && user.current_session.active
                                && user.current_session.lock_id.equals(lock.getId())) {
                            prepareUiToChekingBike();
                        } else {
                            prepareUiToCheckoutBike();
                        }

                        progressDialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.i(TAG, "get current user profile failed");
                        progressDialog.dismiss();
                        ErrorHandler.showError(getActivity(), error);
                    }
                });
                break;
            case PLAN_STATE_INACTIVE:
                setPlanButtonAndMessagesText(
                        null,
                        null,
                        getString(R.string.you_are_temporary_inactive_in_this_plan)
                );
                break;
            // A finished plan shows Renew on the button, but sets no rental state. Unless an
            // earlier step set one, toggleState then does nothing here, and the plans are reloaded
            // so one can be chosen.
            case PLAN_STATE_FINISHED:
                keepProgressAlive = true;
                setPlanButtonAndMessagesText(
                        getString(R.string.renew),
                        null,
                        getString(R.string.your_subscription_to_this_plan_has_been_finished)
                );
                getSelectablePlans();
                break;
        }

        if (!keepProgressAlive) {
            progressDialog.dismiss();
        }
    }

    /**
     * Marks a rental as running. From here the button ends it, through the check-in photo flow.
     */
    private void prepareUiToChekingBike() {
        Log.i(TAG, "checking bike");
        state = State.STARTED;

        planSelectionButton.setText(R.string.end_rental);
        planSelectionButton.setBackgroundResource(R.drawable.button_background_red_selector);
    }

    /**
     * Marks no rental as running. From here the button starts one through checkoutBike.
     */
    private void prepareUiToCheckoutBike() {
        Log.i(TAG, "checkout bike");
        state = State.STOPPED;

        planSelectionButton.setText(R.string.start_rental);
        planSelectionButton.setBackgroundResource(R.drawable.button_background_green_selector);
    }

    /**
     * Reads a location fix synchronously so that its accuracy can be checked before either action.
     */
    private void toggleState() {
        Location myLocation = GeneralHelper.getMyLocationSync();
        // Both starting and ending a rental need location services on and an accurate fix;
        // otherwise the user is prompted and nothing else happens. Without a rental state (plan
        // finished, or the profile call not back yet) the button starts and ends nothing.
        if (GeneralHelper.isLocationServiceEnabled(getActivity()) && GeneralHelper.isLocationAccurate(myLocation)) {
            // STARTED leads to the intro screen, and on from there to the camera. STOPPED calls
            // checkoutBike with the current lock, so lock must be loaded by then.
            if (state != null) switch (state) {
                case STARTED:
                    showCheckinInstruction();
                    break;
                case STOPPED:
                    checkoutBike(lock.getId());
                    break;
            }
        } else {
            GeneralHelper.promptForLocation(getActivity(), null);
        }
    }

    /**
     * Its result always comes back to onActivityResult as REQUEST_INTRO_INSTRUCTION.
     */
    private void showCheckinInstruction() {
        startActivityForResult(IntroActivity.createIntentForChecking(getActivity()), REQUEST_INTRO_INSTRUCTION);
    }

    /**
     * The camera result carries a file name under the "image" extra, which onActivityResult reads.
     */
    private void dispatchTakePictureIntent() {
        startActivityForResult(CameraActivity.createIntent(getActivity()), REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Sends each returning activity on to the next step, chosen by its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The camera returns a file name in the app's private files; the bitmap is read back
            // and re-encoded as a cache JPEG for upload. If reading or decoding throws, no
            // check-in request is sent and the user is told the photo could not be saved.
            String filename = data.getStringExtra("image");
            try {
                FileInputStream is = this.getActivity().openFileInput(filename);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                checkingBike(lock.getId(), createImageFile(bmp), false);
            } catch (Exception e) {
                ErrorHandler.showError(getActivity(), R.string.error_in_saving_photo);
            }
        } else if (requestCode == REQUEST_ACCEPT_TERMS && resultCode == Activity.RESULT_OK) {
            // The terms screen returns the plan id under PLAN_ID; -1 is the default when it is
            // absent.
            subscribePlan(data.getIntExtra(TermsActivity.PLAN_ID, -1));
        } else if (requestCode == REQUEST_INTRO_INSTRUCTION) {
            // Any result from the intro, a cancel included, goes on to the camera.
            dispatchTakePictureIntent();
        }

    }

    /**
     * Starts a rental on the server. A fresh location fix is taken and checked again here, because
     * it goes into the request. An inaccurate fix shows an error and sends nothing.
     */
    private void checkoutBike(int lockId) {
        Location location = GeneralHelper.getMyLocationSync();
        if (GeneralHelper.isLocationAccurate(location)) {
            progressDialog.show();

            CheckinCheckoutRequest checkinCheckoutRequest = new CheckinCheckoutRequest(lockId, location);

            ServiceHelper.checkout(checkinCheckoutRequest, new Callback<CheckoutResponse>() {
                @Override
                public void success(CheckoutResponse checkoutResponse, Response response) {
                    Log.i(TAG, "success checkout call");

                    progressDialog.dismiss();

                    // On success the button switches to end-rental. The lock is then passed to the
                    // scanning service, and the user sees either the checkout intro or the
                    // server's messages first.
                    if (isAlive) {
                        prepareUiToChekingBike();

                        Intent connectIntent = new Intent(WeldeviaApplication.context, ScanService.class);
                        // Hands the lock to ScanService to connect and turns on tracing for this
                        // lock while the rental runs.
                        connectIntent.putExtra(ScanService.COMMAND_KEY, ScanService.COMMAND_CONNECT_LOCK);
                        connectIntent.putExtra(ScanService.LOCK_KEY, lock);
                        getActivity().startService(connectIntent);
                        TraceService.activate(getActivity(), null, lock.getId(), lock.getTitle());

                        String messages = checkoutResponse.getAllMessages();

                        // A null message string opens the intro at once. Otherwise the intro opens
                        // only when the dialog is confirmed, and a negative answer does nothing.
                        if (messages == null) {
                            getActivity().startActivity(IntroActivity.createIntentForCheckout(getActivity()));
                        } else {
                            DialogHandler.showConfirmDialog(getActivity(),
                                    getString(R.string.checkout_message_title),
                                    messages, getString(R.string.ok),
                                    new IDialogResponse() {
                                        @Override
                                        public void positiveResponse() {
                                            getActivity().startActivity(IntroActivity.createIntentForCheckout(getActivity()));
                                        }

                                        @Override
                                        public void negativeResponse() {
                                        }
                                    });
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.i(TAG, "failed checkout");
                    progressDialog.dismiss();

                    if (isAlive) {
                        ErrorHandler.showError(getActivity(), error);
                    }
                }
            });
        } else {
            ErrorHandler.showError(getActivity(), R.string.can_not_determine_your_current_location);
        }
    }

    /**
     * Ends the rental with the captured photo. A missing fix or a null file, from a failed
     * createImageFile, shows an error before any request is sent. The confirmed_penalty flag
     * starts out false and is set to true only by the retry below.
     */
    private void checkingBike(final int lockId, final File outputFile, final boolean confirmed_penalty) {
        Location location = GeneralHelper.getMyLocationSync();
        if (GeneralHelper.isLocationAccurate(location)) {
            if (outputFile != null) {
                progressDialog.show();

                CheckinCheckoutRequest checkinCheckoutRequest = new CheckinCheckoutRequest(lockId, location, confirmed_penalty);
                ServiceHelper.checkin(checkinCheckoutRequest, new Callback<CurrentSession>() {
                    @Override
                    public void success(CurrentSession session, Response response) {
                        Log.i(TAG, "success checking call");

                        progressDialog.dismiss();

                        // The UI goes back to start-rental, tracing is turned off, and a dialog
                        // shows the session id, duration, price, photo path and messages.
                        if (isAlive) {
                            prepareUiToCheckoutBike();
                            TraceService.deactivate(getActivity());
                            PostCheckInDialogFragment.newInstance(session.id, session.duration, session.price, outputFile.getAbsolutePath(), session.messages).show(getChildFragmentManager(), "PostCheckDialog");
                        }

                        // Runs even after the fragment is destroyed, so that the photo still
                        // reaches the session once the check-in has succeeded.
                        setCheckinPhoto(session.id, outputFile);
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        Log.i(TAG, "failed checkin");
                        progressDialog.dismiss();

                        if (isAlive) {
                            // For the server error code penalize_warning, the user is asked to
                            // accept the penalty. Yes resends the same lock and photo with
                            // confirmed_penalty true, while No leaves the rental running.
                            ErrorHandler.showError(getActivity(), error, new ErrorHandler.IOnErrorCodeEqual() {
                                @Override
                                public void errorHappened(String str) {
                                    //code is penalize_warning
                                    DialogHandler.showConfirmDialog(getActivity(), getString(R.string.warning),
                                            ErrorHandler.getWeldeviaError(error).getMessage(),
                                            getString(R.string.yes), getString(R.string.no), new IDialogResponse() {
                                                @Override
                                                public void positiveResponse() {
                                                    checkingBike(lockId, outputFile, true);
                                                }

                                                @Override
                                                public void negativeResponse() {

                                                }
                                            });
                                }
                            }, "penalize_warning");
                        }
                    }
                });
            } else {
                ErrorHandler.showError(getActivity(), R.string.error_in_saving_photo);
            }
        } else {
            ErrorHandler.showError(getActivity(), R.string.can_not_determine_your_current_location);
        }
    }

    /**
     * Uploads the photo for the given session, with the MIME type taken from the "jpeg" extension.
     * After the upload, whether it succeeded or failed, the cached file is deleted. A null session
     * id sends nothing and keeps the file.
     */
    private void setCheckinPhoto(Integer sessionId, final File outputFile) {
        if (sessionId != null) {
            ServiceHelper.setCheckinPhoto(sessionId,
                    new TypedFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg"), outputFile),
                    new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            Log.d(UPLOAD_IMAGE_TAG, "Image has been uploaded to media server");

                            if (!outputFile.delete()) Log.e(UPLOAD_IMAGE_TAG, "Couldn't delete cached image file");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.i(UPLOAD_IMAGE_TAG, "Upload media server failed");

                            if (!outputFile.delete()) Log.e(TAG, "Couldn't delete cached image file");

                            if (isAlive) {
                                ErrorHandler.showError(getActivity(), R.string.could_not_upload_image);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Re-encodes the bitmap as a JPEG at quality 85 in a new temporary CheckinImage*.jpeg file in
     * the cache directory. Any IOException returns null, which checkingBike reports as a
     * photo-saving error.
     */
    private File createImageFile(Bitmap data) {
        File outputDir = getActivity().getCacheDir();
        String suffix = ".jpeg";
        String prefix = "CheckinImage";
        File file;
        try {

            file = File.createTempFile(prefix, suffix, outputDir);

            FileOutputStream os = new FileOutputStream(file);
            data.compress(Bitmap.CompressFormat.JPEG, 85, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            file = null;
        }

        return file;
    }

    /**
     * Estimates how far the list has scrolled, using the first child's height for every row above
     * it. Example: with first visible position 2, a child top of -30, a row height of 100 and a
     * fake header of 200, the result is 30 + 2 × 100 + 200 = 430. The header is added only once
     * position 1 or later is first.
     */
    public int getScrollY() {
        View c = list.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = list.getFirstVisiblePosition();
        int top = c.getTop();

        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = mFakeHeader.getHeight();
        }

        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }

    /**
     * Resolves the theme's action bar size to pixels once and caches it in mActionBarHeight. A
     * cached value of 0 counts as not yet resolved, so it is resolved again.
     */
    public int getActionBarHeight() {
        if (mActionBarHeight != 0) {
            return mActionBarHeight;
        }
        getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, mTypedValue, true);
        mActionBarHeight = TypedValue.complexToDimensionPixelSize(mTypedValue.data, getResources().getDisplayMetrics());

        return mActionBarHeight;
    }

    /**
     * A null argument hides its view with INVISIBLE, which keeps its layout space. The report
     * button is shown and hidden together with the plan button.
     */
    private void setPlanButtonAndMessagesText(String plansSelectButtonText, String topMessage, String bottomMessage) {
        if (plansSelectButtonText == null) {
            planSelectionButton.setVisibility(View.INVISIBLE);
            reportIssueButton.setVisibility(View.INVISIBLE);
        } else {
            planSelectionButton.setVisibility(View.VISIBLE);
            reportIssueButton.setVisibility(View.VISIBLE);
            planSelectionButton.setText(plansSelectButtonText);
        }

        if (topMessage == null) {
            topMessageText.setVisibility(View.INVISIBLE);
        } else {
            topMessageText.setVisibility(View.VISIBLE);
            topMessageText.setText(topMessage);
        }

        if (bottomMessage == null) {
            bottomMessageText.setVisibility(View.INVISIBLE);
        } else {
            bottomMessageText.setVisibility(View.VISIBLE);
            bottomMessageText.setText(bottomMessage);
        }
    }

    /**
     * Loads the plans offered for this lock and closes the progress dialog that the calling branch
     * kept open. On success each plan gets a Select plan button wired to PlanClickListener. On
     * failure the list is emptied.
     */
    private void getSelectablePlans() {
        ServiceHelper.getPlan(lock.getId(), new Callback<LockResponse>() {
            @Override
            public void success(LockResponse lockResponse, Response response) {
                progressDialog.dismiss();
                Log.i(TAG, "all plans success");

                if (isAlive) {
                    adapter.setButton(getString(R.string.select_plan), new PlanClickListener());
                    // Only the first lock in the response is read for its all_plans list.
                    adapter.setItems(lockResponse.getData().get(0).all_plans);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();
                Log.i(TAG, "all plans fail");

                if (isAlive) {
                    adapter.removeAllItems();
                    ErrorHandler.showError(getActivity(), error);
                }
            }
        });
    }

    /**
     * Clears isAlive after super, so that callbacks still in flight leave the views alone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isAlive = false;
    }

    /**
     * Fills the bike details. A missing speed, or light or basket values whose text is not "true"
     * in any case, hide both the label and its icon. A null bike shows an error and leaves the
     * views as they were.
     */
    private void setBikeValues(Bike bike) {
        if (bike != null) {
            setTitle(bike.getName());
            bikeType.setText(getBikeType(bike.getType()));
            size.setText(bike.getBikeSizeText(getActivity()));

            if (bike.getSpeed() == null) {
                speed.setVisibility(View.INVISIBLE);
                speedIc.setVisibility(View.INVISIBLE);
            } else {
                speed.setText(String.valueOf(bike.getSpeed()));
            }

            if (!String.valueOf(bike.getLight()).equalsIgnoreCase("true")) {
                light.setVisibility(View.INVISIBLE);
                lightIc.setVisibility(View.INVISIBLE);
            }

            if (!String.valueOf(bike.getBasket()).equalsIgnoreCase("true")) {
                basket.setVisibility(View.INVISIBLE);
                basketIc.setVisibility(View.INVISIBLE);
            }

            ImageLoaderHelper.configureCacheableImage(getActivity(), bikeImage, bike.getPictureUrl(), null, null, false);
        } else {
            ErrorHandler.showError(getActivity(), R.string.lock_is_not_connected_to_any_bike);
        }
    }

    private void setTitle(String title) {
        getActivity().setTitle(title);
    }

    /**
     * Looks up the type's label in the bike_types array. A type at or past the end of the array
     * falls back to the first entry, so with three entries, type 5 shows entry 0.
     */
    private String getBikeType(int type) {
        String[] bikeTypes = getResources().getStringArray(R.array.bike_types);
        return type >= bikeTypes.length ? bikeTypes[0] : bikeTypes[type];
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Subscribes the user to the plan. On success the lock is reloaded, so that the new plan
     * status drives the UI. On the error code user_has_no_registered_card the user is sent to the
     * payment screen instead.
     */
    private void subscribePlan(int planId) {
        progressDialog.show();

        ServiceHelper.subscribePlan(planId, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.i("PlanListAdapter", "joined successfully");
                progressDialog.dismiss();

                if (isAlive) {
                    Toast.makeText(getActivity(), R.string.joined_successfully, Toast.LENGTH_LONG).show();

                    refreshLock();
                }

            }

            @Override
            public void failure(final RetrofitError error) {
                Log.i("PlanListAdapter", "joining failed");
                progressDialog.dismiss();

                if (isAlive) {
                    ErrorHandler.showError(getActivity(), error, new ErrorHandler.IOnErrorCodeEqual() {
                        @Override
                        public void errorHappened(String str) {
                            Toast.makeText(getActivity(), R.string.please_add_a_credit_card, Toast.LENGTH_LONG).show();
                            startActivity(new Intent(getActivity(), PaymentActivity.class));
                        }
                    }, "user_has_no_registered_card");
                }

            }
        });
    }

    /**
     * Shows the feedback dialog for the session and rating carried by the event. Events are
     * delivered only while the fragment is registered between onStart and onStop.
     */
    @Subscribe
    public void onMessageEvent(LowRatingEvent event) {
        LowRatingFeedbackDialogFragment.newInstance(event.sessionId, event.rating).show(getChildFragmentManager(), "LowRatingFeedbackDialogFragment");
    }

    /**
     * Registration is paired with unregister in onStop, so the fragment is on the bus only while
     * it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A plan with terms of service opens the terms screen first, and the plan id comes back
     * through onActivityResult. A plan without terms is subscribed at once.
     */
    private class PlanClickListener implements MyPlansAdapter.IOnPlanListButtonClickListener {

        @Override
        public void onButtonClick(MyPlanResponse.Plan plan) {
            if (plan.terms_of_service != null) {
                startActivityForResult(TermsActivity.createIntent(getActivity(), plan.terms_of_service, plan.getIntId()), REQUEST_ACCEPT_TERMS);
            } else {
                subscribePlan(plan.getIntId());
            }
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the camera, terms and intro results apart.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_ACCEPT_TERMS = 1;
    private static final int REQUEST_INTRO_INSTRUCTION = 2;
    public static final String UPLOAD_IMAGE_TAG = "UploadImage";

    /**
     * Values compared with the plan's status field in setValuesForLockState.
     */
    private static final int PLAN_STATE_UNKNOWN = 0;
    private static final int PLAN_STATE_INVITATION_PENDING = 1;
    private static final int PLAN_STATE_AWAITING_APPROVAL = 2;
    private static final int PLAN_STATE_ACTIVE = 3;
    private static final int PLAN_STATE_INACTIVE = 4;
    private static final int PLAN_STATE_FINISHED = 5;

    /**
     * Null until one of the prepareUi methods runs, and toggleState does nothing while it is null.
     */
    private State state;
    private Button planSelectionButton;
    private TextView topMessageText;
    private View mHeader;
    private ListView list;
    private MyPlansAdapter adapter;
    private ProgressDialog progressDialog;
    private View mFakeHeader;
    private int mActionBarHeight;
    private TypedValue mTypedValue = new TypedValue();
    private Button reportIssueButton;

    /**
     * STARTED means a rental is running and the button ends it. STOPPED means none is running and
     * the button starts one.
     */
    enum State {
        STARTED, STOPPED
    }
}
