/*
 * STAND-IN for the lock hardware, which these machines lack: test code, plugged into Robolectric's
 * Bluetooth shadows where the radio and the lock would be. The library does not ship it.
 */
package com.qualaria.ynblelib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One Bluetooth LE door lock: it advertises its service, takes GATT connections, and answers the
 * lock's protocol from its own state: users, options, clock, battery, the user changes and history
 * records not yet synced. It computes its keys and ciphers with the JDK itself, not through the
 * library's classes.
 */
public class StandInLock {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int FINGERPRINT = 1, PASSWORD = 2, BLUETOOTH = 6, FACE = 8;
    private static final int BLUETOOTH_UNLOCK = 6, ADD = 20, DELETE = 30;

    /**
     * 6e40000n-…: 1 the service, 2 and 4 the clear and encrypted write channels, 3 and 5 the
     * clear and encrypted indications.
     */
    public static UUID uuid(int n) {
        return UUID.fromString("6e40000" + n + "-b5a3-f393-e0a9-e50e24dcca9e");
    }

    public static class User {
        public final int id;
        public final byte[] key;
        public int keyType;
        public boolean admin;
        public String password;

        User(int id, byte[] key, int keyType, boolean admin, String password) {
            this.id = id;
            this.key = key;
            this.keyType = keyType;
            this.admin = admin;
            this.password = password;
        }
    }

    public final String model;
    public final String mac;
    public final String name;
    public byte[] capability = {0x27, 0x06, 0x0F, (byte) 0xC0};
    public byte[] options = {0x01, 0x00, 0x21, 0x01};
    /**
     * The charge is a fixed number here, 87 unless a test assigns the field, and the 0x22 reply
     * sends it unchanged, whereas a real lock reports the level it measures from its own cells.
     */
    public int battery = 87;
    public String hardwareVersion = "HW1.0.2";
    public String softwareVersion = "SW2.3.1";
    /**
     * Places for users in all, and for users of one key type.
     */
    public int capacity = 100;
    public int capacityPerType = 10;
    public final List<User> users = new ArrayList<>();
    private final List<byte[]> userChanges = new ArrayList<>();
    public final List<byte[]> history = new ArrayList<>();
    private long clockOffset;
    private int nextId = 1;
    private boolean busy;

    private final byte[] deviceKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattService service;
    private byte[] sessionKey;
    private User sessionUser;

