/*
 * Robolectric tests of the Bluetooth lock flow: how ScanService and WeldeviaBluetoothGattCallback
 * find, authenticate, report, update and drop locks, and the found-bikes list in BleListDialog.
 * Most tests sign in an account, build a LockDeviceStandIn from a backend lock row, then open that
 * bike's profile, which starts ScanService. scanFromProfileOf runs the started service, so
 * scanning is on before the lock advertises. Outcomes are read from the backend's lock rows and
 * per-user lock_events, from shown dialogs and toasts, and from log lines. Timers are driven with
 * idle(), which advances the main looper's clock.
 */
package co.weldevia.bluetooth.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.WeldeviaApplication;
import co.weldevia.activity.BikeProfileActivity;
import co.weldevia.activity.DiscoveredBikeActivity;
import co.weldevia.activity.MainActivity;
import co.weldevia.activity.RegisterLockActivity;
import co.weldevia.activity.SplashActivity;
import co.weldevia.bluetooth.ble.firmware.EEMapp;
import co.weldevia.fragments.dialog.BleListDialog;
import co.weldevia.location.BestLocationCollector;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.service.model.lock.LockResponse;
import co.weldevia.utility.tools.GeneralHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn.M;
import device.LockDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    private static final String OLIVIA = "olivia@weldevia.test", RYAN = "ryan@weldevia.test", FLEET = "fleet@weldevia.test";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScanService scan;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshWithPlayServices();
        // These statics outlive a single test. Clearing them keeps an adapter, a location
        // collector or a screen context from one test out of the next.
        WeldeviaApplication.uiContext = null;
        TestSupport.setStatic(ScanService.class, "mBluetoothAdapter", null);
        TestSupport.setStatic(BestLocationCollector.class, "instance", null);
        // Scanning needs Bluetooth switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void ownedLockFromTheStartOpensReportsItsStateAndTakesNewFirmware() {
        TestSupport.signIn(OLIVIA, "owner-pass");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null); // own locks cached
        // Firmware 1.9.0 is below the 2.0.0 image the lock ends up holding.
        LockDeviceStandIn lock = device("WV-2001", null, "1.9.0");
        scanFromProfileOf(4);
        assertEquals(1, lock.advertise());
        TestSupport.await(lock::isAuthorized); // answered with the cached key
        // Both a state report with state 1 and an authentication event must reach the backend.
        TestSupport.await(() -> event(OLIVIA, "update_state", 1L) && event(OLIVIA, "lock_auth", null));
        AlertDialog offer = dialog("New firmware available");
        click(offer, DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> lock.getImageInUse() == 1);
        // The 28 bytes at DS2_ADDR in the lock's EEPROM must hold the new version string.
        assertEquals("WeldeVia lock firmware 2.0.0", new String(lock.getEeprom(), EEMapp.DS2_ADDR, 28));
        ProgressDialog progress = (ProgressDialog) find("Updating Firmware");
        assertEquals(100, progress.getProgress());
        // The progress dialog ends at 100 and closes, and the link drops for the restart.
        assertFalse(progress.isShowing() || lock.isConnected());
        idle(1); // the scan resumes and meets the restarted lock
        lock.advertise();
        TestSupport.await(() -> lock.isAuthorized() && find("New firmware available") != offer); // checked again
    }

    @Test
    public void permittedLockOpensWithTheServersAnswerSyncsItsCombinationAndReportsTheBestLocation() {
        // Adds user id 2 to lock 6's permitted users; the test then expects the rider account to
        // open it.
        users(6).add(2L);
        TestSupport.signIn(RYAN, "rider-pass");
        LockDeviceStandIn lock = device("WV-4001", null, "2.0.0");
        scanFromProfileOf(6);
        lock.advertise();
        TestSupport.await(lock::isAuthorized);
        // The location arrives only after the link is up, and the report at the drop must still
        // use it.
        TestSupport.locate(37.7001, -122.4001, 5);
        // The lock's combination becomes the server's "1111", the row is marked synced, and state
        // 1 is reported.
        TestSupport.await(() -> "1111".equals(lock.getCombination()) && lockRow(6).b("combination_sync")
                && event(RYAN, "update_state", 1L));
        assertTrue(lock.isConnected());
        // Ten seconds of looper time pass without any action from the test; the link must have
        // dropped by then.
        idle(10);
        assertFalse("dropped 9 s after the last state", lock.isConnected());
        TestSupport.await(() -> event(RYAN, "update_state", -1L));
        // The reported location is stored longitude first, as set by locate above.
        assertEquals(Arrays.asList(-122.4001, 37.7001), lockRow(6).get("location"));
    }

    @Test
    public void lockWithoutOwnerOffersItsRegistration() {
        TestSupport.signIn(RYAN, "rider-pass");
        LockDeviceStandIn lock = device("WV-3001", null, "2.0.0");
        scanFromProfileOf(5);
        lock.advertise();
        // Accepting the registration dialog must start RegisterLockActivity with the lock's serial
        // as an extra.
        click(dialog("Lock Registration"), DialogInterface.BUTTON_POSITIVE);
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterLockActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("WV-3001", register.getStringExtra("serial"));
    }

    @Test
    public void probeDecidesWhatIsOfferedAndWhatIsRefused() {
        // Under the backend's monitor, an active session on lock 3 by user 4 is added, which the
        // test expects to make WV-1003 refused to this account.
        synchronized (TestSupport.backend) {
            M ride = new M();
            ride.put("lock", 3L);
            ride.put("user", 4L);
            ride.put("active", true);
            TestSupport.backend.sessions().add(ride);
        }
        TestSupport.signIn(RYAN, "rider-pass");
        LockDeviceStandIn offered = device("WV-1002", null, "2.0.0"), ridden = device("WV-1003", null, "2.0.0");
        BikeProfileActivity profile = scanFromProfileOf(1);
        offered.advertise();
        // The lock advertises twice, yet the backend must hold only one lock event for the
        // account.
        offered.advertise();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:99:99:99");
        shadowOf(other).setName("WV-1003"); // a lock's name, but not the WeldeVia service
        // The record goes to every scan callback the adapter holds, as an advertisement would.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(other, -60, new byte[]{2, 1, 6, 3, 3, 0x0D, 0x18});
        }
        TestSupport.await(() -> profile.getFragmentManager().findFragmentByTag("listDialog") != null);
        assertEquals(1, TestSupport.backend.user(RYAN).<M>l("lock_events").size());
        ListView found = ((DialogFragment) profile.getFragmentManager().findFragmentByTag("listDialog")).getDialog()
                .findViewById(R.id.bleDialog_bikeList);
        found.performItemClick(null, 0, 0);
        // The first listed bike must be WV-1002, opened with scanning turned off.
        assertPicked(shadowOf(app).getNextStartedActivity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mainMenu_discoveredBikes));
        DiscoveredBikeActivity discovered = Robolectric.buildActivity(DiscoveredBikeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) discovered.findViewById(R.id.foundBike_list)).performItemClick(null, 0, 0);
        // The same lock must also come first on the discovered-bikes screen opened from the main
        // menu.
        assertPicked(shadowOf(discovered).getNextStartedActivity());

        ridden.advertise();
        TestSupport.await(() -> app.getString(R.string.you_can_not_access_this_bike).equals(ShadowToast.getTextOfLatestToast()));
        // The ridden lock is refused with a toast, and neither lock stays connected; the offered
        // one was only listed.
        assertFalse(offered.isConnected() || ridden.isConnected());
    }

    @Test
    public void failedAuthenticationDropsTheLinkAndTellsTheUser() {
        users(6).add(2L);
        TestSupport.signIn(RYAN, "rider-pass");
        LockDeviceStandIn notPermitted = device("WV-1002", null, "2.0.0");
        // Its key differs from the backend row's, so authentication must fail.
        LockDeviceStandIn wrongKey = device("WV-4001", "00112233445566778899aabbccddeeff", "2.0.0");
        scanFromProfileOf(6);
        notPermitted.advertise();
        TestSupport.await(() -> WeldeviaApplication.foundLockManager.getLock("WV-1002") != null);
        // A connect command is sent straight to the service, with start id 2 after the 1 used by
        // scanFromProfileOf.
        scan.onStartCommand(new Intent().putExtra(ScanService.COMMAND_KEY, ScanService.COMMAND_CONNECT_LOCK)
                .putExtra(ScanService.LOCK_KEY, new Lock("WV-1002")), 0, 2);
        TestSupport.await(() -> "User Authentication failed".equals(ShadowToast.getTextOfLatestToast()));
        // The account is not among WV-1002's users, so the link drops.
        assertFalse(notPermitted.isConnected());

        idle(1); // the scan resumes a second after the link dropped
        wrongKey.advertise();
        dialog("The lock could not be authenticated.");
        // The wrongly keyed lock ends disconnected, and no state report is made.
        assertFalse(wrongKey.isConnected() || event(RYAN, "update_state", null));
    }

    @Test
    public void ownedLockStillOpensWhenTheServerIsUnreachable() {
        TestSupport.signIn(OLIVIA, "owner-pass");
        // Refreshes the own-lock cache, which must hold the key before the server goes away.
        GeneralHelper.updateOwnLocks(null);
        TestSupport.await(() -> GeneralHelper.ownsLock("WV-2001"));
        LockDeviceStandIn lock = device("WV-2001", null, "2.0.0");
        scanFromProfileOf(4);
        // The server becomes unreachable only after the scan has started, so opening the lock
        // rests on the cached key.
        TestSupport.backend.unreachable = true;
        lock.advertise();
        // The pattern allows any run of spaces between the bike's title and the rest.
        TestSupport.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Olivia's road bike +is locked\\."));
        assertTrue(lock.isAuthorized());
    }

    @Test
    public void laterSkipsTheUpdateAndSyncsTheCombination() {
        click(firmwareOfferOnFleetLock(), DialogInterface.BUTTON_NEGATIVE);
        TestSupport.await(() -> "1111".equals(fleetLock.getCombination()) && lockRow(6).b("combination_sync"));
        // Declining leaves the lock on its old image, 0.
        assertEquals(0, fleetLock.getImageInUse());
    }

    @Test
    public void failedFirmwareDownloadFallsBackToTheCombinationSync() {
        AlertDialog offer = firmwareOfferOnFleetLock();
        // The firmware download fails after the offer is shown, so accepting must fall back to
        // syncing the combination.
        TestSupport.backend.mediaDown(true);
        click(offer, DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> "1111".equals(fleetLock.getCombination()));
        assertEquals(0, fleetLock.getImageInUse());
        idle(10);
        assertFalse("dropped again on time", fleetLock.isConnected());
    }

    /** With no screen to offer the update on, and no combination to sync, the lock still leaves idle mode. */
    @Test
    public void oldFirmwareWithNoScreenEndsIdleMode() {
        lockRow(6).put("combination_sync", true);
        fleetLockOnOldFirmware();
        // Cleared after the profile screen was built, so the firmware offer has no screen to show
        // on.
        WeldeviaApplication.uiContext = null;
        fleetLock.advertise();
        TestSupport.await(() -> logged("FirmwareUpdate", "start Idle mode"));
        idle(5);
        assertFalse("idle NOPs go on", logged("Weldevia-Gatt", "NOP response"));
    }

    /** A lock that connects and never notifies is still dropped when the timer runs out. */
    @Test
    public void silentLockIsDroppedOnTime() {
        // The connection report is made by hand with no lock behind it, so nothing notifies
        // afterwards.
        WeldeviaBluetoothGattCallback link = new WeldeviaBluetoothGattCallback(null);
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01").connectGatt(app, false, link);
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(10);
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** Requests go one at a time, each with its own value; one the stack refuses does not hold up the rest. */
    @Test
    public void requestQueueSendsEachValueInTurnAndPassesARefusedOne() {
        WeldeviaBluetoothGattCallback link = new WeldeviaBluetoothGattCallback(null);
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02").connectGatt(app, false, link);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(command);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        List<String> sent = new ArrayList<>();
        // The shadow reports each write here and records the value sent. The link under test only
        // learns of completion when the test calls its onCharacteristicWrite.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { // the lock answers later
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sent.add(new String(c.getValue()));
            }
        });
        String s = service.getUuid().toString(), c = command.getUuid().toString();
        // Trace: the refused write fails at once and the queue moves on, so "first" is sent while
        // "second" and "third" wait. Each completion below releases the next one, which gives
        // exactly three sends in order, and "refused" never appears.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        link.writeCharacteristic("refused".getBytes(), gatt, s, c);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        for (String value : new String[]{"first", "second", "third"}) link.writeCharacteristic(value.getBytes(), gatt, s, c);
        link.onCharacteristicWrite(gatt, command, BluetoothGatt.GATT_SUCCESS);
        link.onCharacteristicWrite(gatt, command, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("first", "second", "third"), sent);
    }

    /**
     * Set by fleetLockOnOldFirmware and shared by the fleet lock tests.
     */
    private LockDeviceStandIn fleetLock;

    /** The fleet owner's lock 6 runs old firmware and an unsynced combination. */
    private AlertDialog firmwareOfferOnFleetLock() {
        fleetLockOnOldFirmware();
        fleetLock.advertise();
        return dialog("New firmware available");
    }

    private void fleetLockOnOldFirmware() {
        TestSupport.signIn(FLEET, "fleet-pass");
        // Refreshes the own-lock cache for the fleet account.
        GeneralHelper.updateOwnLocks(null);
        TestSupport.await(() -> GeneralHelper.ownsLock("WV-4001"));
        fleetLock = device("WV-4001", null, "1.9.0");
        scanFromProfileOf(6);
    }

    private static boolean logged(String tag, String text) {
        // True when any log line under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Opens the bike's profile as the map does, which starts the scan; runs the started service. */
    private BikeProfileActivity scanFromProfileOf(int lockId) {
        // The lock is fetched from the server, so the profile gets the same data a real caller
        // would pass; the profile must then start ScanService.
        LockResponse found = TestSupport.call(callback -> ServiceHelper.getLock(lockId, callback));
        BikeProfileActivity profile = Robolectric.buildActivity(BikeProfileActivity.class,
                BikeProfileActivity.createIntent(app, found.getData().get(0))).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.class.getName(), started.getComponent().getClassName());
        // Created and started with start id 1; the second of idle time lets the scan start before
        // any lock advertises.
        scan = Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1).get();
        idle(1);
        return profile;
    }

    private LockDeviceStandIn device(String serial, String otherKey, String firmware) {
        for (M l : TestSupport.backend.locks()) {
            if (serial.equals(l.s("serial_number"))) {
                // The MAC address and key come from the backend row unless otherKey replaces the
                // key. An unknown serial fails the test with an AssertionError naming it.
                return new LockDeviceStandIn(serial, l.s("mac_address"), otherKey != null ? otherKey : l.s("key"), "1234", firmware);
            }
        }
        throw new AssertionError(serial);
    }

    private static M lockRow(long id) {
        synchronized (TestSupport.backend) {
            // Index id - 1 assumes the backend keeps its locks ordered by id, starting at 1.
            return TestSupport.backend.locks().get((int) id - 1);
        }
    }

    private static java.util.List<Object> users(long lockId) {
        // Returns the row's live list, so adding to it changes who may open the lock.
        return lockRow(lockId).l("users");
    }

    private static boolean event(String email, String kind, Long state) {
        synchronized (TestSupport.backend) {
            for (M e : TestSupport.backend.user(email).<M>l("lock_events")) {
                // A null state matches any state of that kind.
                if (kind.equals(e.s("kind")) && (state == null || state.equals(e.get("state")))) return true;
            }
            return false;
        }
    }

    /** The last dialog shown with this title or message, or null. */
    private static AlertDialog find(String text) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Later matches overwrite earlier ones, so the newest shown dialog wins;
            // String.valueOf lets a null title or message compare without failing.
            if (d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) found = (AlertDialog) d;
        }
        return found;
    }

    private static AlertDialog dialog(String text) {
        TestSupport.await(() -> find(text) != null && find(text).isShowing());
        return find(text);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPicked(Intent profile) {
        assertEquals(BikeProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("WV-1002", ((Lock) profile.getSerializableExtra("LOCK")).getSerial_number());
        // The extra defaults to true here, so it must have been set to false.
        assertFalse(profile.getBooleanExtra("enableScan", true));
    }

    /** Each lock found leaves the found-bikes dialog a minute after it was found, not the newest one. */
    @Test
    public void foundBikesDialogDropsEachLockAMinuteAfterItWasFound() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BleListDialog dialog = BleListDialog.newInstance(screen.getFragmentManager(), "listDialog", new Handler(Looper.getMainLooper()));
        BleLock first = bleLock("WV-1002", "C0:FF:EE:10:01:02"), second = bleLock("WV-4001", "C0:FF:EE:40:01:01");
        assertFalse(dialog.contains(first));
        dialog.show(screen.getFragmentManager(), "listDialog");
        // Runs the show transaction, so the dialog exists before locks are added.
        screen.getFragmentManager().executePendingTransactions();
        dialog.add(new Lock("WV-1002"));
        idle(5);
        assertFalse(dialog.contains(second));
        dialog.add(new Lock("WV-4001"));
        // getItem must return the very BleLock built above for that serial.
        assertSame(first, dialog.getItem("WV-1002"));
        // Trace: WV-1002 was added at 0 s and WV-4001 at 5 s. At 61 s the first is over a minute
        // old and gone, while the second, at 56 s old, stays.
        idle(56);
        assertNull(dialog.getItem("WV-1002"));
        assertSame(second, dialog.getItem("WV-4001"));
        ListView found = dialog.getDialog().findViewById(R.id.bleDialog_bikeList);
        assertEquals(1, found.getCount());
        assertEquals("WV-4001", ((Lock) found.getItemAtPosition(0)).getSerial_number());
    }

    private static BleLock bleLock(String serial, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The device is named with the serial the dialog looks locks up by.
        shadowOf(device).setName(serial);
        return new BleLock(device);
    }
}
