/*
 * Wraps android.bluetooth in one process-wide instance. startScan drives an LE scan that reports
 * through a BleScanPresenterImp, then either lists the devices at timeout or connects the first
 * one. connect opens one BleConnection per MAC and keeps it in connections until it ends. Each
 * BleConnection is its own BluetoothGattCallback: it posts every platform callback to mainHandler
 * and runs its GATT writes one at a time through a queue. init must run first, because the handler
 * and adapter exist only after it. A GATT operation is accepted only once service discovery has
 * marked its connection connected.
 */
package com.qualaria.ynblelib.clj;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.qualaria.ynblelib.clj.callback.BleGattCallback;
import com.qualaria.ynblelib.clj.callback.BleIndicateCallback;
import com.qualaria.ynblelib.clj.callback.BleScanAndConnectCallback;
import com.qualaria.ynblelib.clj.callback.BleScanCallback;
import com.qualaria.ynblelib.clj.callback.BleScanPresenterImp;
import com.qualaria.ynblelib.clj.callback.BleWriteCallback;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.clj.scan.BleScanRuleConfig;
import com.qualaria.ynblelib.clj.utils.BleLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * The BLE layer on android.bluetooth: scans, connects devices and runs GATT operations on them.
 * The platform's callbacks are handed on to the main thread, where all of its state changes.
 */
public class BleManager {
    /**
     * The Client Characteristic Configuration descriptor; writing it is what turns indication on
     * or off at the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only by init, and needed by every posted callback, by the scan timeout and by write(),
     * so nothing may run before init.
     */
    private Handler mainHandler;
    /**
     * Checked by makeRoom when a connection is established: with 7, an eighth established device
     * drops the eldest.
     */
    private int maxConnectCount = 7;
    /**
     * The default rule has no filter and a 10 s timeout, and stays until initScanRule replaces it.
     */
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();

    /**
     * Every connection in progress or established, eldest first. isConnected may be asked from
     * any thread.
     */
    private final Map<String, BleConnection> connections =
            Collections.synchronizedMap(new LinkedHashMap<String, BleConnection>());

    /**
     * Identifies the running scan: results from any other ScanCallback instance are dropped, and
     * null means no scan runs.
     */
    private ScanCallback scanCallback;
    /**
     * Non-null exactly while a scan runs; startScan refuses a second scan while it is set.
     */
    private BleScanPresenterImp scanPresenter;
    /**
     * The devices the current scan has already reported, cleared at each start.
     */
    private final List<BleDevice> scanDevices = new ArrayList<>();
    /**
     * Kept as a single Runnable instance so that stopScan can remove the pending timeout by
     * identity.
     */
    private final Runnable scanTimeout = this::finishScan;

    public static BleManager getInstance() {
        return BleManagerHolder.sBleManager;
    }

    /**
     * Holder idiom: the instance is built when getInstance first loads this class.
     */
    private static class BleManagerHolder {
        private static final BleManager sBleManager = new BleManager();
    }

