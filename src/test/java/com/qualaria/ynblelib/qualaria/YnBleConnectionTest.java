/*
 * Exercises scanning, connecting and a connection's lifetime against the advertising lock: a timed
 * scan, scanAndConnect by MAC, connecting by device or by MAC string, disconnecting all devices, a
 * link the lock drops, destroy, the phone's Bluetooth flags, and writes that go nowhere or are
 * refused. scanCallback appends to events and copies the finished list into found. idleFor
 * advances the main looper's clock, so a timed scan ends without waiting in real time.
 */
package com.qualaria.ynblelib.qualaria;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanAndConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleRequestAuthCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnLockCallback;
import com.qualaria.ynblelib.stubs.StandInLock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class YnBleConnectionTest extends LockTestBase {
    /**
     * Filled only when a scan finishes, so it stays empty until the scan's time has run out or the
     * scan is stopped.
     */
    private final List<BleDevice> found = new ArrayList<>();

    private final YnBleScanCallback scanCallback = new YnBleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            events.add("onScanStarted " + success);
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            events.add("onScanning " + bleDevice.getMac());
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            found.addAll(scanResultList);
            events.add("onScanFinished " + scanResultList.size());
        }
    };

    private static void idleFor(long millis) {
        // Moves the paused looper's clock forward by millis and runs every task that falls due,
        // including a scan's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scanFindsTheLockAndNotADeviceWithoutItsService() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This device advertises flags and a name but no service UUID list. The scan leaves it
        // out, so only the lock's MAC is reported.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"),
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 4, 0x09, 'T', 'a', 'g'}), -70, 0));
        ble.scan(2000, scanCallback);
        idle();
        // Before the 2000 ms have passed, the scan has started and reported the lock, but has not
        // finished.
        assertEquals(asList("onScanStarted true", "onScanning " + MAC), events);
        idleFor(2000);
        // Only one device is in the result, because the other advertiser was filtered out.
        assertEquals("onScanFinished 1", events.get(2));
        assertEquals(MAC, found.get(0).getMac());
    }

    @Test
    public void connectsAScannedDevice() {
        ble.scan(1000, scanCallback);
        idleFor(1000);
        // The lock is the only device found, so it is at index 0.
        ble.connect(found.get(0), connection);
        idle();
        assertEquals("onConnectSuccess " + MAC, events.get(events.size() - 1));
        assertTrue(ble.isConnected(found.get(0)));
    }

    @Test
    public void connectByMacIsReadyForAuthInOnConnectSuccess() {
        connect();
        String key = adminPair();
        // the last device connected is another lock, so only the new connection's setup can serve
        StandInLock other = new StandInLock(MODEL, "C4:7F:51:00:2A:9F", "YN-LOCK-2");
        other.powerOn();
        // Connects by MAC string to a second lock, which becomes the last device connected before
        // the switch back.
        ble.connect(other.mac, connection);
        idle();
        ble.disconnectAllDevice();
        idle();
        // Init again with the admin key from pairing, so the next auth can succeed.
        ble.init(app, MODEL, key);
        ble.setRequestAuthCallback(recorder(YnBleRequestAuthCallback.class));
        events.clear();
        ble.connect(MAC, new YnBleConnectCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Issued inside onConnectSuccess with no idle in between, so the request must go
                // out on this new connection to MAC.
                ble.bleCmdReqAuth();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        idle();
        // This connection callback records nothing, so the only event is the auth recorder's
        // onSuccess.
        assertEquals(asList("onSuccess"), events);
        assertTrue(ble.isAuthed(device()));
    }

    @Test
    public void scanAndConnectByMacOrFindNothingByTheTimeout() {
        YnBleScanAndConnectCallback callback = new YnBleScanAndConnectCallback() {
            @Override
            public void onScanStarted(boolean success) {
                events.add("onScanStarted " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onScanFinished(BleDevice scanResult) {
                // A scan that ends without a match reports null, and it is recorded as "null".
                events.add("onScanFinished " + (scanResult == null ? null : scanResult.getMac()));
            }

            @Override
            public void onStartConnect() {
                // The connection steps are forwarded to the base callback so they appear in events
                // in the same form.
                connection.onStartConnect();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connection.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                connection.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                connection.onDisConnected(isActiveDisConnected, device, gatt, status);
            }
        };
        ble.scanAndConnect(MAC, 1000, callback);
        idle();
        // With only idle() and no clock advance, the scan has already finished on finding the MAC
        // and the connection has followed.
        assertEquals(asList("onScanStarted true", "onScanFinished " + MAC, "onStartConnect", "onConnectSuccess " + MAC), events);
        events.clear();
        ble.scanAndConnect("11:22:33:44:55:66", 1000, callback);
        // No device has this MAC, so the scan runs its full 1000 ms, finishes with null, and never
        // tries to connect.
        idleFor(1000);
        assertEquals(asList("onScanStarted true", "onScanFinished null"), events);
    }

    @Test
    public void disconnectAllAndADroppedLink() {
        connect();
        // A disconnect the phone asks for reports isActiveDisConnected as true.
        ble.disconnectAllDevice();
        idle();
        assertFalse(ble.isConnected(MAC));
        connect();
        // A drop started by the lock reports false.
        lock.dropLink();
        idle();
        assertFalse(ble.isConnected(device()));
        // The second connect to the same lock succeeds after the first was closed.
        assertEquals(asList("onStartConnect", "onConnectSuccess " + MAC, "onDisConnected true",
                "onStartConnect", "onConnectSuccess " + MAC, "onDisConnected false"), events);
    }

    @Test
    public void aNewConnectionIsNotAuthedUntilAuthSucceedsAgain() {
        session();
        lock.dropLink();
        idle();
        // The new connection after the drop is not authorised yet, even though the session's key
        // is still inited.
        connect();
        assertFalse(ble.isAuthed(device()));
        auth();
        assertTrue(ble.isAuthed(device()));
    }

    @Test
    public void destroyStopsTheScanAndDisconnects() {
        connect();
        // Scans while connected, and the still-advertising lock is found at once. destroy follows
        // with no idle in between.
        ble.scan(5000, scanCallback);
        ble.destroy();
        idle();
        assertTrue(ble.isDestroy());
        assertFalse(ble.isConnected(MAC));
        // destroy ends the 5000 ms scan early with what it found, and then actively disconnects.
        assertEquals(asList("onStartConnect", "onConnectSuccess " + MAC, "onScanStarted true", "onScanning " + MAC,
                "onScanFinished 1", "onDisConnected true"), events);
    }

    @Test
    public void supportAndEnableFollowThePhone() {
        assertTrue(ble.isSupportBle());
        assertTrue(ble.isBlueEnable());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BluetoothAdapter.getDefaultAdapter().disable();
        // Both checks run after init and follow the phone's feature flag and adapter state at the
        // time they are called.
        assertFalse(ble.isSupportBle());
        assertFalse(ble.isBlueEnable());
    }

    @Test
    public void aWriteWhileDisconnectedSendsNothing() {
        session();
        lock.dropLink();
        idle();
        ble.setUnLockCallback(recorder(YnBleUnLockCallback.class));
        ble.bleCmdUnLock(false);
        idle();
        // Only the disconnection from the drop is recorded. The unlock command gets neither
        // success nor failure.
        assertEquals(asList("onDisConnected false"), events);
        // Nothing reached the lock, so it recorded no unlock.
        assertTrue(lock.history.isEmpty());
    }

    @Test
    public void aSuddenWriteIsRetried3sAfterTheLockRefusedIt() throws InterruptedException {
        session();
        ble.setUnLockCallback(recorder(YnBleUnLockCallback.class));
        // Set before the write, so the platform reports the write as failed.
        lock.setBusy(true);
        ble.bleCmdUnLock(true);
        idle();
        lock.setBusy(false);
        // These are real sleeps, and each idle() runs whatever has been posted by then: 2.5 s is
        // before the 3 s retry, and 3.5 s is after it.
        Thread.sleep(2500);
        idle();
        // The refused write has not reached the unlock callback at all, neither as a success nor
        // as a failure.
        assertEquals(Collections.emptyList(), events);
        Thread.sleep(1000);
        idle();
        assertEquals(asList("onSuccess"), events);
    }
}
