/*
 * Wraps the BleManager singleton to scan for one BLE peripheral, connect to it and exchange
 * command frames with it over a primary service that has a plain and an encrypted write/indicate
 * characteristic pair. A successful connect records the device, derives deviceKey from model and
 * MAC, and subscribes to both indicate characteristics; a disconnect unsubscribes and clears the
 * auth flag. Each bleCmd method builds a 16-byte frame of command byte, arguments and random
 * padding, encrypts it and writes it, and the device's reply arrives on an indicate listener that
 * decodes it and routes it by command byte to the per-command callback set for it. Pairing
 * replaces userKey and resets sessionKey to deviceKey, and bleCmdReqAuth derives a new sessionKey
 * from userKey, which the later encrypted frames in both directions then use. The class keeps all
 * of this in one shared instance, so only one device and one key set are tracked at a time.
 */
package com.qualaria.ynblelib.qualaria;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.qualaria.ynblelib.clj.BleManager;
import com.qualaria.ynblelib.clj.callback.BleGattCallback;
import com.qualaria.ynblelib.clj.callback.BleIndicateCallback;
import com.qualaria.ynblelib.clj.callback.BleScanAndConnectCallback;
import com.qualaria.ynblelib.clj.callback.BleWriteCallback;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.clj.scan.BleScanRuleConfig;
import com.qualaria.ynblelib.clj.utils.BleLog;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanAndConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleAdminPairCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleCancleCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleClearUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleEnrollUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleForceSyncUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGenRandTblCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetCapabilityCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetOptionsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetUserStatisticsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetVersionCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleIndicateCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleModifyUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleRequestAuthCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSetOptionsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSharePairCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncHistoryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncTimeBatteryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnBindCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnLockCallback;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * App Controller BLE Commands
 * Control various BLE commands
 */

public class YnBleManager {
    /**
     * Model string passed to init; combined with a MAC in genDeviceKey both on connect and in
     * genShareCmd.
     */
    private String model;
    /**
     * Set by each connect-success adapter and used as the target of every indicate, stopIndicate,
     * write and isConnected check; null until the first successful connect.
     */
    private BleDevice mBleDevice;
    /**
     * Parsed from hex in init and replaced by the decrypted key on a successful admin or share
     * pair; it seeds genCkey in bleCmdReqAuth, in the auth reply check and in genShareCmd.
     */
    private byte[] userKey;
    /**
     * Key for every encrypted frame sent and for decrypting every frame on the encrypted indicate
     * channel; set to deviceKey by bleCmdReqAuth and by pairing, then replaced by the derived key
     * once the auth reply checks out.
     */
    private byte[] sessionKey;
    /**
     * Derived from model and the connected device's MAC on each connect success; encrypts pairing
     * and auth frames and decrypts the admin/share pair payload.
     */
    private byte[] deviceKey;


    /**
     * Returns the single instance; all state in this class is shared by every caller of
     * getInstance.
     */
    public static YnBleManager getInstance() {
        return YnBleManagerHolder.sYnBleManager;
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the instance, only on
     * the first getInstance call, and class initialization is thread-safe.
     */
    private static class YnBleManagerHolder {
        private static final YnBleManager sYnBleManager = new YnBleManager();
    }

    /**
     * Must run before any other call here: it initializes BleManager, stores the model and user
     * key, and resets the destroyed flag that destroy sets.
     */
    public void init(Application app, String model, String userKey) {
        isDestroy = false;
        BleManager.getInstance().init(app);
        // One connection at a time matches the single mBleDevice field that all writes and
        // indications target.
        BleManager.getInstance()
                .setMaxConnectCount(1);
        // Nulls the callbacks listed in initBleCmdCallback, so those listeners must be set after
        // init or they are lost.
        initBleCmdCallback();
        this.model = model;
        // The user key arrives as a hex string and is kept as bytes for genCkey.
        this.userKey = HexUtil.hexStringToBytes(userKey);
        // Drops a frame still waiting for a sudden-write retry, so it cannot be sent by the first
        // write after a re-init.
        suddenCmdEncrypt = null;
    }

    /**
     * Scans only for advertisers of the primary service UUID and stops after timeOut; each result
     * goes straight to the caller's callback, which BleManager.scan accepts unchanged.
     */
    public void scan(long timeOut, final YnBleScanCallback ynBleScanCallback) {
        // A one-element filter array: a device must advertise this single service to be reported.
        UUID[] serviceUuids = new UUID[1];
        serviceUuids[0] = UUID.fromString(YnBleConstant.UUID_PRIMARY_SERVICE);

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)
                .setScanTimeOut(timeOut)
                .build();

        // The rule is stored in BleManager and applies to the scan started on the next line and to
        // later scans until replaced.
        BleManager.getInstance().initScanRule(scanRuleConfig);

        BleManager.getInstance().scan(ynBleScanCallback);
    }

    /**
     * Adapts BleManager's connect events to the caller's callback, adding key derivation and
     * indication setup on success and indication teardown on disconnect.
     */
    public void connect(final BleDevice bleDevice, final YnBleConnectCallback ynBleConnectCallback) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                ynBleConnectCallback.onStartConnect();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                ynBleConnectCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                ynBleConnectCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // mBleDevice must be set before the two indicate handlers run, since both
                // subscribe on it.
                mBleDevice = bleDevice;
                // deviceKey is recomputed per device, so pairing and auth frames built after this
                // use the key of the device just connected.
                YnBleManager.this.deviceKey = YnBleUtils.genDeviceKey(model, bleDevice.getMac());
                noEncryptIndicateHandle();
                // The plain and encrypted indications are both requested before the caller hears
                // of the connection, so replies to commands sent from onConnectSuccess have a
                // listener.
                encryptIndicateHandle();