    public void init(Application app) {
        context = app;
        mainHandler = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service the adapter stays null, and isBlueEnable then reports false
        // everywhere.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * No more than this many devices stay connected: one connection more drops the eldest.
     */
    public BleManager setMaxConnectCount(int count) {
        // Takes effect at the next established connection; connections already open are not
        // trimmed.
        maxConnectCount = count;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        // Read at each startScan, so a change applies only to the next scan.
        scanRuleConfig = config;
    }

    /*******************************************Scan*********************************************/

    public void scan(BleScanCallback callback) {
        startScan(callback);
    }

    /**
     * Scans by the rule and connects the first device found with the same callback.
     */
    public void scanAndConnect(BleScanAndConnectCallback callback) {
        startScan(callback);
    }

    private void startScan(BleScanPresenterImp presenter) {
        BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        // A scan already running, or Bluetooth being off, gets onScanStarted(false) and leaves the
        // running scan untouched.
        if (scanner == null || scanPresenter != null) {
            presenter.onScanStarted(false);
            return;
        }
        scanPresenter = presenter;
        scanDevices.clear();
        // A new callback for each scan lets the identity check below tell a stale scan's results
        // apart.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // results that come after the scan stopped are dropped
                if (scanCallback == this) {
                    onScanned(new BleDevice(result.getDevice()));
                }
            }
        };
        presenter.onScanStarted(true);
        // The timeout is posted before the scan starts. Zero or less leaves the scan running until
        // cancelScan.
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
        scanner.startScan(scanFilters(), new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    private List<ScanFilter> scanFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder().setDeviceAddress(scanRuleConfig.getDeviceMac());
        UUID[] uuids = scanRuleConfig.getServiceUuids();
        if (uuids == null || uuids.length == 0) {
            filters.add(builder.build());
        } else {
            for (UUID uuid : uuids) {
                // The builder is reused: each setServiceUuid replaces the one before while the
                // address rule stays, so filter n holds UUID n alone, and a result passing any one
                // filter is reported.
                filters.add(builder.setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        return filters;
    }

    private void onScanned(BleDevice bleDevice) {
        // Kept in a local because stopScan below clears the field before the callbacks run.
        BleScanPresenterImp presenter = scanPresenter;
        presenter.onLeScan(bleDevice);
        // Duplicates are checked by MAC against this scan's list, so a second result for a known
        // device gets only onLeScan.
        for (BleDevice found : scanDevices) {
            if (found.getMac().equals(bleDevice.getMac())) {
                return;
            }
        }
        scanDevices.add(bleDevice);
        presenter.onScanning(bleDevice);
        // A scan to connect stops at the first new device: the scan ends, the device is reported,
        // and the same callback then receives the connect events.
        if (presenter instanceof BleScanAndConnectCallback) {
            BleScanAndConnectCallback callback = (BleScanAndConnectCallback) presenter;
            stopScan();
            callback.onScanFinished(bleDevice);
            connect(bleDevice, callback);
        }
    }

    private void stopScan() {
        // Removing the timeout first keeps a stale timeout from ending a later scan.
        mainHandler.removeCallbacks(scanTimeout);
        if (isBlueEnable()) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        // Clearing both marks that no scan runs; scanDevices is left as it is for finishScan to
        // copy.
        scanCallback = null;
        scanPresenter = null;
    }

    /**
     * Ends the scan by its timeout or by cancelScan: a scan reports what it found, a scan to
     * connect reports that it found nothing.
     */
    private void finishScan() {
        BleScanPresenterImp presenter = scanPresenter;
        // With no scan running there is nothing to finish, so cancelScan and destroy do nothing
        // here.
        if (presenter == null) {
            return;
        }
        // Copied before stopScan clears the presenter. A callback that starts a new scan clears
        // scanDevices, and the copy leaves this list intact.
        List<BleDevice> found = new ArrayList<>(scanDevices);
        stopScan();
        // Only the two scan entry points set a presenter, so it is always one of these two types.
        if (presenter instanceof BleScanCallback) {
            ((BleScanCallback) presenter).onScanFinished(found);
        } else {
            ((BleScanAndConnectCallback) presenter).onScanFinished(null);
        }
    }

    public void cancelScan() {
        finishScan();
    }

    /*******************************************Connect*********************************************/

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // onStartConnect always comes first, even when the connect fails at once.
        callback.onStartConnect();
        if (bleDevice == null || !isBlueEnable()) {
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_CONNECT,
                    "bluetooth is off or there is no device"));
            return;
        }
        // A second connect to the same MAC ends the old connection, which reports to its own
        // callback, before the new one takes its place.
        BleConnection previous = connections.get(bleDevice.getMac());
        if (previous != null) {
            previous.disconnect();
        }
        BleConnection connection = new BleConnection(bleDevice, callback);
        // Stored before connecting, so a failure inside connect() finds this entry and removes it.
        connections.put(bleDevice.getMac(), connection);
        connection.connect();
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(isBlueEnable() ? new BleDevice(bluetoothAdapter.getRemoteDevice(mac)) : null, callback);
    }

    private BleConnection connectedTo(String mac) {
        BleConnection connection = connections.get(mac);
        // A connection still discovering services counts as not connected, so operations on it
        // fail with ERROR_CODE_NOT_CONNECTED.
        return connection != null && connection.connected ? connection : null;
    }

