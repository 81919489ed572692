/*
 * Sets up each test as a Robolectric phone with Bluetooth LE declared and the adapter on, a
 * StandInLock for MODEL and MAC that is advertising, and YnBleManager inited for MODEL with an
 * empty user key. The manager is destroyed after every test. Connections, the lock's replies and
 * the callbacks all run as tasks on the main looper, so every helper calls idle() after issuing a
 * command. Callbacks append to events in call order, and recorder proxies also keep their
 * arguments in received, which adminPair reads back. session() must chain connect, adminPair and
 * auth in that order, because each step needs the one before it.
 */
package com.qualaria.ynblelib.qualaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleAdminPairCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleRequestAuthCallback;
import com.qualaria.ynblelib.stubs.StandInLock;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A phone with Bluetooth on, one stand-in lock powered, and YnBleManager inited for it. What the
 * callbacks receive is recorded in events, one "name[arguments]" a call.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestBase {
    static final String MODEL = "YN-M1";
    static final String MAC = "C4:7F:51:00:2A:9E";
    final YnBleManager ble = YnBleManager.getInstance();
    final List<String> events = new ArrayList<>();
    /**
     * Keyed by method name alone, across every recorder, so a later onSuccess from any callback
     * replaces an earlier one.
     */
    final Map<String, Object[]> received = new HashMap<>();
    Application app;
    StandInLock lock;

    final YnBleConnectCallback connection = new YnBleConnectCallback() {
        @Override
        public void onStartConnect() {
            events.add("onStartConnect");
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            events.add("onConnectSuccess " + bleDevice.getMac());
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            events.add("onConnectFail " + exception.getDescription());
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            events.add("onDisConnected " + isActiveDisConnected);
        }
    };

    @Before
    public void powerOn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        lock = new StandInLock(MODEL, MAC, "YN-LOCK");
        lock.powerOn();
        // The third argument is the user key used to authorise. No user exists yet, so it is empty
        // here; tests that pair call init again with the key they received.
        ble.init(app, MODEL, "");
    }

    @After
    public void destroy() {
        ble.destroy();
        // Runs the disconnection callbacks that destroy queues, so they fire within this test and
        // not later.
        idle();
    }

    static void idle() {
        // Runs every task now due on the paused main looper. Tasks delayed past the looper's
        // current clock stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A command callback that records each call.
     */
    <T> T recorder(Class<T> type) {
        // Proxy needs an interface type, and because the handler returns null, it only fits
        // methods returning void or an object. A primitive return would fail on the null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Arguments are shown through Arrays.toString, so a call with arguments 2, 2 and 0 is
            // recorded as "onSuccess[2, 2, 0]", and a call without arguments is just its name.
            events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            received.put(method.getName(), args);
            return null;
        }));
    }

    static BleDevice device() {
        return new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
    }

    void connect() {
        ble.connect(device(), connection);
        idle();
    }

    /**
     * Pairs as admin and gives the admin key.
     */
    String adminPair() {
        ble.setAdminPairCallback(recorder(YnBleAdminPairCallback.class));
        ble.bleCmdAdminPair();
        idle();
        // The admin key is the first argument of onSuccess. If pairing gave no onSuccess, get
        // returns null and indexing it throws NullPointerException.
        return (String) received.get("onSuccess")[0];
    }

    void auth() {
        ble.setRequestAuthCallback(recorder(YnBleRequestAuthCallback.class));
        ble.bleCmdReqAuth();
        idle();
    }

    /**
     * Connected, paired as admin and authorised, with nothing recorded yet.
     */
    void session() {
        connect();
        adminPair();
        auth();
        // Only events is cleared; received still holds the pairing and auth arguments.
        events.clear();
    }
}
