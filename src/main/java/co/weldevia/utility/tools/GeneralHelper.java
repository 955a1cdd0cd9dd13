/*
 * Static helpers used across the app: loading and input dialogs, a prompt that sends the user to
 * location settings, location queries passed on to the application's location manager, and crash
 * reports sent to the analytics tracker. It also keeps the owner's locks as one encrypted string
 * in the LoginData preferences. updateOwnLocks fetches and stores that string, and getOwnersLocks,
 * ownsLock and getOwnLock decrypt it again. StringCrypter does the crypto with the per-install
 * password from getCachePassword and relies on the byte array helpers here.
 */
package co.weldevia.utility.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

import co.weldevia.WeldeviaApplication;
import co.weldevia.R;
import co.weldevia.location.WeldeviaLocationManager;
import co.weldevia.service.OnUpdateOwnLockListener;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.OwnersLocks;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.security.SecureRandom;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GeneralHelper {
	/**
	 * 5.0 * 60 gives 300 seconds.
	 */
	public static final double	LOCATION_VALIDITY_SECONDS	= 5.0 * 60;

	public static final int		MIN_LOCATION_ACCURACY		= 100;

	private static final int	NUMBER_OF_ATTEMPT_TO_GET_LOACTION	= 3;

	/**
	 * One preferences file holds both the generated cache password and the encrypted lock list,
	 * under separate keys.
	 */
	private static final String	SHARED_PREFERENCE_KEY				= "LoginData";
	private static final String	CACHE_SECRET_KEY					= "CacheKey";
	private static final String	CACHE_PASSWORD_KEY					= "CachePassword";

	/**
	 * Returns null when show throws, and for a null context too, because the resulting
	 * NullPointerException is caught; callers must check for null before dismissing.
	 */
	public static ProgressDialog createAndShowLoadingDialog(Context context) {
		ProgressDialog pd = null;
		try {
			pd = createLoadingDialog(context);
			pd.show();
		}
		catch (Exception e) {
			pd = null;
		}
		return pd;
	}

	public static ProgressDialog createLoadingDialog(Context context) {
		ProgressDialog pd = null;
		if (context != null) {
			pd = new ProgressDialog(context);
			pd.setTitle(R.string.loading);
			pd.setMessage(context.getString(R.string.please_wait));
			// The dialog can't be closed by Back or by an outside touch, so the caller has to
			// dismiss it.
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
		}
		return pd;
	}

	public static void showInputAlert(final Context context, String title, String message, final IAlertInputResponse alertInputResponse) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title);
		alert.setMessage(message);

		// Set an EditText view to get user input
		final EditText input = new EditText(context);
		input.setGravity(4);
		alert.setView(input);

		// Button labels are fixed English strings, not resources.
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The response object is called with the raw field text, which may be empty.
				alertInputResponse.ok(input.getText().toString());
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				alertInputResponse.cancel();
			}
		});

		alert.show();
	}

	public static void promptForLocation(final Context context, final LocationTurnedOnListener listener) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		promptForLocation(context, listener, lm);
	}

	/**
	 * With no negative button and setCancelable(false), the dialog closes only from the settings
	 * button or, when a listener is given, once GNSS reports a start.
	 */
	public static void promptForLocation(final Context context, final LocationTurnedOnListener listener,
			final LocationManager lm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.please_turn_on_location_service));
		builder.setPositiveButton(context.getResources().getString(R.string.open_location_settings),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(myIntent);
						dialog.dismiss();
					}
				});

		builder.setCancelable(false);
		final AlertDialog dialog = builder.show();
		if (listener != null) {
			// The GNSS callback (the GpsStatus API is gone on this SDK) unregisters itself after the first start event, so each prompt
			// notifies the listener at most once.
			lm.registerGnssStatusCallback(new GnssStatus.Callback() {

				@Override
				public void onStarted() {
					listener.onLocationServiceStarted();
					lm.unregisterGnssStatusCallback(this);
					// The settings button may already have dismissed it.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}

	public static boolean isLocationServiceEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return isLocationServiceEnabled(locationManager);
	}

	/**
	 * True if either the GPS or the network provider is on; only both off gives false.
	 */
	private static boolean isLocationServiceEnabled(LocationManager lm) {
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Keeps the last known fix with the smallest accuracy radius; for radii 50 and 20 the 20 wins,
	 * and ties keep the earlier provider. Returns null if no provider has a fix.
	 */
	private static Location getLocationFromProvidersSync(LocationManager locationManager, List<String> providers) {
		Location bestLocation = null;
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			// Calling a getter on the location turns a null fix into the NullPointerException
			// caught below, so that provider is skipped.
			try {
				location.getLongitude();
			}
			catch (NullPointerException e) {
				// location is null!
				continue;
			}
			if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
				bestLocation = location;
			}
		}
		return bestLocation;
	}

	/**
	 * Returns whatever the application-wide manager last cached, without waiting for a new fix.
	 */
	public static Location getMyLocationSync() {
		return WeldeviaApplication.locationManager.getLastLocation();
	}

	/**
	 * The result arrives later through the listener, bounded by timeOut as the manager interprets
	 * it.
	 */
	public static void getAccurateLocation(WeldeviaLocationManager.LocationChangeListener locationChangeListener, long timeOut) {
		WeldeviaApplication.locationManager.getLastAccurateLocation(locationChangeListener, timeOut);
	}

	/**
	 * As written, any non-null location counts as accurate; only null gives false and the log
	 * line.
	 */
	public static boolean isLocationAccurate(Location location) {
		boolean result = true;
		long elapsedTimeInSeconds = -1;

		if (location == null) {
			result = false;
		}

		if (!result) {
			Log.i("Location", "Location is not accurate. Detail:" + (location == null ? " location is null."
					: " accuracy=" + location.getAccuracy() + " elapsedTime=" + elapsedTimeInSeconds + "s"));
		}
		return result;
	}

	/**
	 * Uses the system display metrics, not an app context, and truncates; 10 dp at density 2.625
	 * gives 26.25, returned as 26.
	 */
	public static int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

	/**
	 * Fetches the owner's locks and stores them encrypted with the cache password. An empty
	 * list clears the cache instead.
	 */
	public static void updateOwnLocks(final OnUpdateOwnLockListener listener) {
		ServiceHelper.getOwnersLocks(new Callback<OwnersLocks>() {
			@Override
			public void success(OwnersLocks locks, Response response) {
				Boolean result = true;
				// The crypter uses the same per-install password that getOwnersLocks uses, so data
				// written here can be read back there.
				StringCrypter crypter = new StringCrypter(getCachePassword());
				try {
					// A null response or null list throws here, is caught, and makes the listener
					// receive false.
					if (locks.ownedLocks.isEmpty()) {
						clearOwnerLocks();
					}
					else {
						String encryptedLocks = crypter.encrypt(locks.toString());
						saveOwnersLocks(encryptedLocks);
					}
				}
				catch (Exception e) {
					result = false;
				}
				// The listener receives false if encryption or saving threw above.
				if (listener != null) {
					listener.onUpdateComplete(result);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// A network failure leaves the stored cache as it was, and the listener still
				// receives true.
				if (listener != null) {
					listener.onUpdateComplete(true);
				}
			}
		});
	}

	/**
	 * Result is array1 followed by array2, with length equal to the sum; a null argument throws.
	 */
	public static byte[] appendByteArray(byte[] array1, byte[] array2) {
		byte[] newArray = new byte[array1.length + array2.length];
		int counter = 0;
		for (int i = 0; i < array1.length; i++) {
			newArray[counter] = array1[i];
			counter++;
		}
		for (int i = 0; i < array2.length; i++) {
			newArray[counter] = array2[i];
			counter++;
		}
		return newArray;
	}

	/**
	 * Copies indexes start up to end, not including end; (a, 1, 17) returns 16 bytes. end below
	 * start or past the array throws.
	 */
	public static byte[] subByteArray(byte[] encryptedBytes, int start, int end) {
		byte[] newArray = new byte[end - start];
		int counter = start;
		for (int i = 0; i < newArray.length; i++) {
			newArray[i] = encryptedBytes[i + counter];
		}

		return newArray;
	}

	/**
	 * This string is the cache password, so if the returned value changes, the stored cache no
	 * longer decrypts. It is made of random bytes on first use and kept for this install.
	 */
	public static String getCachePassword() {
		SharedPreferences mPrefs = WeldeviaApplication.getPrefs(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
		String password = mPrefs.getString(CACHE_PASSWORD_KEY, null);
		// 32 random bytes in Base64 without line breaks give a 44-character password.
		if (password == null) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			password = Base64.encodeToString(random, Base64.NO_WRAP);
			// commit writes synchronously, so the password is stored before anything is encrypted
			// with it.
			mPrefs.edit().putString(CACHE_PASSWORD_KEY, password).commit();
		}
		return password;
	}

	/**
	 * Synchronised on the class so writers don't interleave; a null value removes the key, as
	 * SharedPreferences treats putString with null.
	 */
	public synchronized static void saveOwnersLocks(String encryptedLocks) {
		SharedPreferences mPrefs = WeldeviaApplication.getPrefs(SHARED_PREFERENCE_KEY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(CACHE_SECRET_KEY, encryptedLocks);
		edit.commit();
	}

	/**
	 * Removing the key makes getOwnersLocks return an empty OwnersLocks afterwards.
	 */
	public static void clearOwnerLocks() {
		saveOwnersLocks(null);

	}
	/**
	 * Never returns null. A missing or undecryptable cache yields an empty OwnersLocks.
	 */
	public static OwnersLocks getOwnersLocks() {
		String encrypted = WeldeviaApplication.getPrefs(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE)
				.getString(CACHE_SECRET_KEY, null);
		OwnersLocks res = new OwnersLocks();
		if (encrypted != null) {
			StringCrypter crypter = new StringCrypter(getCachePassword());
			String decryptedString = null;
			// Any decrypt failure, such as a changed password or salt, is swallowed and leaves the
			// result empty.
			try {
				decryptedString = crypter.decrypt(encrypted);
			}
			catch (Exception e) {

			}
			if (decryptedString != null)
				res.fill(decryptedString);
		}
		return res;
	}

	/**
	 * Each call reads and decrypts the whole cache again; a stored lock with a null serialNumber
	 * would throw here.
	 */
	public static boolean ownsLock(String serial) {
		OwnersLocks ownersLocks = getOwnersLocks();
		boolean isOwned = false;
		for (OwnersLocks.OwnedLock l : ownersLocks.ownedLocks) {
			if (l.serialNumber.equals(serial)) {
				isOwned = true;
				break;
			}
		}
		return isOwned;
	}

	/**
	 * Returns the first lock whose serial matches, or null if none does or the cache is empty.
	 */
	public static OwnersLocks.OwnedLock getOwnLock(String serial) {
		OwnersLocks ownersLocks = getOwnersLocks();
		for (OwnersLocks.OwnedLock l : ownersLocks.ownedLocks) {
			if (l.serialNumber.equals(serial))
				return l;
		}
		return null;
	}

	/**
	 * A network that is still connecting already counts as online.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	// ------------------------------
	// Crash Reporting
	// ------------------------------

	public static String createCrashDetail(Activity context, Throwable e) {
		// The report covers the exception, its stack, one level of cause only, the device, the
		// display and the firmware; deeper causes are not included.
		StackTraceElement[] arr = e.getStackTrace();

		final StringBuilder report = new StringBuilder(e.toString());
		final String lineSeparator = "\r\n";

		report.append(lineSeparator).append(lineSeparator);
		report.append("--------- Stack trace ---------\n\n");
		for (StackTraceElement anArr : arr) {
			report.append("    ").append(anArr.toString()).append(lineSeparator);
		}

		// Append the cause and its stack trace, if any
		Throwable cause = e.getCause();
		if (cause != null) {
			report.append("-------------------------------\n\n");
			report.append("--------- Cause ---------\n\n");
			report.append(cause.toString()).append(lineSeparator);
			report.append(lineSeparator);

			arr = cause.getStackTrace();

			for (StackTraceElement anArr : arr) {
				report.append("    ").append(anArr.toString()).append(lineSeparator);
			}
		}

		report.append("-------------------------------\n\n");
		report.append("--------- Device ---------\n\n");
		report.append("Brand: ").append(Build.BRAND).append(lineSeparator);
		report.append("Device: ").append(Build.DEVICE).append(lineSeparator);
		report.append("Model: ").append(Build.MODEL).append(lineSeparator);
		report.append("Manufacturer: ").append(Build.MANUFACTURER).append(lineSeparator);

		// capture resolution name and density
		int density = context.getResources().getDisplayMetrics().densityDpi;
		report.append("Metric: ");
		// Densities other than these four get no label, so for example 480 dpi shows only size and
		// dpi.
		switch (density) {
			case DisplayMetrics.DENSITY_LOW:
				report.append("LDPI ");
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				report.append("MDPI ");
				break;
			case DisplayMetrics.DENSITY_HIGH:
				report.append("HDPI ");
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				report.append("XHDPI ");
				break;
		}
		DisplayMetrics dm = new DisplayMetrics();

		// This call needs the Activity's window manager, which is why the method takes an
		// Activity.
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		report.append(String.valueOf(dm.widthPixels)).append("x").append(String.valueOf(dm.heightPixels))
				.append("  ").append(String.valueOf(dm.densityDpi)).append("dpi");
		report.append(lineSeparator);

		report.append("Id: ").append(Build.ID).append(lineSeparator);
		report.append("Product: ").append(Build.PRODUCT).append(lineSeparator);
		report.append("-------------------------------\n\n");
		report.append("--------- Firmware ---------\n\n");
		report.append("SDK: ").append(Build.VERSION.SDK).append(lineSeparator);
		report.append("SDK_INT: ").append(Build.VERSION.SDK_INT).append(lineSeparator);
		report.append("CODE_NAME: ").append(Build.VERSION.CODENAME).append(lineSeparator);
		report.append("Release: ").append(Build.VERSION.RELEASE).append(lineSeparator);
		report.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append(lineSeparator);
		report.append("-------------------------------\n\n");
		return report.toString();
	}

	/**
	 * Each stage has its own try, so failing to log locally doesn't stop the analytics report, and
	 * no exception from building or sending escapes.
	 */
	public static void analyticLogCrash(Activity activity, Throwable throwable) {
		// Log it locally
		try {
			Log.e("Crash", "Unhandled exception occurred!", throwable);
		}
		catch (Exception ex) {}
		// Analytic log
		try {
			String crashDetail = GeneralHelper.createCrashDetail(activity, throwable);
			Tracker t = ((WeldeviaApplication) activity.getApplication()).getTracker();
			
			// The user id and name go as raw hit parameters, with the full crash text as the
			// exception description.
			t.send(new HitBuilders.ExceptionBuilder()
					.set("userId", String.valueOf(ServiceHelper.getCurrentUserId()))
					.set("userName",ServiceHelper.getCurrentUserName())
					.setDescription(crashDetail)
					.build());

		}
		catch (Exception ex) {
			Log.e("Crash", "Can't create crash report", ex);
		}
	}

	/**
	 * Any URL works; the system picks an app that can view that URI.
	 */
	public static Intent getYouTubeIntent(String videoUrl) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
	}

}