    private BleConnection connectedTo(BleDevice bleDevice) {
        return bleDevice == null ? null : connectedTo(bleDevice.getMac());
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connectedTo(bleDevice) != null;
    }

    public boolean isConnected(String mac) {
        return connectedTo(mac) != null;
    }

    public void disconnectAllDevice() {
        // Iterates a copy because each disconnect removes its own entry from connections.
        for (BleConnection connection : new ArrayList<>(connections.values())) {
            connection.disconnect();
        }
    }

    public void destroy() {
        // The scan ends first, so no later result of it can start a connection that the
        // disconnects below would miss.
        cancelScan();
        disconnectAllDevice();
    }

    /*******************************************Operations*********************************************/

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate,
                         BleIndicateCallback callback) {
        // Checked on the calling thread, unlike write; the indication itself is queued behind any
        // earlier operations on the connection.
        BleConnection connection = connectedTo(bleDevice);
        if (connection == null) {
            callback.onIndicateFailure(notConnected());
        } else {
            connection.setIndication(uuidService, uuidIndicate, callback);
        }
    }

    public void stopIndicate(BleDevice bleDevice, String uuidService, String uuidIndicate) {
        BleConnection connection = connectedTo(bleDevice);
        if (connection != null) {
            // A null callback means disable, and no result is reported whichever way it goes.
            connection.setIndication(uuidService, uuidIndicate, null);
        }
    }

    /**
     * May be called from any thread: the write is handed on to the main thread.
     */
    public void write(final BleDevice bleDevice, final String uuidService, final String uuidWrite,
                      final byte[] data, final BleWriteCallback callback) {
        // The connection is looked up when the posted task runs, so one that ends in between gets
        // a not-connected failure.
        mainHandler.post(() -> {
            BleConnection connection = connectedTo(bleDevice);
            if (connection == null) {
                callback.onWriteFailure(notConnected());
            } else {
                connection.write(uuidService, uuidWrite, data, callback);
            }
        });
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_NOT_CONNECTED, "device is not connected");
    }

    public void enableLog(boolean enable) {
        // A static flag, so it silences the log for every caller in the process.
        BleLog.isPrint = enable;
    }

    public boolean isSupportBle() {
        // False before init, when there is no context to ask.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * One GATT connection. Its GATT writes, characteristic and descriptor alike, go one at a time,
     * each after the previous one's callback.
     */
    @SuppressWarnings("deprecation")
    private class BleConnection extends BluetoothGattCallback {
        private final BleDevice bleDevice;
        private final BleGattCallback callback;
        /**
         * Null until connect(), and it stays null if connectGatt returns none.
         */
        private BluetoothGatt gatt;
        /**
         * Set only after service discovery succeeds; it decides whether end reports a disconnect
         * or a connect failure.
         */
        private boolean connected;
        /**
         * Makes end run only once, and makes callbacks posted after it return early.
         */
        private boolean closed;

        /**
         * Each entry starts one GATT operation. The next one is polled only from the write and
         * descriptor callbacks, or when an operation fails to start.
         */
        private final Queue<Runnable> operations = new ArrayDeque<>();
        /**
         * True from the moment an operation is polled until the queue is found empty.
         */
        private boolean operationRunning;
        /**
         * The callback and data of the one characteristic write in flight, which
         * onCharacteristicWrite reads back.
         */
        private BleWriteCallback pendingWrite;
        private byte[] pendingData;
        /**
         * The callback of the descriptor write in flight, or null when disabling.
         */
        private BleIndicateCallback pendingIndicate;
        /**
         * Keyed by characteristic UUID alone, so characteristics with the same UUID in two
         * services share one entry.
         */
        private final Map<UUID, BleIndicateCallback> indicateCallbacks = new HashMap<>();

        BleConnection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void connect() {
            BluetoothDevice device = bleDevice.getDevice();
            // TRANSPORT_LE needs API 23, so older versions use the overload without it.
            // autoConnect false asks for a direct connection.
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(context, false, this);
            // A null gatt is reported as a connect failure straight away, still on the caller's
            // thread.
            if (gatt == null) {
                end(false, BluetoothGatt.GATT_FAILURE);
            }
        }

        void disconnect() {
            // The app asked for it, so active is true; a connection not yet established still
            // reports onConnectFail.
            end(true, BluetoothGatt.GATT_SUCCESS);
        }

        /**
         * Closes the connection once and tells the callback: a disconnect once it was
         * established, a failure before.
         */
        private void end(boolean active, int status) {
            if (closed) {
                return;
            }
            closed = true;
            // Leaves the entry alone when another connection to the same MAC holds it.
            if (connections.get(bleDevice.getMac()) == this) {
                connections.remove(bleDevice.getMac());
            }
            // Queued operations are dropped without calling their callbacks.
            operations.clear();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            // A link that dropped after discovery reports onDisConnected. One that failed during
            // discovery reports onConnectFail with the status, for example "gatt connect fail,
            // status 133".
            if (connected) {
                callback.onDisConnected(active, bleDevice, gatt, status);
            } else {
                callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_CONNECT,
                        "gatt connect fail, status " + status));
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Platform callbacks may arrive on another thread. Posting keeps every state change on
            // the main thread, and the closed check drops events for a connection that has already
            // ended.
            mainHandler.post(() -> {
                if (closed) {
                    return;
                }
                BleLog.i("connection state " + newState + ", status " + status);
                // Connected with success starts discovery, and onConnectSuccess waits for
                // onServicesDiscovered. STATE_CONNECTING is ignored. Any other state, or connected
                // with an error status, ends the connection with that status and active false.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.discoverServices()) {
                        end(false, BluetoothGatt.GATT_FAILURE);
                    }
                } else if (newState != BluetoothProfile.STATE_CONNECTING) {
                    end(false, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mainHandler.post(() -> {
                // A repeated discovery on an established connection is ignored.
                if (closed || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    end(false, status);
                    return;
                }
                // Runs before connected is set, so this connection is neither counted nor chosen:
                // with maxConnectCount 7 and 7 already established, the eldest is dropped and this
                // one becomes the seventh.
                makeRoom();
                connected = true;
                // Both callbacks come after connected is true, so an operation started from either
                // of them is accepted.
                callback.onServicesDiscovered(gatt, status);
                callback.onConnectSuccess(bleDevice, gatt, status);
            });
        }

        /**
         * At most maxConnectCount devices stay connected: the eldest goes to make room.
         */
        private void makeRoom() {
            // connections keeps insertion order, so the first established entry is the eldest; a
            // reconnect to a MAC re-inserts it at the end.
            List<BleConnection> established = new ArrayList<>();
            for (BleConnection connection : new ArrayList<>(connections.values())) {
                if (connection.connected) {
                    established.add(connection);
                }
            }
            // Drops one connection at most, so lowering maxConnectCount below the number in use
            // trims only one per new connection.
            if (!established.isEmpty() && established.size() >= maxConnectCount) {
                established.get(0).disconnect();
            }
        }

        /**
         * Starts the operation at once when the queue is idle; otherwise it waits for the running
         * one's callback.
         */
        private void enqueue(Runnable operation) {
            operations.add(operation);
            if (!operationRunning) {
                nextOperation();
            }
        }

        private void nextOperation() {
            Runnable operation = operations.poll();
            // An empty poll clears operationRunning, so the next enqueue starts straight away.
            operationRunning = operation != null;
            if (operation != null) {
                operation.run();
            }
        }

        private BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            // Null when the service or the characteristic is missing; UUID.fromString throws on a
            // malformed string.
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        void write(final String uuidService, final String uuidWrite, final byte[] data,
                   final BleWriteCallback writeCallback) {
            enqueue(() -> {
                BluetoothGattCharacteristic characteristic = characteristic(uuidService, uuidWrite);
                // A missing characteristic is checked before null data, and either one fails
                // without touching the GATT.
                String fault = characteristic == null ? "no such characteristic" : data == null ? "no data" : null;
                pendingWrite = writeCallback;
                pendingData = data;
                // A false result from setValue or writeCharacteristic means nothing was sent, so
                // no callback will come for it.
                if (fault == null && !(characteristic.setValue(data) && gatt.writeCharacteristic(characteristic))) {
                    fault = "gatt writeCharacteristic fail";
                }
                // A write that never started reports its failure here and moves the queue on
                // itself, since no onCharacteristicWrite will.
                if (fault != null) {
                    pendingWrite = null;
                    writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, fault));
                    nextOperation();
                }
            });
        }

        /**
         * Enables indication with a callback for the changes, or disables it without one.
         */
        void setIndication(final String uuidService, final String uuidIndicate,
                           final BleIndicateCallback indicateCallback) {
            enqueue(() -> {
                boolean enable = indicateCallback != null;
                BluetoothGattCharacteristic characteristic = characteristic(uuidService, uuidIndicate);
                BluetoothGattDescriptor descriptor = characteristic == null ? null
                        : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // Disabling forgets the change callback at once, before the descriptor write is
                // confirmed.
                if (!enable && characteristic != null) {
                    indicateCallbacks.remove(characteristic.getUuid());
                }
                pendingIndicate = indicateCallback;
                // setCharacteristicNotification turns on delivery on the phone side, and the
                // descriptor write tells the device; all three steps must succeed, and a
                // characteristic without the descriptor fails.
                if (descriptor != null && gatt.setCharacteristicNotification(characteristic, enable)
                        && descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                        && gatt.writeDescriptor(descriptor)) {
                    if (enable) {
                        // Registered when the write is sent, so changes that arrive before
                        // onDescriptorWrite still reach the callback.
                        indicateCallbacks.put(characteristic.getUuid(), indicateCallback);
                    }
                    return;
                }
                pendingIndicate = null;
                // A failed disable is not reported, because there is no callback to tell.
                if (enable) {
                    indicateCallback.onIndicateFailure(new BleException(BleException.ERROR_CODE_GATT,
                            "gatt setCharacteristicNotification or writeDescriptor fail"));
                }
                nextOperation();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          final int status) {
            mainHandler.post(() -> {
                // Taken and cleared before reporting, so a write the callback queues starts with
                // an empty slot.
                BleWriteCallback writeCallback = pendingWrite;
                pendingWrite = null;
                if (writeCallback != null && status == BluetoothGatt.GATT_SUCCESS) {
                    // Reports the data this write sent, read from pendingData.
                    writeCallback.onWriteSuccess(1, 1, pendingData);
                } else if (writeCallback != null) {
                    writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT,
                            "gatt write status " + status));
                }
                // Moves the queue on whatever the status.
                nextOperation();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                      final int status) {
            mainHandler.post(() -> {
                BleIndicateCallback indicateCallback = pendingIndicate;
                pendingIndicate = null;
                if (indicateCallback != null && status == BluetoothGatt.GATT_SUCCESS) {
                    indicateCallback.onIndicateSuccess();
                } else if (indicateCallback != null) {
                    // A failed enable unregisters the change callback that was put in the map when
                    // the write was sent.
                    indicateCallbacks.remove(descriptor.getCharacteristic().getUuid());
                    indicateCallback.onIndicateFailure(new BleException(BleException.ERROR_CODE_GATT,
                            "gatt writeDescriptor status " + status));
                }
                nextOperation();
            });
        }

        /**
         * Android 13 and later.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            // Both overloads pass the UUID and bytes to changed.
            changed(characteristic.getUuid(), value);
        }

        /**
         * Before Android 13.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(characteristic.getUuid(), characteristic.getValue());
        }

        private void changed(final UUID uuid, byte[] value) {
            // the platform may reuse the array for the next change before the main thread runs
            final byte[] data = value.clone();
            mainHandler.post(() -> {
                // Looked up when the task runs, so a change posted before a disable is dropped if
                // the callback has been removed by then.
                BleIndicateCallback indicateCallback = indicateCallbacks.get(uuid);
                if (indicateCallback != null) {
                    indicateCallback.onCharacteristicChanged(data);
                }
            });
        }
    }
}
