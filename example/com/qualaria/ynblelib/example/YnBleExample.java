/*
 * Drives one whole session with a lock under Robolectric. run() sets up the phone and a powered
 * StandInLock, links every command callback to the command after it, then starts a scan and lets
 * the main looper run. The first device found is connected, and a successful connect sends the
 * admin pair. From there each callback built by printing issues the next command when one of its
 * Success methods is called. Only these callbacks move the chain on, so the test just waits on the
 * looper before tearing down.
 */
package com.qualaria.ynblelib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleAdminPairCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleIndicateCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleRequestAuthCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncHistoryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncTimeBatteryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnLockCallback;
import com.qualaria.ynblelib.stubs.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The host app's part, run under Robolectric against the stand-in lock: mvn -B -Pexample test.
 * Each step starts from the callback of the one before: scan, connect, admin pair, request auth,
 * sync time and battery, unlock, sync history.
 */
@RunWith(RobolectricTestRunner.class)
public class YnBleExample {
    /**
     * Passed both to the StandInLock and to ble.init.
     */
    private static final String MODEL = "YN-M1";
    private final YnBleManager ble = YnBleManager.getInstance();

    @Test
    public void run() {
        // the phone: BLE declared and Bluetooth on; then one lock, powered
        Application app = RuntimeEnvironment.getApplication();
        // Declares BLE on the shadow package manager, which is what BleManager.isSupportBle asks
        // through hasSystemFeature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth must be on, because BleManager refuses a scan, a connect or a write while the
        // adapter is disabled.
        BluetoothAdapter.getDefaultAdapter().enable();
        new StandInLock(MODEL, "C4:7F:51:00:2A:9E", "YN-LOCK").powerOn();

        // no user key yet: the admin pair gives one
        ble.init(app, MODEL, "");
        ble.enableLog(false);
        System.out.println("isSupportBle " + ble.isSupportBle() + ", isBlueEnable " + ble.isBlueEnable());

        // Each link runs its next command when the callback's Success method fires, giving admin
        // pair, request auth, sync time and battery, then unlock.
        ble.setAdminPairCallback(printing(YnBleAdminPairCallback.class, ble::bleCmdReqAuth));
        ble.setRequestAuthCallback(printing(YnBleRequestAuthCallback.class, ble::bleCmdSyncTimeBattery));
        ble.setSyncTimeBatteryCallback(printing(YnBleSyncTimeBatteryCallback.class, () -> ble.bleCmdUnLock(false)));
        // A null next ends this branch: the unlock only prints, and the history sync is started
        // from the indicate callback instead.
        ble.setUnLockCallback(printing(YnBleUnLockCallback.class, null));
        // the lock's status after the unlock
        ble.setIndicateCallback(printing(YnBleIndicateCallback.class, ble::bleCmdSyncHistory));
        // The last step, so nothing follows the history sync.
        ble.setSyncHistoryCallback(printing(YnBleSyncHistoryCallback.class, null));

        // The 3000 is the scan's 3 s, which the idle below waits out with a second to spare;
        // onScanFinished then starts the connect.
        ble.scan(3000, new YnBleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                System.out.println("scan started " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                System.out.println("scanning " + bleDevice.getMac());
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                System.out.println("scan finished, " + scanResultList.size() + " found");
                // Only the first device found is connected; with none found the chain never starts
                // and the test just idles out.
                if (!scanResultList.isEmpty()) {
                    connect(scanResultList.get(0));
                }
            }
        });
        // the scan runs for its 3 s, then everything follows on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ble.destroy();
        // Runs what is still queued on the main looper, so work posted during teardown happens
        // before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(BleDevice lock) {
        ble.connect(lock, new YnBleConnectCallback() {
            @Override
            public void onStartConnect() {
                System.out.println("connecting " + lock.getMac());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                System.out.println("connected " + bleDevice.getMac());
                // The command chain starts here, and only after the connection is established.
                ble.bleCmdAdminPair();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // A failure ends the run, since nothing retries.
                System.out.println("connect failed: " + exception.getDescription());
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                System.out.println("disconnected, by the app: " + isActiveDisConnected);
            }
        });
    }

    /**
     * A command callback that prints each call it receives and takes the next step on success.
     */
    private static <T> T printing(final Class<T> type, final Runnable next) {
        // The proxy implements type alone and handles every call the same way: it prints the
        // method and its arguments, then runs next if the method name ends in Success. Returning
        // null suits callbacks whose methods return nothing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println(type.getSimpleName() + "." + method.getName() + (args == null ? "" : Arrays.toString(args)));
            if (next != null && method.getName().endsWith("Success")) {
                next.run();
            }
            return null;
        }));
    }
}
