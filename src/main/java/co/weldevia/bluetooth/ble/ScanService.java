/*
 * Runs a background Bluetooth LE scan for lock adverts and connects to the locks it finds.
 * onStartCommand starts scanning once and handles connect, clear-filter and restart commands.
 * onLeScan checks each advert for the lock service UUID and hands the lock to the shared
 * found-lock manager; an owned lock is connected at once, and any other lock is first checked with
 * the server. Scan state, the adapter, the main-thread handler and the live instance are static,
 * so the static scan helpers work through whichever service instance onCreate last stored. The
 * GATT callback listener turns connect, auth and lock events into toasts, dialogs, vibration and
 * scan restarts.
 */
package co.weldevia.bluetooth.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import co.weldevia.WeldeviaApplication;
import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.TraceService;
import co.weldevia.activity.RegisterLockActivity;
import co.weldevia.data.SharedData;
import co.weldevia.fragments.dialog.ProgressDialogFragment;
import co.weldevia.location.BestLocationCollector;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.WeldeviaError;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.service.model.probe.ProbeResponse;
import co.weldevia.utility.DialogHandler;
import co.weldevia.utility.IDialogResponse;
import co.weldevia.utility.tools.GeneralHelper;
import co.weldevia.utility.tools.LocationTurnedOnListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The service itself is the LeScanCallback given to startLeScan and stopLeScan, so both calls
 * depend on instance, which onCreate sets.
 */
public class ScanService extends Service implements BluetoothAdapter.LeScanCallback {

	public static final String TAG = "ScanService";
	public final static int SYNC_LOCATION_TIME_OUT = 60 * 1000;
	public static final String COMMAND_KEY = "Command";
	public static final String LOCK_KEY = "Lock";
	public static final int COMMAND_NOP = 0;
	public static final int COMMAND_RESTART_SCAN = 1;
	public static final int COMMAND_CONNECT_LOCK = 2;
	public static final int COMMAND_CLEAR_FILTER = 3;
	public static final int SCAN_INTERVAL = 2000;
	public static final int STOP_INTERVAL = 4000;
	/**
	 * Filled in by the static block below and read by isMotoX.
	 */
	private static final HashSet<String> MOTO_X_MODELS;
	/**
	 * Static, so an adapter fetched in one onCreate is reused by later instances and by the static
	 * helpers; null if the device has no Bluetooth adapter.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	private static final Object vibLock = new Object();
	private static final String KEY_FRAGMENT = "listDialog";
	/**
	 * Posted by startSmartScan on devices that scan continuously.
	 */
	private static final Runnable startScanning = new Runnable() {

		@Override
		public void run() {
			startScanningDevices();
		}
	};

	/**
	 * Lets onStartCommand begin scanning only on the first start after onCreate; onCreate and
	 * onDestroy reset it to zero.
	 */
	public static int startedTimes = 0;
	/**
	 * Guards the lockFound check in onLeScan so two scan results are not filtered at the same
	 * moment.
	 */
	public final Object filterLock = new Object();
	/**
	 * Created on the main looper in onCreate and set to null in onDestroy, which is why most uses
	 * check it for null first.
	 */
	protected static Handler mHandler;
	/**
	 * Set in onCreate and cleared in onDestroy; null means no service is running.
	 */
	public static ScanService instance;
	public boolean promptedForLocation = false;

	static {
		String[] models = { "XT1049", "XT1050", "XT1052", "XT1053", "XT1055", "XT1056",
				"XT1058", "XT1060", "XT1085", "XT1092", "XT1093", "XT1094", "XT1095", "XT1096",
				"XT1097", "XT1031", "XT1032", "XT1033", "XT1340", "XT1039", "XT1040", "XT1042",
				"XT1045", "XT1063", "XT1064", "XT1068", "XT1069", "XT1072", "XT1092" };
		MOTO_X_MODELS = new HashSet<String>(models.length);
		MOTO_X_MODELS.addAll(Arrays.asList(models));
	}

	/**
	 * Matches when the upper-cased model starts with "XT1" and is one of the listed models; those
	 * devices use the on/off cycle of toggleScanning instead of a continuous scan.
	 */
	public static final boolean isMotoX() {
		final String model = Build.MODEL.toUpperCase();
		return model.startsWith("XT1") && MOTO_X_MODELS.contains(model);
	}

	/**
	 * Becomes true only after startLeScan reports success, and stays true until
	 * stopScanningDevices clears it.
	 */
	private static boolean isScanning = false;
	private static boolean isScanningEnabled = true;