                ynBleConnectCallback.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                ynBleConnectCallback.onDisConnected(isActiveDisConnected, device, gatt, status);
                // Runs after the caller's onDisConnected returns, so isAuthSuccess is still set
                // while that callback runs.
                stopIndicate();
            }
        });
    }

    /**
     * When true, connect(String, ...) ignores its mac argument and uses a fixed address instead.
     */
    private boolean isFakeConnect = false;

    public void setFakeConnect(boolean flag) {
        this.isFakeConnect = flag;
    }

    /**
     * Same flow as connect(BleDevice, ...) but by address, so the BleDevice passed to
     * onConnectSuccess is the one BleManager resolves from the address.
     */
    public void connect(String mac, final YnBleConnectCallback ynBleConnectCallback) {
        String connectMac;
        // With the flag set the fixed all-FF address is used for every call, whatever mac was
        // passed.
        if (isFakeConnect) {
            connectMac = "FF:FF:FF:FF:FF:FF";
        } else {
            connectMac = mac;
        }
        BleManager.getInstance().connect(connectMac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                ynBleConnectCallback.onStartConnect();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                ynBleConnectCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                ynBleConnectCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Same order as the other connect path: record the device, derive its key,
                // subscribe, then notify the caller.
                mBleDevice = bleDevice;
                YnBleManager.this.deviceKey = YnBleUtils.genDeviceKey(model, bleDevice.getMac());
                noEncryptIndicateHandle();
                encryptIndicateHandle();

                ynBleConnectCallback.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                ynBleConnectCallback.onDisConnected(isActiveDisConnected, device, gatt, status);

                // Unsubscribes and clears isAuthSuccess after the caller has been told of the
                // disconnect.
                stopIndicate();
            }
        });
    }


    /**
     * Scans for the given MAC until timeOut and connects to the match in one step; unlike scan,
     * this rule filters by address only, not by service UUID.
     */
    public void scanAndConnect(String mac, long timeOut, final YnBleScanAndConnectCallback ynBleScanAndConnectCallback) {
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceMac(mac)
                .setScanTimeOut(timeOut)
                .build();

        // Replaces any scan rule set earlier by scan, so a later plain scan needs scan to set its
        // own rule again.
        BleManager.getInstance().initScanRule(bleScanRuleConfig);

        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override
            public void onStartConnect() {
                Log.e("!!!!!", "onStartConnect");
                ynBleScanAndConnectCallback.onStartConnect();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("!!!!!", "onConnectFail");
                ynBleScanAndConnectCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("!!!!!", "onDisConnected");
                ynBleScanAndConnectCallback.onDisConnected(isActiveDisConnected, device, gatt, status);

                stopIndicate();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e("!!!!!", "onConnectSuccess");

                // On connect the same state is set as in both connect methods, so all three paths
                // leave the manager ready for pairing or auth.
                mBleDevice = bleDevice;
                YnBleManager.this.deviceKey = YnBleUtils.genDeviceKey(model, bleDevice.getMac());
                noEncryptIndicateHandle();
                encryptIndicateHandle();

                ynBleScanAndConnectCallback.onConnectSuccess(bleDevice, gatt, status);
            }


            @Override
            public void onScanStarted(boolean success) {
                Log.e("!!!!!", "onScanStarted");
                ynBleScanAndConnectCallback.onScanStarted(success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Scan hits are forwarded without logging, unlike the other events here.
                ynBleScanAndConnectCallback.onScanning(bleDevice);
            }


            @Override
            public void onScanFinished(BleDevice scanResult) {
                Log.e("!!!!!", "onScanFinished");
                // scanResult is passed through as BleManager reports it.
                ynBleScanAndConnectCallback.onScanFinished(scanResult);
            }
        });

    }


    /*******************************************Indicate Callback*********************************************/

    private void noEncryptIndicateHandle() {
        // Subscribes to the plain indicate characteristic, whose frames are read as unencrypted
        // bytes laid out as [cmd, ret, payload...]; it serves the admin pair, share pair and
        // indicate-status replies.
        BleManager.getInstance().indicate(mBleDevice, YnBleConstant.UUID_PRIMARY_SERVICE, YnBleConstant.UUID_CHARACTERISTIC_NOENCRYPT_INDICATE, new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {
            }

            @Override
            public void onIndicateFailure(BleException exception) {
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // The raw frame is logged before the length check, so empty or short frames still
                // show in the log.
                BleLog.i("接收命令(透传通道):" + HexUtil.formatHexString(data, true));
                // A frame needs at least the command and result bytes; anything shorter is dropped
                // with no callback.
                if (data == null || data.length < 2) {
                    return;
                }
                byte cmd = data[0];
                byte ret = data[1];

                // Command bytes not listed below are ignored here; they may still be handled on
                // the encrypted channel.
                switch (cmd) {
                    case YnBleCommand.CMD_ADMIN_PAIR:                   // admin pair response
                        switch (ret) {
                            case YnBleErrCode.EWAITING:                 // in process
                                if (ynBleAdminPairCallback != null) {
                                    ynBleAdminPairCallback.onWaiting();
                                }
                                break;
                            case YnBleErrCode.EILLEGAL:                 // user illegal
                                if (ynBleAdminPairCallback != null) {
                                    ynBleAdminPairCallback.onIllegal();
                                }
                                break;
                            case YnBleErrCode.ETIMEOUT:                 // timeout, also reported as a failure
                                if (ynBleAdminPairCallback != null) {
                                    ynBleAdminPairCallback.onTimeout();
                                }
                                if (ynBleAdminPairCallback != null)
                                    ynBleAdminPairCallback.onFail();
                                break;
                            case YnBleErrCode.EIDENTIFY:                // user key identify fail
                                if (ynBleAdminPairCallback != null) {
                                    ynBleAdminPairCallback.onIdentifyFail();
                                }
                                break;

                            case YnBleErrCode.EOK:                      // success
                                if (ynBleAdminPairCallback != null) {
                                    // A success frame is [cmd, ret, 16-byte encrypted key, user id
                                    // low, user id high]; shorter than 20 bytes it is reported as
                                    // a failure and no state changes.
                                    if (data.length < 20) {
                                        ynBleAdminPairCallback.onFail();
                                        break;
                                    }
                                    byte[] adminKeyCiphertext = new byte[16];
                                    System.arraycopy(data, 2, adminKeyCiphertext, 0, 16);
                                    // No session exists yet at pairing time, so the key block is
                                    // decrypted with deviceKey.
                                    byte[] adminKey = YnBleUtils.decryptResp(deviceKey, adminKeyCiphertext);
                                    // Little-endian 16-bit id: data[18] = 0x05 and data[19] = 0x01
                                    // give 0x0105 = 261.
                                    int adminID = ((data[18] & 0xFF) | ((data[19] & 0xFF) << 8));
                                    // The key and session are updated only when an admin pair
                                    // callback is set, since this whole branch sits inside its
                                    // null check.
                                    userKey = adminKey;
                                    // sessionKey goes back to deviceKey until bleCmdReqAuth
                                    // derives a new one from the new userKey.
                                    sessionKey = deviceKey;
                                    // The key is handed back as a hex string, the same form init
                                    // takes for userKey.
                                    ynBleAdminPairCallback.onSuccess(HexUtil.encodeHexStr(adminKey), adminID);
                                }
                                break;

                            default:
                                if (ynBleAdminPairCallback != null)
                                    ynBleAdminPairCallback.onFail();
                                break;
                        }
                        break;
                    case YnBleCommand.CMD_SHARE_PAIR:                   // share pair response
                        // Unlike admin pair there is no waiting or identify branch; those result
                        // codes fall to the default and report onFail.
                        switch (ret) {
                            case YnBleErrCode.EILLEGAL:

                                if (ynBleSharePairCallback != null) {
                                    ynBleSharePairCallback.onIllegal();
                                }
                                break;
                            case YnBleErrCode.ETIMEOUT:
                                if (ynBleSharePairCallback != null) {
                                    ynBleSharePairCallback.onTimeout();
                                }
                                break;
                            case YnBleErrCode.EBLEFULL:
                                if (ynBleSharePairCallback != null) {
                                    ynBleSharePairCallback.onBleFull();
                                }
                                break;

                            case YnBleErrCode.EOK:
                                if (ynBleSharePairCallback != null) {
                                    // Same 20-byte layout as the admin pair reply: 16-byte key
                                    // block at 2..17, user id little-endian at 18..19.
                                    if (data.length < 20) {
                                        ynBleSharePairCallback.onFail();
                                        break;
                                    }
                                    byte[] adminKeyCiphertext = new byte[16];
                                    System.arraycopy(data, 2, adminKeyCiphertext, 0, 16);
                                    byte[] adminKey = YnBleUtils.decryptResp(deviceKey, adminKeyCiphertext);
                                    int userID = ((data[18] & 0xFF) | ((data[19] & 0xFF) << 8));
                                    // As with admin pair, the shared userKey and sessionKey change
                                    // only when a share pair callback is set.
                                    userKey = adminKey;
                                    sessionKey = deviceKey;
                                    ynBleSharePairCallback.onSuccess(HexUtil.encodeHexStr(adminKey), userID);
                                }
                                break;

                            default:
                                if (ynBleSharePairCallback != null)
                                    ynBleSharePairCallback.onFail();
                                break;
                        }
                        break;
                    // Any result other than EOK counts as a failure; there is no payload to parse.
                    case YnBleCommand.CMD_INDICATE_STATUS:
                        if (ret == YnBleErrCode.EOK) {
                            if (ynBleIndicateCallback != null)
                                ynBleIndicateCallback.onCharacteristicChangedSuccess();
                        } else {
                            if (ynBleIndicateCallback != null)
                                ynBleIndicateCallback.onCharacteristicChangedFail();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Subscribes to the encrypted indicate characteristic; each frame is decrypted with the
     * current sessionKey, read as [cmd, ret, payload...] and routed by cmd to one of the command
     * callbacks.
     */
    private void encryptIndicateHandle() {
        // The encrypted channel carries every reply to commands written to ENCRYPT_WRITE.
        BleManager.getInstance().indicate(mBleDevice, YnBleConstant.UUID_PRIMARY_SERVICE, YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_INDICATE, new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {
            }

            @Override
            public void onIndicateFailure(BleException exception) {
            }

            @Override
            public void onCharacteristicChanged(byte[] originData) {
                BleLog.i("接收命令(解密前):" + HexUtil.formatHexString(originData, true));
                // The key in use at arrival time decides the plaintext: bleCmdReqAuth has set
                // sessionKey to deviceKey, so the auth reply decrypts with deviceKey and every
                // later reply with the derived key.
                byte[] data = YnBleUtils.decryptResp(sessionKey, originData);
                BleLog.i("接收命令(解密后):" + HexUtil.formatHexString(data, true));
                // Checked after decryption, so a null or one-byte result from decryptResp is
                // dropped silently.
                if (data == null || data.length < 2) {
                    return;
                }
                byte cmd = data[0];
                byte ret = data[1];
                switch (cmd) {
                    case YnBleCommand.CMD_CANCLE:                               // cancel user command
                        if (ret == YnBleErrCode.EOK) {
                            if (ynBleCancleCallback != null) {
                                ynBleCancleCallback.onSuccess();
                            }
                        } else {
                            if (ynBleCancleCallback != null) {
                                ynBleCancleCallback.onFail();
                            }
                        }
                        break;
                    case YnBleCommand.CMD_REQUEST_AUTH:                         // request session auth
                        // Reply layout is [cmd, ret, ckey 8 bytes, random 6 bytes], 16 bytes in
                        // all; a shorter EOK frame is treated as a failure.
                        if (ret == YnBleErrCode.EOK && data.length >= 16) {

                            byte[] ckey = new byte[8];
                            byte[] random = new byte[6];
                            System.arraycopy(data, 2, ckey, 0, 8);
                            System.arraycopy(data, 10, random, 0, 6);

                            byte[] ckeyCompute = new byte[8];
                            // The device proves it holds userKey: bytes 8..15 of genCkey(userKey,
                            // its random) must equal the ckey it sent.
                            System.arraycopy(YnBleUtils.genCkey(userKey, random), 8, ckeyCompute, 0, 8);

                            // On mismatch sessionKey keeps the deviceKey value bleCmdReqAuth set,
                            // and isAuthSuccess stays false.
                            if (!Arrays.equals(ckey, ckeyCompute)) {
                                ynBleRequestAuthCallback.onFail();
                                return;
                            }
                            // The new session key is genCkey over userKey and the device's ckey;
                            // all later encrypted frames in both directions use it.
                            sessionKey = YnBleUtils.genCkey(userKey, ckey);
                            // isAuthSuccess is raised only when a request auth callback is set,
                            // since it sits inside this check.
                            if (ynBleRequestAuthCallback != null) {
                                isAuthSuccess = true;
                                ynBleRequestAuthCallback.onSuccess();
                            }
                        } else {
                            if (ynBleRequestAuthCallback != null) {
                                ynBleRequestAuthCallback.onFail();
                            }
                        }
                        break;
                    case YnBleCommand.CMD_GET_CAPABILITY:                       // get device capability
                        // Payload is a 4-byte capability bitmap at bytes 2..5, decoded by
                        // YnBleCapability.
                        if (ret == YnBleErrCode.EOK && data.length >= 6) {
                            byte[] ynBleCapabilityByteArray = new byte[4];
                            System.arraycopy(data, 2, ynBleCapabilityByteArray, 0, 4);
                            YnBleCapability ynBleCapability = new YnBleCapability(ynBleCapabilityByteArray);
                            ynBleGetCapabilityCallback.onSuccess(ynBleCapability);
                        } else {
                            ynBleGetCapabilityCallback.onFail();
                        }
                        break;
                    case YnBleCommand.CMD_SYNC_TIME_BATTERY:                    // sync time / battery
                        if (ret == YnBleErrCode.EOK && data.length >= 3) {
                            if (ynBleSyncTimeBatteryCallback != null) {
                                // Masked to unsigned, so a byte 0xC8 gives 200 rather than -56;
                                // range 0 to 255.
                                int battery = data[2] & 0xFF;
                                ynBleSyncTimeBatteryCallback.onSuccess(battery);
                            }
                        } else {
                            if (ynBleSyncTimeBatteryCallback != null) {
                                ynBleSyncTimeBatteryCallback.onFail();
                            }
                        }
                        break;
                    case YnBleCommand.CMD_UNBIND:                               // unbind the device
                        if (ret == YnBleErrCode.EOK) {
                            if (ynBleUnBindCallback != null) {
                                ynBleUnBindCallback.onSuccess();
                            }
                        } else {
                            if (ynBleUnBindCallback != null) {
                                ynBleUnBindCallback.onFail();
                            }
                        }
                        break;
                    case YnBleCommand.CMD_UNLOCK:                               // unlock
                        if (ret == YnBleErrCode.EOK) {
                            if (ynBleUnLockCallback != null) {
                                ynBleUnLockCallback.onSuccess();
                            }
                        } else {
                            if (ynBleUnLockCallback != null) {
                                ynBleUnLockCallback.onFail();
                            }
                        }
                        break;
                    case YnBleCommand.CMD_GET_VERSION:                          // get firmware version
                        // Reply carries two 7-byte fields: hardware at bytes 2..8 and software at
                        // 9..15, so at least 16 bytes are needed.
                        if (ret == YnBleErrCode.EOK && data.length >= 16) {
                            if (ynBleGetVersionCallback != null) {
                                byte[] hardwareVersionByteArray = new byte[7];
                                byte[] softwareVersionByteArray = new byte[7];
                                System.arraycopy(data, 2, hardwareVersionByteArray, 0, 7);
                                System.arraycopy(data, 9, softwareVersionByteArray, 0, 7);
                                // Each field ends at its first zero byte, so shorter strings are
                                // zero-padded within their 7 bytes.
                                String hardwareVersion = byteArrayToAsciiString(hardwareVersionByteArray);
                                String softwareVersion = byteArrayToAsciiString(softwareVersionByteArray);

                                ynBleGetVersionCallback.onSuccess(hardwareVersion, softwareVersion);
                            }
                        } else {
                            if (ynBleGetVersionCallback != null) {
                                ynBleGetVersionCallback.onFail();
                            }
                        }
                        break;
                    case YnBleCommand.CMD_GET_OPTIONS:                          // get options
                        // The 4-byte options bitmap at bytes 2..5 is decoded by YnBleOptions, the
                        // same type bleCmdSetOptions encodes from.
                        if (ret == YnBleErrCode.EOK && data.length >= 6) {
                            byte[] optionsByteArray = new byte[4];
                            System.arraycopy(data, 2, optionsByteArray, 0, 4);
                            YnBleOptions ynBleOptions = new YnBleOptions(optionsByteArray);

                            ynBleGetOptionsCallback.onSuccess(ynBleOptions);
                        } else {
                            ynBleGetOptionsCallback.onFail();
                        }
                        break;
                    case YnBleCommand.CMD_SET_OPTIONS:                          // set options
                        // The set reply echoes a 4-byte bitmap in the same place as the get reply,
                        // so both decode the same way.
                        if (ret == YnBleErrCode.EOK && data.length >= 6) {
                            byte[] optionsByteArray = new byte[4];
                            System.arraycopy(data, 2, optionsByteArray, 0, 4);
                            YnBleOptions ynBleOptions = new YnBleOptions(optionsByteArray);
                            ynBleSetOptionsCallback.onSuccess(ynBleOptions);
                        } else {
                            ynBleSetOptionsCallback.onFail();
                        }
                        break;
                    case YnBleCommand.CMD_GEN_RAND_TBL:                         // get internal random
                        // The 14-byte device seed at bytes 2..15 is only meaningful with
                        // appRandom, which bleCmdGenRandTbl stores when it sends the request.
                        if (ret == YnBleErrCode.EOK && data.length >= 16) {

                            byte[] randSeed = new byte[14];
                            System.arraycopy(data, 2, randSeed, 0, 14);

                            // Uses the appRandom of the latest bleCmdGenRandTbl call; a reply that
                            // arrives after a newer request is paired with the newer random.
                            List<YnBleTempPswRand> ynBleTempPswRands = YnBleUtils.genTempRand(randSeed, appRandom);
                            ynBleGenRandTblCallback.onSuccess(HexUtil.formatHexString(randSeed), ynBleTempPswRands);
                        } else {
                            ynBleGenRandTblCallback.onFail();
                        }
                        break;
                    case YnBleCommand.CMD_ENROLL_USER:                          // user enroll
                        // The id and attribute are parsed before the result is checked, so waiting
                        // and error replies also need at least 5 bytes or they are reported as
                        // onFail.
                        if (data.length < 5) {
                            if (ynBleEnrollUserCallback != null)
                                ynBleEnrollUserCallback.onFail();
                            break;
                        }
                        // User id is little-endian at bytes 3..4, e.g. 0x0A then 0x00 gives 10.
                        int enrollUserID = ((data[3] & 0xFF) | ((data[4] & 0xFF) << 8));
                        byte enrollAttr = data[2];
                        // Bit 0 of the attribute byte is the key property, e.g. attribute 0x21
                        // gives property 1.
                        int enrollKeyProperty = 0x01 & enrollAttr;
                        // Shift binds tighter than &, so this is 0x0F & ((0xF0 & attr) >> 4):
                        // attribute (byte) 0xA1 gives 0xA0 >> 4 = 10, and attribute 0x21 gives 2.
                        int enrollKeyType = (0x0F) & (0xF0 & enrollAttr) >> 4;
                        switch (ret) {
                            case YnBleErrCode.EOK:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onSuccess(enrollUserID, enrollKeyType, enrollKeyProperty);
                                break;
                            case YnBleErrCode.EWAITING:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onWaiting(enrollKeyType);
                                break;
                            case YnBleErrCode.ECONTINUE:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onContinue();
                                break;
                            case YnBleErrCode.ETIMEOUT:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onTimeOut();
                                break;
                            case YnBleErrCode.EBADQUALITY:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onBadQuality();
                                break;
                            case YnBleErrCode.EFPEXIST:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onFingerprintExist();
                                break;
                            case YnBleErrCode.EPWDEXIST:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onPasswordExist();
                                break;
                            case YnBleErrCode.EADMINFULL:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onAdminFull(enrollKeyType);
                                break;
                            case YnBleErrCode.EFPFULL:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onFingerprintFull();
                                break;
                            case YnBleErrCode.EPWDFULL:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onPasswordFull();
                                break;
                            case YnBleErrCode.ERFICFULL:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onRFICEFull();
                                break;
                            case YnBleErrCode.ERFICEXIST:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onRFICExist();
                                break;

                            default:
                                if (ynBleEnrollUserCallback != null)
                                    ynBleEnrollUserCallback.onFail();
                                break;

                        }
                        break;
                    case YnBleCommand.CMD_MODIFY_USER:                          // user modify
                        // Same frame layout as the enroll reply: attribute at byte 2, user id
                        // little-endian at bytes 3..4.
                        if (data.length < 5) {
                            if (ynBleModifyUserCallback != null)
                                ynBleModifyUserCallback.onFail();
                            break;
                        }
                        int modifyUserID = ((data[3] & 0xFF) | ((data[4] & 0xFF) << 8));
                        byte modifyAttr = data[2];
                        int modifyKeyProperty = 0x01 & modifyAttr;
                        // Same nibble decode as enroll: attribute 0x31 gives key type 3 and
                        // property 1.
                        int modifyKeyType = (0x0F) & (0xF0 & modifyAttr) >> 4;
                        // Only success, admin-full and password-exists have their own callbacks;
                        // every other result reports onFail.
                        switch (ret) {
                            case YnBleErrCode.EOK:
                                if (ynBleModifyUserCallback != null)
                                    ynBleModifyUserCallback.onSuccess(modifyUserID, modifyKeyType, modifyKeyProperty);
                                break;
                            case YnBleErrCode.EADMINFULL:
                                if (ynBleModifyUserCallback != null)
                                    ynBleModifyUserCallback.onAdminFull(modifyKeyType);
                                break;
                            case YnBleErrCode.EPWDEXIST:
                                if (ynBleModifyUserCallback != null)
                                    ynBleModifyUserCallback.onPasswordExist();
                                break;

                            default:
                                if (ynBleModifyUserCallback != null)
                                    ynBleModifyUserCallback.onFail();
                                break;
                        }
                        break;
                    case YnBleCommand.CMD_CLEAR_USER:                           // user key delete
                        switch (ret) {
                            // ENOTEXIST is handled exactly like success. Both read the deleted user id
                            // little-endian from bytes 2..3.
                            case YnBleErrCode.ENOTEXIST:
                            case YnBleErrCode.EOK:
                                // The deleted id needs bytes 2..3, so a success or not-exist frame
                                // shorter than 4 bytes reports onFail.
                                if (data.length < 4) {
                                    if (ynBleClearUserCallback != null)
                                        ynBleClearUserCallback.onFail();
                                    break;
                                }
                                // Example: bytes 0x2C, 0x01 give 0x012C = 300.
                                int deleteUserID = ((data[2] & 0xFF) | ((data[3] & 0xFF) << 8));
                                if (ynBleClearUserCallback != null)
                                    ynBleClearUserCallback.onSuccess(deleteUserID);
                                break;
                            case YnBleErrCode.EDELONLYADMIN:                    // only admin left
                                if (ynBleClearUserCallback != null)
                                    ynBleClearUserCallback.onDelOnlyAdmin();
                                break;

                            default:
                                if (ynBleClearUserCallback != null)
                                    ynBleClearUserCallback.onFail();
                                break;
                        }
                        break;
                    case YnBleCommand.CMD_GET_USER_STATISTICS:                  // user statistics
                        // Two little-endian 16-bit counts at bytes 2..3 and 4..5; for example 64
                        // 00 32 00 gives 100 allocated and 50 available.
                        if (ret == YnBleErrCode.EOK && data.length >= 6) {
                            int allocatedStorageSize = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
                            int availableStorageSize = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);

                            if (ynBleGetUserStatisticsCallback != null)
                                ynBleGetUserStatisticsCallback.onSuccess(allocatedStorageSize, availableStorageSize);
                        } else {
                            if (ynBleGetUserStatisticsCallback != null)
                                ynBleGetUserStatisticsCallback.onFail();
                        }
                        break;
                    case YnBleCommand.CMD_SYNC_USER:                            // normal user sync
                        if (ret == YnBleErrCode.EOK && data.length >= 3) {
                            // data[2] is read signed, so a count byte of 0x80 or above is negative
                            // and takes the finish branch like a count of zero.
                            int syncCnt = data[2];
                            if (syncCnt > 0) {
                                // Records are 3 bytes each from byte 3 as [attr, id low, id high];
                                // the bound 5 + 3i < length stops at the last complete record, so
                                // a 16-byte frame yields at most 4 records (i = 3 reads bytes
                                // 12..14).
                                for (int i = 0; i < syncCnt && 5 + 3 * i < data.length; i++) {
                                    int syncUserID = ((data[4 + 3 * i] & 0xFF) | ((data[5 + 3 * i] & 0xFF) << 8));
                                    byte syncAttr = data[3 + 3 * i];
                                    // Bit 1 of the attribute is the operation, bit 0 the property,
                                    // the high nibble the key type: attribute 0x13 gives operation
                                    // 1, property 1, key type 1.
                                    int syncOperation = (0x02 & syncAttr) >> 1;
                                    int syncKeyProperty = 0x01 & syncAttr;
                                    int syncKeyType = (0x0F) & (0xF0 & syncAttr) >> 4;
                                    if (ynBleSyncUserCallback != null)
                                        ynBleSyncUserCallback.onSuccess(syncOperation, syncUserID, syncKeyProperty, syncKeyType);
                                }
                            } else {
                                if (ynBleSyncUserCallback != null)
                                    ynBleSyncUserCallback.onSyncFinish();
                            }
                        } else {
                            if (ynBleSyncUserCallback != null) {
                                ynBleSyncUserCallback.onFail();
                            }
                        }
                        break;
                    case YnBleCommand.CMD_FORCE_SYNC_USER:                      // force (full) user sync
                        if (ret == YnBleErrCode.EOK && data.length >= 3) {
                            // Same count byte and 3-byte record layout as the normal sync, and the
                            // same signed read of the count.
                            int syncCnt = data[2];
                            if (syncCnt > 0) {
                                for (int i = 0; i < syncCnt && 5 + 3 * i < data.length; i++) {
                                    int forceSyncUserID = ((data[4 + 3 * i] & 0xFF) | ((data[5 + 3 * i] & 0xFF) << 8));
                                    byte forceSyncAttr = data[3 + 3 * i];
                                    int forceSyncKeyProperty = 0x01 & forceSyncAttr;
                                    // There is no operation bit here; only the property bit and
                                    // key-type nibble are reported for each record.
                                    int forceSyncKeyType = (0x0F) & (0xF0 & forceSyncAttr) >> 4;
                                    if (ynBleForceSyncUserCallback != null)
                                        ynBleForceSyncUserCallback.onSuccess(forceSyncUserID, forceSyncKeyProperty, forceSyncKeyType);
                                }
                            } else {
                                ynBleForceSyncUserCallback.onSyncFinish();
                            }
                        } else {
                            ynBleForceSyncUserCallback.onFail();
                        }
                        break;
                    case YnBleCommand.CMD_SYNC_HISTORY:                         // sync history, up to two records per frame
                        // A frame holds two 7-byte records at bytes 2..8 and 9..15, each as
                        // [operation, id low, id high, 4-byte little-endian timestamp].
                        if (ret == YnBleErrCode.EOK && data.length >= 16) {
                            int totalGroup = 2;
                            for (int i = 0; i < totalGroup; i++) {
                                int newSyncOperation = data[2 + i * 7];
                                // A FINISH marker ends the loop; only a frame whose first and
                                // second records are both FINISH reports onSyncFinish.
                                if (newSyncOperation == YnBleHistoryType.FINISH) {
                                    // The check of the second record runs only when i is 0, so its
                                    // byte 16 is never read; a first-record FINISH with a
                                    // non-FINISH second record ends with no callback.
                                    if ((i == 0) && (data[2 + (i + 1) * 7] == YnBleHistoryType.FINISH))
                                        ynBleSyncHistoryCallback.onSyncFinish();
                                    break;
                                } else {
                                    int newSyncUserID = ((data[3 + 7 * i] & 0xFF) | ((data[4 + 7 * i] & 0xFF) << 8));
                                    // Little-endian: bytes 00 E1 F5 05 give 0x05F5E100 =
                                    // 100000000.
                                    long newSyncTimestamp = ((data[5 + 7 * i] & 0xFF) | ((data[6 + 7 * i] & 0xFF) << 8) | ((data[7 + 7 * i] & 0xFF) << 16) | ((data[8 + 7 * i] & 0xFF) << 24));
                                    ynBleSyncHistoryCallback.onSuccess(newSyncOperation, newSyncUserID, newSyncTimestamp);
                                }
                            }
                        } else {
                            ynBleSyncHistoryCallback.onFail();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Unsubscribes both characteristics on mBleDevice; called from each disconnect adapter, so the
     * next connect must subscribe again.
     */
    private void stopIndicate() {
        // Both indications are stopped and the auth is cleared on every disconnect, and new ones
        // are registered on each successful connect.
        BleManager.getInstance().stopIndicate(mBleDevice, YnBleConstant.UUID_PRIMARY_SERVICE, YnBleConstant.UUID_CHARACTERISTIC_NOENCRYPT_INDICATE);
        BleManager.getInstance().stopIndicate(mBleDevice, YnBleConstant.UUID_PRIMARY_SERVICE, YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_INDICATE);
        isAuthSuccess = false;
    }

    /*******************************************Indicate Callback*********************************************/


    /*******************************************Special Callback Setting*********************************************/

    private YnBleIndicateCallback ynBleIndicateCallback;

    /**
     * Each setter keeps one listener per command; a later call replaces it for every subsequent
     * reply, including replies to frames sent before the swap.
     */
    public void setIndicateCallback(YnBleIndicateCallback ynBleIndicateCallback) {
        this.ynBleIndicateCallback = ynBleIndicateCallback;
    }

    /**
     * Its onSuccess fires only after sessionKey has switched to the derived key and isAuthSuccess
     * is true.
     */
    private YnBleRequestAuthCallback ynBleRequestAuthCallback;

    public void setRequestAuthCallback(YnBleRequestAuthCallback ynBleRequestAuthCallback) {
        this.ynBleRequestAuthCallback = ynBleRequestAuthCallback;
    }

    /**
     * Its onSuccess fires after userKey and sessionKey have been replaced, so bleCmdReqAuth can
     * follow directly.
     */
    private YnBleAdminPairCallback ynBleAdminPairCallback;

    public void setAdminPairCallback(YnBleAdminPairCallback ynBleAdminPairCallback) {
        this.ynBleAdminPairCallback = ynBleAdminPairCallback;
    }

    private YnBleSharePairCallback ynBleSharePairCallback;

    public void setSharePairCallback(YnBleSharePairCallback ynBleSharePairCallback) {
        this.ynBleSharePairCallback = ynBleSharePairCallback;
    }

    private YnBleCancleCallback ynBleCancleCallback;

    public void setCancleCallback(YnBleCancleCallback ynBleCancleCallback) {
        this.ynBleCancleCallback = ynBleCancleCallback;
    }

    private YnBleGetCapabilityCallback ynBleGetCapabilityCallback;

    public void setGetCapabilityCallback(YnBleGetCapabilityCallback ynBleGetCapabilityCallback) {
        this.ynBleGetCapabilityCallback = ynBleGetCapabilityCallback;
    }

    private YnBleSyncTimeBatteryCallback ynBleSyncTimeBatteryCallback;

    public void setSyncTimeBatteryCallback(YnBleSyncTimeBatteryCallback ynBleSyncTimeBatteryCallback) {
        this.ynBleSyncTimeBatteryCallback = ynBleSyncTimeBatteryCallback;
    }

    private YnBleUnBindCallback ynBleUnBindCallback;

    public void setUnBindCallback(YnBleUnBindCallback ynBleUnBindCallback) {
        this.ynBleUnBindCallback = ynBleUnBindCallback;
    }

    private YnBleUnLockCallback ynBleUnLockCallback;

    public void setUnLockCallback(YnBleUnLockCallback ynBleUnLockCallback) {
        this.ynBleUnLockCallback = ynBleUnLockCallback;
    }

    private YnBleGetVersionCallback ynBleGetVersionCallback;

    public void setGetVersionCallback(YnBleGetVersionCallback ynBleGetVersionCallback) {
        this.ynBleGetVersionCallback = ynBleGetVersionCallback;
    }

    private YnBleGetOptionsCallback ynBleGetOptionsCallback;

    public void setGetOptionsCallback(YnBleGetOptionsCallback ynBleGetOptionsCallback) {
        this.ynBleGetOptionsCallback = ynBleGetOptionsCallback;
    }


    private YnBleSetOptionsCallback ynBleSetOptionsCallback;

    public void setSetOptionsCallback(YnBleSetOptionsCallback ynBleSetOptionsCallback) {
        this.ynBleSetOptionsCallback = ynBleSetOptionsCallback;
    }

    private YnBleGenRandTblCallback ynBleGenRandTblCallback;

    public void setGenRandTblCallback(YnBleGenRandTblCallback ynBleGenRandTblCallback) {
        this.ynBleGenRandTblCallback = ynBleGenRandTblCallback;
    }

    private YnBleEnrollUserCallback ynBleEnrollUserCallback;

    public void setEnrollUserCallback(YnBleEnrollUserCallback ynBleEnrollUserCallback) {
        this.ynBleEnrollUserCallback = ynBleEnrollUserCallback;
    }

    private YnBleModifyUserCallback ynBleModifyUserCallback;

    public void setModifyUserCallback(YnBleModifyUserCallback ynBleModifyUserCallback) {
        this.ynBleModifyUserCallback = ynBleModifyUserCallback;
    }

    private YnBleClearUserCallback ynBleClearUserCallback;

    public void setClearUserCallback(YnBleClearUserCallback ynBleClearUserCallback) {
        this.ynBleClearUserCallback = ynBleClearUserCallback;
    }

    private YnBleGetUserStatisticsCallback ynBleGetUserStatisticsCallback;

    public void setGetUserStatisticsCallback(YnBleGetUserStatisticsCallback ynBleGetUserStatisticsCallback) {
        this.ynBleGetUserStatisticsCallback = ynBleGetUserStatisticsCallback;
    }

    private YnBleSyncUserCallback ynBleSyncUserCallback;

    public void setSyncUserCallback(YnBleSyncUserCallback ynBleSyncUserCallback) {
        this.ynBleSyncUserCallback = ynBleSyncUserCallback;
    }

    private YnBleForceSyncUserCallback ynBleForceSyncUserCallback;

    public void setForceSyncUserCallback(YnBleForceSyncUserCallback ynBleForceSyncUserCallback) {
        this.ynBleForceSyncUserCallback = ynBleForceSyncUserCallback;
    }


    private YnBleSyncHistoryCallback ynBleSyncHistoryCallback;

    public void setSyncHistoryCallback(YnBleSyncHistoryCallback ynBleSyncHistoryCallback) {
        this.ynBleSyncHistoryCallback = ynBleSyncHistoryCallback;
    }

    /**
     * Nulls the listed fields only; the version, options and random-table callbacks are not in
     * this list, so they keep their values across init.
     */
    private void initBleCmdCallback() {
        ynBleIndicateCallback = null;
        ynBleRequestAuthCallback = null;
        ynBleAdminPairCallback = null;
        ynBleSharePairCallback = null;
        ynBleCancleCallback = null;
        ynBleGetCapabilityCallback = null;
        ynBleSyncTimeBatteryCallback = null;
        ynBleUnBindCallback = null;
        ynBleUnLockCallback = null;
        ynBleEnrollUserCallback = null;
        ynBleModifyUserCallback = null;
        ynBleClearUserCallback = null;
        ynBleGetUserStatisticsCallback = null;
        ynBleSyncUserCallback = null;
        ynBleForceSyncUserCallback = null;
        ynBleSyncHistoryCallback = null;
    }


    /*******************************************Special Callback Setting*********************************************/


    /*******************************************BLE Commands*********************************************/

    public void bleCmdAdminPair() {
        // Builds a 17-byte frame: the command byte, then one 16-byte AES block of [bytes 8..15 of
        // genCkey(deviceKey, random), the 8-byte random], encrypted with deviceKey.
        byte[] cmd = new byte[17];
        byte[] random = new byte[8];
        byte[] cmdNoEncrypt = new byte[16];

        cmd[0] = YnBleCommand.CMD_ADMIN_PAIR;
        // A fresh 8-byte random per call, so each pairing frame differs.
        YnBleUtils.genRandomByteArray(random);
        byte[] appKey = YnBleUtils.genCkey(deviceKey, random);
        System.arraycopy(appKey, 8, cmdNoEncrypt, 0, 8);
        System.arraycopy(random, 0, cmdNoEncrypt, 8, 8);

        try {
            // The AESCrypt output is expected to be exactly one 16-byte block, filling cmd[1..16].
            byte[] cmdEncrypt = AESCrypt.encrypt(deviceKey, cmdNoEncrypt);
            System.arraycopy(cmdEncrypt, 0, cmd, 1, 16);
        } catch (Exception e) {
            BleLog.e("UnsupportedEncodingException ");
        }
        BleLog.i("发送命令(AdminPair):" + HexUtil.formatHexString(cmd, true));
        // Goes over the plain write characteristic; the reply is handled by the CMD_ADMIN_PAIR
        // branch of the plain indicate listener.
        write(YnBleConstant.UUID_CHARACTERISTIC_NOENCRYPT_WRITE, cmd);
    }

    /**
     * Writes a caller-supplied hex frame, such as the one genShareCmd returns, to the plain
     * channel unchanged; the reply is handled by the CMD_SHARE_PAIR branch.
     */
    public void bleCmdSharePair(String cmdString) {
        byte[] cmd = HexUtil.hexStringToBytes(cmdString);
        BleLog.i("发送命令(SharePair):" + HexUtil.formatHexString(cmd, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_NOENCRYPT_WRITE, cmd);
    }

    /**
     * Random sent by the latest bleCmdGenRandTbl; read back when the CMD_GEN_RAND_TBL reply
     * arrives.
     */
    private byte[] appRandom;

    /**
     * Frame is [cmd, bytes 8..15 of genCkey(userKey, random), 7-byte random], 16 bytes, encrypted
     * with deviceKey since no session key exists yet.
     */
    public void bleCmdReqAuth() {
        byte[] cmd = new byte[16];
        byte[] random = new byte[7];
        YnBleUtils.genRandomByteArray(random);
        byte[] cKey = YnBleUtils.genCkey(userKey, random);

        cmd[0] = YnBleCommand.CMD_REQUEST_AUTH;
        System.arraycopy(cKey, 8, cmd, 1, 8);
        System.arraycopy(random, 0, cmd, 9, 7);
        BleLog.i("发送命令(bleCmdReqAuth):" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(deviceKey, cmd);
        // Must be set before the reply arrives: the encrypted listener decrypts the auth reply
        // with sessionKey, and it is only replaced after the device's ckey checks out.
        sessionKey = deviceKey;
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * The command byte is followed by 15 random bytes, so two identical commands encrypt to
     * different blocks; the reply goes to the cancel callback.
     */
    public void bleCmdCancle(boolean suddenWrite) {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_CANCLE;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdCancle)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        // With suddenWrite the frame goes out at once and is queued for a retry if the write
        // fails; otherwise write may send a pending retry frame in its place.
        if (suddenWrite)
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    public void bleCmdGetCapability() {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_GET_CAPABILITY;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdGetCapability)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }


    /**
     * Frame is [cmd, current time in seconds as 4 bytes little-endian, 11 random bytes]; the reply
     * carries the battery byte.
     */
    public void bleCmdSyncTimeBattery() {
        byte[] cmd = new byte[16];
        byte[] random = new byte[11];
        long timeStamp = System.currentTimeMillis();
        YnBleUtils.genRandomByteArray(random);
        // Milliseconds to seconds; only the low 32 bits are sent.
        timeStamp = timeStamp / 1000;

        cmd[0] = YnBleCommand.CMD_SYNC_TIME_BATTERY;
        // Little-endian split: a value 0x12345678 gives bytes 0x78, 0x56, 0x34, 0x12 at cmd[1..4].
        cmd[1] = (byte) ((timeStamp) & 0xFF);
        cmd[2] = (byte) ((timeStamp >> 8) & 0xFF);
        cmd[3] = (byte) ((timeStamp >> 16) & 0xFF);
        cmd[4] = (byte) ((timeStamp >> 24) & 0xFF);

        System.arraycopy(random, 0, cmd, 5, 11);
        BleLog.i("发送命令(bleCmdSyncTimeBattery)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Only the command byte and random padding; the reply goes to the unbind callback.
     */
    public void bleCmdUnBind(boolean suddenWrite) {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_UNBIND;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdUnBind)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Only the command byte and random padding; the reply goes to the unlock callback.
     */
    public void bleCmdUnLock(boolean suddenWrite) {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_UNLOCK;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdUnLock)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Always uses the queued write path; the reply carries the two version strings.
     */
    public void bleCmdGetVersion() {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_GET_VERSION;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdGetVersion)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    public void bleCmdGetOptions(boolean suddenWrite) {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_GET_OPTIONS;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdGetOptions)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Frame is [cmd, 4-byte options bitmap, 10 random bytes], so cmd[15] stays zero.
     */
    public void bleCmdSetOptions(YnBleOptions ynBleOptions, boolean suddenWrite) {
        byte[] cmd = new byte[16];
        // toOptionsBitMap is expected to return at least 4 bytes; only the first 4 are copied.
        byte[] options = ynBleOptions.toOptionsBitMap();
        byte[] random = new byte[10];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_SET_OPTIONS;
        System.arraycopy(options, 0, cmd, 1, 4);

        System.arraycopy(random, 0, cmd, 5, 10);
        BleLog.i("发送命令(bleCmdSetOptions)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    public void bleCmdGenRandTbl(boolean suddenWrite) {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);
        // A copy is kept so the reply handler can combine it with the device seed in genTempRand.
        this.appRandom = random.clone();

        cmd[0] = YnBleCommand.CMD_GEN_RAND_TBL;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdGenRandTbl)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Frame is [cmd, attribute, 14 bytes of random or password]; the reply, including waiting and
     * continue steps, goes to the enroll callback.
     */
    public void bleCmdEnrollUser(int keyType, int propertyType, String password, boolean suddenWrite) {
        byte[] cmd = new byte[16];
        byte[] random = new byte[14];
        byte keyPropertyAndTime = 0x00;

        // bit 0: admin, bits 4-7: key type
        keyPropertyAndTime = (byte) (keyPropertyAndTime | ((propertyType == YnBleKeyPropertyType.ADMIN) ? 0x01 : 0X00));
        // keyType is shifted into the high nibble and anything above 15 is masked off: key type 2
        // with admin gives 0x21.
        keyPropertyAndTime = (byte) ((keyPropertyAndTime) | ((keyType << 4) & 0xF0));

        // a password key: its characters take the place of the random padding
        if (keyType == YnBleKeyType.PASSWORD) {
            // With a null password the 14 bytes stay zero; a password longer than 14 characters
            // makes arraycopy throw.
            if (password != null) {
                char[] passwordNumberArrayChar = password.toCharArray();
                byte[] passwordNumberArrayByte = new byte[passwordNumberArrayChar.length];
                for (int i = 0; i < passwordNumberArrayChar.length; i++) {
                    // Each char is narrowed to its low 8 bits, so the digit '7' becomes 0x37;
                    // bytes past the password stay zero rather than random.
                    passwordNumberArrayByte[i] = (byte) passwordNumberArrayChar[i];
                }
                System.arraycopy(passwordNumberArrayByte, 0, random, 0, passwordNumberArrayByte.length);
            }
        } else {
            YnBleUtils.genRandomByteArray(random);

        }

        cmd[0] = YnBleCommand.CMD_ENROLL_USER;
        cmd[1] = keyPropertyAndTime;
        System.arraycopy(random, 0, cmd, 2, 14);
        BleLog.i("发送命令(bleCmdEnrollUser)");
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Frame is [cmd, attribute, user id little-endian, 12 bytes of random or password]; the
     * password room is 12 characters here, not 14.
     */
    public void bleCmdModifyUser(int userID, int keyType, int propertyType, String password, boolean suddenWrite) {
        byte[] cmd = new byte[16];
        byte[] random = new byte[12];
        byte keyPropertyAndTime = 0x00;

        // Same attribute encoding as enroll: bit 0 set for admin, key type in the high nibble.
        keyPropertyAndTime = (byte) (keyPropertyAndTime | ((propertyType == YnBleKeyPropertyType.ADMIN) ? 0x01 : 0X00));
        keyPropertyAndTime = (byte) ((keyPropertyAndTime) | ((keyType << 4) & 0xF0));

        if (keyType == YnBleKeyType.PASSWORD) {
            if (password != null) {
                char[] passwordNumberArrayChar = password.toCharArray();
                byte[] passwordNumberArrayByte = new byte[passwordNumberArrayChar.length];
                for (int i = 0; i < passwordNumberArrayChar.length; i++) {
                    passwordNumberArrayByte[i] = (byte) passwordNumberArrayChar[i];
                }
                // A password longer than 12 characters makes arraycopy throw; a null password
                // leaves 12 zero bytes.
                System.arraycopy(passwordNumberArrayByte, 0, random, 0, passwordNumberArrayByte.length);
            }
        } else {
            YnBleUtils.genRandomByteArray(random);

        }

        cmd[0] = YnBleCommand.CMD_MODIFY_USER;
        cmd[1] = keyPropertyAndTime;
        // Little-endian: userID 300 (0x012C) gives 0x2C then 0x01.
        cmd[2] = (byte) ((userID) & 0xFF);
        cmd[3] = (byte) ((userID >> 8) & 0xFF);
        System.arraycopy(random, 0, cmd, 4, 12);
        BleLog.i("发送命令(bleCmdModifyUser)");
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Frame is [cmd, uid little-endian, 13 random bytes]; the reply carries the deleted id.
     */
    public void bleCmdClearUser(short uid, boolean suddenWrite) {
        byte[] cmd = new byte[16];
        byte[] random = new byte[13];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_CLEAR_USER;
        // uid 261 gives 0x05 then 0x01; a negative short keeps its two's-complement low 16 bits,
        // e.g. -1 gives 0xFF, 0xFF.
        cmd[1] = (byte) (uid & 0xFF);
        cmd[2] = (byte) ((uid >> 8) & 0xFF);
        System.arraycopy(random, 0, cmd, 3, 13);
        BleLog.i("发送命令(bleCmdClearUser)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        if (suddenWrite) {
            suddenWrite(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
        } else
            write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * The reply carries allocated and available counts as two 16-bit values.
     */
    public void bleCmdGetUserStatistics() {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_GET_USER_STATISTICS;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdGetUserStatistics)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * One request may be answered by several frames, each with up to 4 records, until a zero count
     * reports onSyncFinish.
     */
    public void bleCmdSyncUser() {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_SYNC_USER;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdSyncUser)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Answered like the normal sync, but records carry no operation bit.
     */
    public void bleCmdForceSyncUser() {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_FORCE_SYNC_USER;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdForceSyncUser)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /**
     * Each reply frame carries up to two history records; a frame with two FINISH markers reports
     * onSyncFinish.
     */
    public void bleCmdSyncHistory() {
        byte[] cmd = new byte[16];
        byte[] random = new byte[15];
        YnBleUtils.genRandomByteArray(random);

        cmd[0] = YnBleCommand.CMD_SYNC_HISTORY;
        System.arraycopy(random, 0, cmd, 1, 15);
        BleLog.i("发送命令(bleCmdSyncHistory)" + HexUtil.formatHexString(cmd, true));
        byte[] cmdEncrypt = YnBleUtils.aesEncrypt(sessionKey, cmd);
        BleLog.i("发送命令(加密后):" + HexUtil.formatHexString(cmdEncrypt, true));
        write(YnBleConstant.UUID_CHARACTERISTIC_ENCRYPT_WRITE, cmdEncrypt);
    }

    /*******************************************BLE Commands*********************************************/


    private boolean isAuthSuccess = false;
    /**
     * Created on the first sudden-write retry and reused for later ones.
     */
    private Timer timer;
    /**
     * Holds the most recently scheduled retry; earlier tasks stay scheduled.
     */
    private TimerTask task;

    // Synchronized with the retry on the Timer thread, so the pending command is checked, sent
    // and cleared by one thread at a time.
    private synchronized void write(String writeCharacteristicUUID, byte[] cmdEncrypt) {
        // With no connection the frame is dropped silently and any pending retry frame stays
        // queued.
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            // a pending command from a failed sudden write takes precedence
            if (suddenCmdEncrypt != null)
                cmdEncrypt = suddenCmdEncrypt.clone();
            // The write result is not checked; a failure here is not retried.
            BleManager.getInstance().write(
                    mBleDevice,
                    YnBleConstant.UUID_PRIMARY_SERVICE,
                    writeCharacteristicUUID,
                    cmdEncrypt,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                        }
                    });
            // Cleared as soon as the write is handed to BleManager; when a pending frame was sent
            // instead, the caller's own frame is discarded, not queued.
            suddenCmdEncrypt = null;
        }
    }

    /**
     * At most one encrypted frame waiting for a retry; set by a failed sudden write, cleared by
     * write and by init.
     */
    private byte[] suddenCmdEncrypt;

    /**
     * Writes at once without going through write, so a pending retry frame is not consulted; only
     * a failure leads to a queued retry.
     */
    private void suddenWrite(String writeCharacteristicUUID, final byte[] cmdEncrypt) {
        // As with write, nothing is sent or queued when not connected.
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            BleManager.getInstance().write(
                    mBleDevice,
                    YnBleConstant.UUID_PRIMARY_SERVICE,
                    writeCharacteristicUUID,
                    cmdEncrypt,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // retry once after 3 s when the characteristic write was rejected
                            if (isAuthSuccess && exception.getCode() == BleException.ERROR_CODE_GATT && exception.getDescription().equalsIgnoreCase("gatt writeCharacteristic fail")) {
                                // A newer failure overwrites an older pending frame, so only the
                                // last failed frame is retried.
                                suddenCmdEncrypt = cmdEncrypt.clone();
                                // All retries share one Timer thread.
                                if (timer == null)
                                    timer = new Timer();
                                // A new task per failure: if two are scheduled, the first to run
                                // sends and clears the frame and the second finds it null and does
                                // nothing.
                                task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        synchronized (YnBleManager.this) {
                                            // Rechecked under the lock because a normal write may
                                            // already have sent and cleared the frame within the 3
                                            // s delay.
                                            if (suddenCmdEncrypt != null)
                                                write(writeCharacteristicUUID, suddenCmdEncrypt);
                                        }
                                    }
                                };
                                timer.schedule(task, 3000);
                            }
                        }
                    });

        }
    }


    /**
     * Builds a 17-byte share frame: a fixed first byte, then one AES block of [bytes 8..15 of
     * genCkey(userKey, time and random), 4-byte time, 4-byte random], keyed by genDeviceKey over
     * model and the given mac, not the connected device.
     */
    public String genShareCmd(String mac) {
        byte[] byteArray = new byte[17];
        byteArray[0] = 0x12;
        byte[] plainText = new byte[16];
        byte[] time = new byte[4];
        byte[] random = new byte[4];

        // Seconds since the epoch; only the low 32 bits go into the frame, little-endian.
        long timeStamp = System.currentTimeMillis() / 1000;
        time[0] = (byte) ((timeStamp) & 0xFF);
        time[1] = (byte) ((timeStamp >> 8) & 0xFF);
        time[2] = (byte) ((timeStamp >> 16) & 0xFF);
        time[3] = (byte) ((timeStamp >> 24) & 0xFF);

        YnBleUtils.genRandomByteArray(random);

        byte[] timeAndRandom = new byte[8];
        System.arraycopy(time, 0, timeAndRandom, 0, 4);
        System.arraycopy(random, 0, timeAndRandom, 4, 4);
        // The ckey input is the same 8 bytes that follow it in the plaintext, time then random.
        byte[] cKey = YnBleUtils.genCkey(userKey, timeAndRandom);
        System.arraycopy(cKey, 8, plainText, 0, 8);
        System.arraycopy(time, 0, plainText, 8, time.length);
        System.arraycopy(random, 0, plainText, 12, random.length);
        try {
            // The key depends on the mac argument, so the frame is built for that device whether
            // or not it is connected.
            byte[] cipherText = AESCrypt.encrypt(YnBleUtils.genDeviceKey(model, mac), plainText);
            System.arraycopy(cipherText, 0, byteArray, 1, 16);
        } catch (Exception e) {
            // On an encryption error bytes 1..16 stay zero and the string is still returned.
            BleLog.e("UnsupportedEncodingException ");
        }


        // The hex string is what bleCmdSharePair takes and converts back to bytes.
        return HexUtil.formatHexString(byteArray);
    }


    public void disconnectAllDevice() {
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * True only while connected and after a successful auth reply; both parts are needed since the
     * flag is cleared only on disconnect.
     */
    public boolean isAuthed(BleDevice bleDevice) {
        return BleManager.getInstance().isConnected(bleDevice) && isAuthSuccess;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return BleManager.getInstance().isConnected(bleDevice);
    }

    public boolean isConnected(String mac) {
        return BleManager.getInstance().isConnected(mac);
    }

    /**
     * Set by destroy and cleared by init; nothing else here reads it.
     */
    private boolean isDestroy;

    public boolean isDestroy() {
        return isDestroy;
    }

    /**
     * Releases BleManager; init must run again before this manager is used.
     */
    public void destroy() {
        isDestroy = true;
        BleManager.getInstance().destroy();
    }

    public void cancelScan() {
        BleManager.getInstance().cancelScan();
    }

    public void enableLog(boolean enable) {
        BleManager.getInstance().enableLog(enable);
    }

    public boolean isSupportBle() {
        return BleManager.getInstance().isSupportBle();
    }

    public boolean isBlueEnable() {
        return BleManager.getInstance().isBlueEnable();
    }

    /**
     * Stops at the first zero byte, so {0x56, 0x31, 0x2E, 0x30, 0x00, ...} gives "V1.0"; each byte
     * is read signed, so a byte of 0x80 or above becomes a char above 0xFF7F.
     */
    private static String byteArrayToAsciiString(byte[] value) {
        StringBuffer sbu = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            int ascii = value[i];
            if (ascii == 0x00) {
                break;
            } else {
                sbu.append((char) ascii);
            }
        }
        return sbu.toString();
    }

}