    public StandInLock(String model, String mac, String name) {
        this.model = model;
        this.mac = mac;
        this.name = name;
        deviceKey = md5((model + mac).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Starts advertising and taking connections.
     */
    public void powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // flags, the complete list of 128-bit service UUIDs, the complete local name
        byte[] serviceUuid = new byte[16];
        UUID primary = uuid(1);
        for (int i = 0; i < 8; i++) {
            serviceUuid[i] = (byte) (primary.getLeastSignificantBits() >> (8 * i));
            serviceUuid[8 + i] = (byte) (primary.getMostSignificantBits() >> (8 * i));
        }
        byte[] advertisement = bytes(2, 0x01, 0x06, 17, 0x07, serviceUuid, name.length() + 1, 0x09,
                name.getBytes(StandardCharsets.US_ASCII));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Drops the link, as when the phone goes out of range.
     */
    public void dropLink() {
        final BluetoothGatt link = gatt;
        sessionKey = null;
        main.post(() -> shadowOf(link).notifyDisconnection(mac));
    }

    /**
     * A busy lock makes the platform refuse writes.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        if (gatt != null) {
            shadowOf(gatt).setWriteCharacteristicResult(busy ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        sessionKey = null;
        client = shadowOf(newGatt).getGattCallback();
        service = new BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n = 2; n <= 5; n++) {
            boolean write = n % 2 == 0;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(n),
                    write ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    write ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ);
            if (!write) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            }
            service.addCharacteristic(characteristic);
        }
        shadowOf(newGatt).addDiscoverableService(service);
        setBusy(busy);
        // the client's callback, wrapped to see each value it writes
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                client.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                client.onCharacteristicWrite(g, characteristic, status);
                receive(characteristic.getUuid(), characteristic.getValue().clone());
            }
        });
        main.post(() -> shadowOf(newGatt).notifyConnection(mac));
    }

    /*******************************************Protocol*********************************************/

    private void receive(UUID channel, byte[] frame) {
        if (channel.equals(uuid(2)) && frame.length == 17) {
            byte[] block = aes(Cipher.DECRYPT_MODE, deviceKey, Arrays.copyOfRange(frame, 1, 17));
            if (frame[0] == 0x11) {
                adminPair(block);
            } else if (frame[0] == 0x12) {
                sharePair(block);
            }
        } else if (channel.equals(uuid(4)) && frame.length == 16) {
            // an auth request is told apart by its key check, which no other frame passes
            byte[] request = aes(Cipher.DECRYPT_MODE, deviceKey, frame);
            User user = request[0] == 0x13 ? userOf(request) : null;
            if (user != null) {
                auth(user);
            } else if (sessionKey != null) {
                command(aes(Cipher.DECRYPT_MODE, sessionKey, frame));
            } else if (request[0] == 0x13) {
                indicate(uuid(5), aes(Cipher.ENCRYPT_MODE, deviceKey, block(0x13, 0x0A)));
            }
        }
    }

    private void adminPair(byte[] block) {
        if (!Arrays.equals(Arrays.copyOf(block, 8), md5Tail(deviceKey, Arrays.copyOfRange(block, 8, 16)))) {
            indicate(uuid(3), bytes(0x11, 0x0A));
        } else if (admins() > 0) {
            indicate(uuid(3), bytes(0x11, 0x02));
        } else {
            pairReply(0x11, addUser(BLUETOOTH, true, randomBytes(16), null));
        }
    }

    private void sharePair(byte[] block) {
        boolean byAdmin = false;
        for (User user : users) {
            byAdmin |= user.admin && user.key != null && Arrays.equals(Arrays.copyOf(block, 8),
                    md5Tail(user.key, Arrays.copyOfRange(block, 8, 16)));
        }
        if (!byAdmin) {
            indicate(uuid(3), bytes(0x12, 0x02));
        } else if (full(BLUETOOTH)) {
            indicate(uuid(3), bytes(0x12, 0x19));
        } else {
            pairReply(0x12, addUser(BLUETOOTH, false, randomBytes(16), null));
        }
    }

    private void pairReply(int cmd, User user) {
        indicate(uuid(3), bytes(cmd, 0x00, aes(Cipher.ENCRYPT_MODE, deviceKey, user.key), user.id, user.id >> 8));
    }

    /**
     * The user whose key gives the request's ckey over its 7 random bytes.
     */
    private User userOf(byte[] request) {
        for (User user : users) {
            if (user.key != null && Arrays.equals(Arrays.copyOfRange(request, 1, 9),
                    md5Tail(user.key, Arrays.copyOfRange(request, 9, 16)))) {
                return user;
            }
        }
        return null;
    }

    private void auth(User user) {
        byte[] lockRandom = randomBytes(6);
        byte[] ck = md5Tail(user.key, lockRandom);
        indicate(uuid(5), aes(Cipher.ENCRYPT_MODE, deviceKey, block(0x13, 0x00, ck, lockRandom)));
        sessionKey = md5(user.key, ck);
        sessionUser = user;
    }

    private void command(byte[] c) {
        int cmd = c[0];
        switch (cmd) {
            case 0x1E:
                reply(cmd, 0x00);
                break;
            case 0x21:
                reply(cmd, 0x00, capability);
                break;
            case 0x22:
                clockOffset = (le32(c, 1) & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000;
                reply(cmd, 0x00, battery);
                break;
            case 0x23:
                removeUser(sessionUser);
                reply(cmd, 0x00);
                sessionKey = null;
                break;
            case 0x24:
                record(BLUETOOTH_UNLOCK, sessionUser.id);
                reply(cmd, 0x00);
                indicate(uuid(3), bytes(0x01, 0x00));
                break;
            case 0x25:
                reply(cmd, 0x00, hardwareVersion.getBytes(StandardCharsets.US_ASCII),
                        softwareVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x26:
                reply(cmd, 0x00, options);
                break;
            case 0x27:
                options = Arrays.copyOfRange(c, 1, 5);
                reply(cmd, 0x00, options);
                break;
            case 0x28:
                reply(cmd, 0x00, randomBytes(14));
                break;
            case 0x31:
                enroll(c);
                break;
            case 0x32:
                modify(c);
                break;
            case 0x33:
                clear(c);
                break;
            case 0x34:
                reply(cmd, 0x00, capacity, capacity >> 8, capacity - users.size(), (capacity - users.size()) >> 8);
                break;
            case 0x35:
                sendUsers(cmd, userChanges);
                userChanges.clear();
                break;
            case 0x36:
                List<byte[]> all = new ArrayList<>();
                for (User user : users) {
                    all.add(entry(user, true));
                }
                sendUsers(cmd, all);
                break;
            case 0x41:
                for (int i = 0; i < history.size(); i += 2) {
                    reply(cmd, 0x00, history.get(i), i + 1 < history.size() ? history.get(i + 1) : new byte[0]);
                }
                reply(cmd, 0x00);
                history.clear();
                break;
        }
    }

    private void enroll(byte[] c) {
        int attr = c[1] & 0xFF;
        int type = attr >> 4;
        String password = type == PASSWORD ? ascii(c, 2) : null;
        if (holder(password) != null) {
            reply(0x31, 0x1F, attr, 0, 0);
        } else if (full(type)) {
            reply(0x31, fullCode(type), attr, 0, 0);
        } else {
            if (type == FINGERPRINT) {
                // waiting for the finger; it is placed at once
                reply(0x31, 0x01, attr, 0, 0);
            }
            User user = addUser(type, (attr & 1) == 1, null, password);
            record(ADD + historyKey(type), user.id);
            reply(0x31, 0x00, attr, user.id, user.id >> 8);
        }
    }

    private void modify(byte[] c) {
        int attr = c[1] & 0xFF;
        int id = le16(c, 2);
        String password = attr >> 4 == PASSWORD ? ascii(c, 4) : null;
        User user = find(id);
        User holder = holder(password);
        if (user == null) {
            reply(0x32, 0x0C, attr, id, id >> 8);
        } else if (holder != null && holder != user) {
            reply(0x32, 0x1F, attr, id, id >> 8);
        } else {
            user.keyType = attr >> 4;
            user.admin = (attr & 1) == 1;
            user.password = password;
            reply(0x32, 0x00, attr, id, id >> 8);
        }
    }

    private void clear(byte[] c) {
        int id = le16(c, 1);
        User user = find(id);
        if (user == null) {
            reply(0x33, 0x0C, id, id >> 8);
        } else if (user.admin && admins() == 1) {
            reply(0x33, 0x0D);
        } else {
            removeUser(user);
            record(DELETE + historyKey(user.keyType), id);
            reply(0x33, 0x00, id, id >> 8);
        }
    }

    /**
     * Up to 4 entries a frame, then a frame with none.
     */
    private void sendUsers(int cmd, List<byte[]> entries) {
        for (int i = 0; i < entries.size(); i += 4) {
            List<byte[]> part = entries.subList(i, Math.min(i + 4, entries.size()));
            reply(cmd, 0x00, part.size(), bytes(part.toArray()));
        }
        reply(cmd, 0x00, 0);
    }

    /*******************************************State*********************************************/

    private User addUser(int keyType, boolean admin, byte[] key, String password) {
        User user = new User(nextId++, key, keyType, admin, password);
        users.add(user);
        userChanges.add(entry(user, true));
        return user;
    }

    private void removeUser(User user) {
        users.remove(user);
        userChanges.add(entry(user, false));
    }

    /**
     * Attribute (key type in the high nibble, bit 1 an addition, bit 0 admin), then the id.
     */
    private static byte[] entry(User user, boolean added) {
        return bytes(user.keyType << 4 | (added ? 0x02 : 0) | (user.admin ? 0x01 : 0), user.id, user.id >> 8);
    }

    private void record(int type, int userId) {
        long clock = System.currentTimeMillis() / 1000 + clockOffset;
        history.add(bytes(type, userId, userId >> 8, (int) clock, (int) (clock >> 8), (int) (clock >> 16),
                (int) (clock >> 24)));
    }

    private User find(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private User holder(String password) {
        for (User user : users) {
            if (password != null && password.equals(user.password)) {
                return user;
            }
        }
        return null;
    }

    private int admins() {
        int admins = 0;
        for (User user : users) {
            admins += user.admin ? 1 : 0;
        }
        return admins;
    }

    private boolean full(int keyType) {
        int ofType = 0;
        for (User user : users) {
            ofType += user.keyType == keyType ? 1 : 0;
        }
        return users.size() >= capacity || ofType >= capacityPerType;
    }

    private static int fullCode(int keyType) {
        switch (keyType) {
            case FINGERPRINT:
                return 0x15;
            case PASSWORD:
                return 0x16;
            case 3:
                return 0x17;
            case 5:
                return 0x18;
            case BLUETOOTH:
                return 0x19;
            default:
                return 0x05;
        }
    }

    /**
     * The history codes follow the key type, but for the face, which is 7 there.
     */
    private static int historyKey(int keyType) {
        return keyType == FACE ? 7 : keyType;
    }

    /*******************************************Frames*********************************************/

    /**
     * One reply on the encrypted indication, in one 16-byte block under the session key.
     */
    private void reply(Object... parts) {
        indicate(uuid(5), aes(Cipher.ENCRYPT_MODE, sessionKey, block(parts)));
    }

    /**
     * As Android 13 and later deliver an indication, on the main looper.
     */
    private void indicate(UUID channel, final byte[] value) {
        final BluetoothGatt link = gatt;
        final BluetoothGattCallback callback = client;
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(channel);
        main.post(() -> {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(link, characteristic, value);
        });
    }

    /**
     * Integers as single bytes and byte arrays as they are, one after the other.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.write((byte[]) part, 0, ((byte[]) part).length);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    private static byte[] block(Object... parts) {
        return Arrays.copyOf(bytes(parts), 16);
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int at) {
        return le16(b, at) | le16(b, at + 2) << 16;
    }

    /**
     * The characters from offset on, up to the first zero byte.
     */
    private static String ascii(byte[] b, int from) {
        int to = from;
        while (to < b.length && b[to] != 0) {
            to++;
        }
        return new String(b, from, to - from, StandardCharsets.US_ASCII);
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                md5.update(part);
            }
            return md5.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bytes 8 to 15 of MD5(a ‖ b).
     */
    private static byte[] md5Tail(byte[] a, byte[] b) {
        return Arrays.copyOfRange(md5(a, b), 8, 16);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