	/**
	 * Drives the Moto X scan cycle by flipping the scan and rescheduling itself. From idle,
	 * toggleScan starts the scan, isScanning becomes true, and the next toggle comes after
	 * STOP_INTERVAL (4000 ms); that toggle stops the scan, and the next start comes after
	 * SCAN_INTERVAL (2000 ms). So each scan window lasts 4 s and each pause lasts 2 s. If
	 * startLeScan fails, isScanning stays false and the start is tried again after 2 s.
	 */
	private static final Runnable toggleScanning = new Runnable() {

		@Override
		public void run() {
			toggleScan();
			if (isScanning) {
				mHandler.postDelayed(toggleScanning, STOP_INTERVAL);
			} else {
				mHandler.postDelayed(toggleScanning, SCAN_INTERVAL);
			}

		}
	};

	private static void toggleScan() {
		if (isScanning) {
			stopScanningDevices();
		} else {
			startScanningDevices();
		}
	}

	/**
	 * The adapter is only touched while isScanning is true, so repeated calls stop the scan only
	 * once.
	 */
	private static void stopScanningDevices() {
		Log.i(TAG, "stop scanning");
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(toggleScanning);
			mHandler.removeCallbacksAndMessages(startScanning);
		}

		if (isScanning) {
			isScanning = false;
			// If the static adapter was never fetched, it is looked up through the running
			// instance; with no instance the flag is cleared but no stop call is made.
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(instance);
			} else if (instance != null) {
				final BluetoothManager bluetoothManager = (BluetoothManager) instance
						.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter != null) {
					mBluetoothAdapter.stopLeScan(instance);
				} else {
					Log.e(TAG, "Bluetooth adapter is null, can't call stopLeScan");
				}
			}
		}
	}

	private static void startScanningDevices() {
		mHandler.removeCallbacksAndMessages(toggleScanning);
		mHandler.removeCallbacksAndMessages(startScanning);

		// With Bluetooth off or no adapter, the service stops itself instead of scanning.
		if (isBluetoothEnabled()) {
			// Skipping this step while a scan is running keeps startLeScan from being called twice
			// for the same callback.
			if (!isScanning) {
				scanLeScan(true);
			}
		} else {
			if (instance != null)
				instance.stopSelf();
		}
	}

	private static void scanLeScan(boolean on) {
		if (on) {
			// isScanning changes only on success, so a failed start leaves the service idle until
			// the next attempt.
			if (mBluetoothAdapter.startLeScan(instance)) {
				Log.i(TAG, "started scanning");
				isScanning = true;
			} else
				Log.e("LeProblem", "LeScan returned false");
		} else {
			stopScanningDevices();
		}
	}

	/**
	 * False when the device has no adapter or onCreate has not fetched one yet.
	 */
	public static boolean isBluetoothEnabled() {
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	public static boolean isScanningEnabled() {
		return isScanningEnabled;
	}

	/**
	 * Schedules the first scan step 1000 ms ahead on the main handler. Moto X models enter the
	 * toggle cycle, and other devices start one continuous scan. Nothing is scheduled once
	 * onDestroy has cleared the handler.
	 */
	private void startSmartScan(boolean isMoto) {
		if (isMoto) {
			if (mHandler != null)
				mHandler.postDelayed(toggleScanning, 1000);
		} else {
			if (mHandler != null)
				mHandler.postDelayed(startScanning, 1000);
		}
	}

	/**
	 * Used for every GATT connection this service opens, from onLeScan and connectLock; its
	 * listener turns connection and lock events into UI feedback and scan control.
	 */
	private WeldeviaBluetoothGattCallback gattCallback = new WeldeviaBluetoothGattCallback(null)
			.setOnConnectionStateListener(new WeldeviaBluetoothGattCallback.OnConnectionStateListener() {

				@Override
				public void onDisconnect(BluetoothDevice device) {
					if (WeldeviaApplication.uiContext != null &&
							WeldeviaApplication.uiContext.progressDialogFragment != null &&
							WeldeviaApplication.uiContext.progressDialogFragment.isVisible()) {
						WeldeviaApplication.uiContext.progressDialogFragment.dismiss();
					}
					Log.e("callback", "disconnect");

					// After a disconnect, the found-lock filter is cleared and a new scan is
					// scheduled 1 s later through startSmartScan.
					WeldeviaApplication.foundLockManager.clearFilter();
					startSmartScan(isMotoX());
				}

				@Override
				public void closeDialog() {
					// The dismissal is posted to the main handler because GATT callbacks arrive
					// off the UI thread, while dialog fragments must be touched on it.
					if (mHandler != null)
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (WeldeviaApplication.uiContext != null &&
										WeldeviaApplication.uiContext.progressDialogFragment != null &&
										WeldeviaApplication.uiContext.progressDialogFragment.isVisible()) {
									WeldeviaApplication.uiContext.progressDialogFragment.dismiss();
								}
							}
						});
				}

				@Override
				public void onConnect() {
					Log.e("callback", "connect");
					if (mHandler != null) {
						// A null token removes every pending callback, including any scheduled
						// scan start or toggle, so no new scan begins while connected.
						mHandler.removeCallbacksAndMessages(null);

						// Stopping the scan is posted rather than done inline, so it runs on the
						// main thread like the other scan steps.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Log.w("BLia", "scan stopped");
								stopScanningDevices();
								WeldeviaApplication.foundLockManager.clearFilter();
							}
						});
					}
				}

				@Override
				public void onAuthenticating() {
					Log.e("callback", "Authenticating");
					if (mHandler != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (WeldeviaApplication.uiContext != null) {
									// The new fragment is stored on the UI context so later
									// callbacks can dismiss it.
									WeldeviaApplication.uiContext.progressDialogFragment = ProgressDialogFragment.newInstance(R.string.authenticating);
									WeldeviaApplication.uiContext.progressDialogFragment.show(WeldeviaApplication.uiContext.getFragmentManager(), "PROGRESS_DIALOG");
									// Fallback dismissal after 30 s, in case no success or failure
									// callback closes the dialog.
									mHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											if (WeldeviaApplication.uiContext != null &&
													WeldeviaApplication.uiContext.progressDialogFragment != null &&
													WeldeviaApplication.uiContext.progressDialogFragment.isVisible()) {
												WeldeviaApplication.uiContext.progressDialogFragment.dismiss();
											}
										}
									}, 30 * 1000);
								}
							}
						});
					}
				}

				@Override
				public void onAuthenticationSuccessful() {
					Log.e("callback", "Authenticated");
					if (mHandler != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (WeldeviaApplication.uiContext != null) {
									if (WeldeviaApplication.uiContext.progressDialogFragment != null)
										WeldeviaApplication.uiContext.progressDialogFragment.dismiss();
								}

								Toast.makeText(
										WeldeviaApplication.context,
										"Authentication successful",
										Toast.LENGTH_SHORT).show();
							}
						});
						// vibLock keeps the authentication and lock-state vibrations from being
						// started at the same time by different callbacks.
						synchronized (vibLock) {
							if (SharedData.canVibrate()) {
								Vibrator v = (Vibrator) ScanService.this
										.getSystemService(Context.VIBRATOR_SERVICE);
								// Pattern: start at once, vibrate 300 ms, pause 100 ms, vibrate
								// 300 ms; a repeat index of -1 plays it once.
								long[] longs = { 0, 300, 100, 300 };
								v.vibrate(longs, -1);
							}
						}
					}

				}

				@Override
				public void onLockStateChanged(final int state, final String serial) {
					if (mHandler != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (WeldeviaApplication.context != null) {
									String title = "";
									// An owned lock is named by its stored title; otherwise the
									// title comes from TraceService.
									if (GeneralHelper.ownsLock(serial)) {
										title = GeneralHelper.getOwnLock(
												serial).title + " ";
									} else {
										title = TraceService
												.getLockTitle(ScanService.this) + " ";
									}
									if (state == WeldeviaBluetoothGattCallback.LOCK_STATE_LOCKED) {
										Toast.makeText(
												WeldeviaApplication.context,
												title + "is locked.",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												WeldeviaApplication.context,
												title + "is unlocked.",
												Toast.LENGTH_SHORT).show();
									}
								}

							}
						});
						synchronized (vibLock) {
							// One 100 ms pulse for each lock state change.
							if (SharedData.canVibrate()) {
								((Vibrator) ScanService.this
										.getSystemService(Context.VIBRATOR_SERVICE))
										.vibrate(100);
							}
						}
					}
				}

				@Override
				public void onCombinationChanged() {
					if (mHandler != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (WeldeviaApplication.context != null) {
									Toast.makeText(
											WeldeviaApplication.context,
											"Combination code updated successfully on your lock!",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}

				@Override
				public void onConnectionFailed() {
					Log.e("callback", "connection failed");
					if (mHandler != null) {
						// removeCallbacks with the runnables drops any pending scan start or
						// toggle before the restart is scheduled.
						mHandler.removeCallbacks(startScanning);
						mHandler.removeCallbacks(toggleScanning);
						// The posted stop runs before the restart that startSmartScan schedules
						// 1000 ms ahead, so the scan is stopped and the filter cleared before
						// scanning starts again.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								stopScanningDevices();
									WeldeviaApplication.foundLockManager.clearFilter();
							}
						});
					}
					startSmartScan(isMotoX());

				}

				@Override
				public void onUserAuthFailed(RetrofitError error) {
					Log.e("callback", "user Authentication failed");
					if (mHandler != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (WeldeviaApplication.uiContext != null)
									if (WeldeviaApplication.uiContext.progressDialogFragment != null)
										WeldeviaApplication.uiContext.progressDialogFragment.dismiss();
								Toast.makeText(
										WeldeviaApplication.context,
										"User Authentication failed",
										Toast.LENGTH_LONG).show();
							}
						});
					}

				}

				// Returns false when the lock has no owner (after offering to make the user its
				// owner) or when the error can't be read, and returns true for any other server
				// error code after showing it.
				@Override
				public boolean onLockAuthFailed(RetrofitError error, final Long lockId,
						final Bytes16 lockAuth, final String serial) {
					Log.e("callback", "lock authentication failed");
					if (mHandler != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (WeldeviaApplication.uiContext != null) {
									if (WeldeviaApplication.uiContext.progressDialogFragment != null)
										WeldeviaApplication.uiContext.progressDialogFragment.dismiss();
								}

								Toast.makeText(WeldeviaApplication.context,
										"User Authentication failed",
										Toast.LENGTH_LONG).show();
							}
						});
					}
					try {
						// Any exception from here on, such as a body that can't be parsed into
						// WeldeviaError or a null code, lands in the catch below.
						WeldeviaError weldeviaError = (WeldeviaError) error
								.getBodyAs(WeldeviaError.class);
						if (weldeviaError.getCode().equals("lock_has_no_owner")) {
							if (WeldeviaApplication.uiContext != null)
								DialogHandler.showConfirmDialog(
										WeldeviaApplication.uiContext,
										"Lock Registration",
										"This lock has no owner. Do you want to be the owner of the lock?",
										"Yes", "No", new IDialogResponse() {
											@Override
											public void positiveResponse() {
												// The registration screen gets the lock id, the lock
												// auth as hex and the serial, so it can register the
												// user as owner.
												startActivity(RegisterLockActivity
														.createIntentForRegisterOwner(
																WeldeviaApplication.context,
																lockId, lockAuth.toHexString(),
																serial));
											}

											@Override
											public void negativeResponse() {

											}
										});
							return false;
						} else {

							if (WeldeviaApplication.uiContext != null)
								ErrorHandler.showError(WeldeviaApplication.uiContext, weldeviaError);
							return true;
						}
					} catch (Exception e) {
						if (WeldeviaApplication.uiContext != null)
							ErrorHandler.showError(WeldeviaApplication.uiContext,
									R.string.could_not_detect_lock_owner);
						Log.w("lock_auth",
								"Lock authentication failed! \n" + e.toString());
						return false;
					}

				}

				@Override
				public void onGpsIsOff(BluetoothGatt gatt) {
					Log.e("callback", "gps off");
					// The connection is dropped first, then the user is asked on the UI thread to
					// turn location on; the listener is empty, so nothing resumes when location
					// comes on.
					gattCallback.disconnectGatt(gatt);
					if (WeldeviaApplication.uiContext != null) {
						WeldeviaApplication.uiContext
								.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (WeldeviaApplication.uiContext != null) {
											GeneralHelper
													.promptForLocation(
															WeldeviaApplication.uiContext,
															new LocationTurnedOnListener() {
																@Override
																public void onLocationServiceStarted() {

																}
															});
										}
									}
								});
					}
				}
			});

	@Override
	public void onCreate() {
		super.onCreate();
		// Static helpers reach the service through instance, so it is set before any scan step can
		// run.
		instance = this;
		startedTimes = 0;
		// A main-looper handler, so every posted scan step and GATT connect runs on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		Log.d(TAG, "onCreate");
		isScanning = false;
		// The adapter is fetched once and kept across service instances.
		if (mBluetoothAdapter == null) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// A null token clears every pending scan step before the scan is stopped and the handler
		// dropped.
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		// This must run while instance is still set, because stopLeScan is given instance as its
		// callback.
		stopScanningDevices();
		mHandler = null;
		startedTimes = 0;
		instance = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		// Start scanning on the first start only
		if (isScanningEnabled && startedTimes == 0) {
			// Later starts only deliver commands.
			startedTimes++;
			startSmartScan(isMotoX());
		}

		// The system restarts a sticky service with a null intent; in that case only the
		// first-start scan above happens.
		if (intent != null) {
			int command = intent.getIntExtra(COMMAND_KEY, COMMAND_NOP);
			switch (command) {
			case COMMAND_CONNECT_LOCK:
				Log.d(TAG, "onConnectLock");
				// The Lock extra supplies only the serial number used to look up the scanned
				// device.
				Lock lock = (Lock) intent.getSerializableExtra(LOCK_KEY);
				connectLock(lock.getSerial_number());
				return Service.START_STICKY;
			case COMMAND_CLEAR_FILTER:
				Log.d(TAG, "onConnectLock");
				// On Moto X the method returns here and the toggle cycle keeps running.
				if (isMotoX())
					return Service.START_STICKY;
				// other devices restart the scan
			case COMMAND_RESTART_SCAN:
				Log.d(TAG, "onRestartScan");
				// All pending work is cleared and the scan stopped; startSmartScan then runs 1000
				// ms later and adds its own 1000 ms, so scanning resumes about 2 s after the
				// command.
				mHandler.removeCallbacksAndMessages(null);
				stopScanningDevices();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						startSmartScan(isMotoX());
					}
				}, 1000);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Binding is not offered; the service is driven only by start intents.
		return null;
	}

	@Override
	public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi,
			byte[] scanRecord) {
		Log.v("BLE", "onLeScan");
		// Each advert is split into its AD records; only a record whose decoded value,
		// upper-cased, equals the lock service UUID counts.
		List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);
		for (AdRecord record : records) {
			Log.v("BLE", record.toString());
			if (WeldeviaBluetoothGattCallback.UUID_SERVICE_WELDEVIA_OAUTH
					.equals(record.getDecodedRecord().toUpperCase())) {
				// lockFound decides under filterLock whether this lock is handled; when it returns
				// false, the advert is ignored.
				final BleLock bleLock = new BleLock(bluetoothDevice);
				synchronized (filterLock) {
					if (WeldeviaApplication.foundLockManager.lockFound(bleLock)) {
						Log.w("BLia", "lock found");
						// An owned lock is connected straight away on the main thread; any other
						// lock is checked with the server first.
						if (GeneralHelper.ownsLock(bleLock.getName())) {
							Log.w("BLia", "own lock");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Log.w("BLia", "calll connect gatt");
									bluetoothDevice.connectGatt(ScanService.this,
											false, gattCallback);
									// For owned locks the probe result is not used.
									ServiceHelper.getProbeInfo(
											bluetoothDevice.getName(),
											new Callback<ProbeResponse>() {

												@Override
												public void success(
														ProbeResponse probeResponse,
														Response response) {

												}

												@Override
												public void failure(RetrofitError error) {

												}
											});
								}
							});
						} else {
							ServiceHelper.getProbeInfo(
									bluetoothDevice.getName(),
									new Callback<ProbeResponse>() {

										@Override
										public void success(
												ProbeResponse probeResponse,
												Response response) {
											// A null permitted means neither allowed nor refused:
											// the lock is reported as accessible only when it
											// comes with a bike.
											if (probeResponse.permitted == null) {
												if (probeResponse.lock != null && probeResponse.lock.getBike() != null) {
													WeldeviaApplication.foundLockManager.accessibleLockFound(bleLock, probeResponse.lock);
												}
											} else {
												// If permitted, location collection starts, the GATT
												// connection opens and TraceService is started; if
												// refused, a toast tells the user.
												if (probeResponse.permitted) {
													BestLocationCollector
															.getInstance()
															.start();
													bluetoothDevice
															.connectGatt(
																	ScanService.this,
																	false,
																	gattCallback);
													startService(new Intent(
															ScanService.this,
															TraceService.class));
												} else {
													Toast.makeText(
															WeldeviaApplication.context,
															R.string.you_can_not_access_this_bike,
															Toast.LENGTH_LONG)
															.show();
												}
											}
										}

										@Override
										public void failure(RetrofitError error) {
											Log.w("BLE/Scan", error.toString());
											if (WeldeviaApplication.uiContext != null)
												ErrorHandler
														.showError(
																WeldeviaApplication.uiContext,
																error);
										}
									});
						}
					}
				}
				// Only the first matching record of an advert is handled.
				break;
			}
		}
	}

	/**
	 * Connects to a lock the scanner has already seen, looked up by serial number; an unknown
	 * serial or a cleared handler does nothing. Location collection starts before the connect, as
	 * in the permitted path of onLeScan.
	 */
	public void connectLock(final String serialNumber) {
		final BleLock item = WeldeviaApplication.foundLockManager
				.getLock(serialNumber);
		if (item != null) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						BestLocationCollector.getInstance().start();
						item.getDevice().connectGatt(ScanService.this, false, gattCallback);
					}
				});
			}
		}
	}

}
