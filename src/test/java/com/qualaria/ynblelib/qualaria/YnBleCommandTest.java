/*
 * Drives each library command against the lock within an authorised session and checks both the
 * callback calls and the lock's public state. powerOn is overridden to run session() after the
 * base setup, so every test starts connected, with user 1 as the Bluetooth admin created by
 * pairing, authorised, and with events empty. Each test registers a recorder for the command's
 * callback, issues the command, idles the main looper, and compares the recorded calls with the
 * values the lock holds. Lock ids count up from 1, so the first user enrolled here gets id 2.
 */
package com.qualaria.ynblelib.qualaria;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSetOptionsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncHistoryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncTimeBatteryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnLockCallback;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.util.List;

import org.junit.Test;

/**
 * The commands of an authorised session.
 */
public class YnBleCommandTest extends LockTestBase {

    @Override
    public void powerOn() {
        // The base @Before still applies: JUnit calls it by reflection, which dispatches to this
        // override, so setup runs before the session.
        super.powerOn();
        session();
    }

    /**
     * Enrols a password user, who gets the next id.
     */
    private void enrollPassword(String password) {
        ble.setEnrollUserCallback(recorder(YnBleEnrollUserCallback.class));
        // The recorder set here is also the one later enrolments report to, unless a test replaces
        // it.
        ble.bleCmdEnrollUser(YnBleKeyType.PASSWORD, YnBleKeyPropertyType.NOT_ADMIN, password, false);
        idle();
    }

    @Test
    public void cancel() {
        ble.setCancleCallback(recorder(YnBleCancleCallback.class));
        ble.bleCmdCancle(false);
        idle();
        assertEquals(asList("onSuccess"), events);
    }

    @Test
    public void getCapability() {
        ble.setGetCapabilityCallback(recorder(YnBleGetCapabilityCallback.class));
        ble.bleCmdGetCapability();
        idle();
        // The lock's default capability bytes use only bits YnBleCapability maps, so decoding and
        // re-encoding gives the same four bytes.
        assertArrayEquals(lock.capability, ((YnBleCapability) received.get("onSuccess")[0]).toCapabilityBitMap());
    }

    @Test
    public void syncTimeAndBattery() {
        lock.battery = 42;
        ble.setSyncTimeBatteryCallback(recorder(YnBleSyncTimeBatteryCallback.class));
        ble.bleCmdSyncTimeBattery();
        idle();
        // The battery goes back as a single byte after the status, giving one argument, 42.
        assertEquals(asList("onSuccess[42]"), events);
    }

    @Test
    public void unlockThenTheLockIndicatesItsStatus() {
        ble.setUnLockCallback(recorder(YnBleUnLockCallback.class));
        ble.setIndicateCallback(recorder(YnBleIndicateCallback.class));
        ble.bleCmdUnLock(false);
        idle();
        // The command reply comes before the lock's status indication on the clear channel, which
        // the indicate callback reports.
        assertEquals(asList("onSuccess", "onCharacteristicChangedSuccess"), events);
        // The first byte of a history record is its type, followed by the user id and a four-byte
        // time.
        assertEquals(YnBleHistoryType.BLUETOOTH_UNLOCK, lock.history.get(0)[0]);
    }

    @Test
    public void getVersion() {
        ble.setGetVersionCallback(recorder(YnBleGetVersionCallback.class));
        ble.bleCmdGetVersion();
        idle();
        // The lock packs both 7-byte ASCII strings back to back, so command, status and 7 + 7
        // bytes fill the 16-byte block exactly, and the library reports them as two strings.
        assertEquals(asList("onSuccess[HW1.0.2, SW2.3.1]"), events);
    }

    @Test
    public void getAndSetOptions() {
        ble.setGetOptionsCallback(recorder(YnBleGetOptionsCallback.class));
        ble.bleCmdGetOptions(false);
        idle();
        // The lock starts with options {0x01, 0x00, 0x21, 0x01}, and get returns them unchanged.
        assertArrayEquals(lock.options, ((YnBleOptions) received.get("onSuccess")[0]).toOptionsBitMap());
        YnBleOptions options = new YnBleOptions();
        options.setAntiThief(true);
        options.setVolumeSetting(YnBleOptions.VOLUME_HIGH);
        ble.setSetOptionsCallback(recorder(YnBleSetOptionsCallback.class));
        ble.bleCmdSetOptions(options, false);
        idle();
        // A fresh YnBleOptions with only these two settings encodes to these four bytes. The lock
        // stores the command's four option bytes as sent and echoes them, so the stored copy and
        // the returned options must both match.
        assertArrayEquals(new byte[]{0x02, 0x00, 0x30, 0x00}, lock.options);
        assertArrayEquals(lock.options, ((YnBleOptions) received.get("onSuccess")[0]).toOptionsBitMap());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tempPasswordTableHas100Entries() {
        ble.setGenRandTblCallback(recorder(YnBleGenRandTblCallback.class));
        ble.bleCmdGenRandTbl(false);
        idle();
        List<YnBleTempPswRand> table = (List<YnBleTempPswRand>) received.get("onSuccess")[1];
        // The lock replies with 14 random bytes, and as a hex string they are 28 characters.
        assertEquals(28, ((String) received.get("onSuccess")[0]).length());
        // The table is the second argument, and it holds 100 entries whatever the random bytes
        // were.
        assertEquals(100, table.size());
        assertFalse(table.get(99).isUsed());
        assertEquals(16, table.get(99).getRand().length());
    }

    @Test
    public void enrollAPasswordAndAFingerprint() {
        enrollPassword("123456");
        // Reuses the enrolment recorder set by enrollPassword.
        ble.bleCmdEnrollUser(YnBleKeyType.FINGERPRINT, YnBleKeyPropertyType.ADMIN, null, false);
        idle();
        // id, key type, admin; waiting for the finger comes first
        assertEquals(asList("onSuccess[2, 2, 0]", "onWaiting[1]", "onSuccess[3, 1, 1]"), events);
        // Index 0 is the pairing admin, so index 1 is the password user with id 2.
        assertEquals("123456", lock.users.get(1).password);
    }

    @Test
    public void enrollingAPasswordAlreadyHeldFails() {
        enrollPassword("1234");
        enrollPassword("1234");
        // Index 0 is the first enrolment's onSuccess. The lock refuses the repeated password
        // before checking capacity.
        assertEquals("onPasswordExist", events.get(1));
    }

    @Test
    public void modifyAUser() {
        enrollPassword("1234");
        ble.setModifyUserCallback(recorder(YnBleModifyUserCallback.class));
        // A password held by no one, or by user 2 itself, is accepted.
        ble.bleCmdModifyUser(2, YnBleKeyType.PASSWORD, YnBleKeyPropertyType.ADMIN, "5678", false);
        idle();
        // The arguments are id 2, key type 2 for password, and now admin 1.
        assertEquals("onSuccess[2, 2, 1]", events.get(1));
        assertEquals("5678", lock.users.get(1).password);
    }

    @Test
    public void clearAUserButNotTheOnlyAdmin() {
        enrollPassword("1234");
        ble.setClearUserCallback(recorder(YnBleClearUserCallback.class));
        ble.bleCmdClearUser((short) 2, false);
        // Both clears are queued before one idle and run in order. User 1 is the only admin, so
        // the lock refuses to delete it.
        ble.bleCmdClearUser((short) 1, false);
        idle();
        // Index 0 is the enrolment; the next two entries are the two clears.
        assertEquals(asList("onSuccess[2]", "onDelOnlyAdmin"), events.subList(1, 3));
        // Only the pairing admin is left.
        assertEquals(1, lock.users.size());
    }

    @Test
    public void userStatistics() {
        ble.setGetUserStatisticsCallback(recorder(YnBleGetUserStatisticsCallback.class));
        ble.bleCmdGetUserStatistics();
        idle();
        // Capacity is 100 with one user, so 99 places are free. Both go as 16-bit little-endian
        // values.
        assertEquals(asList("onSuccess[100, 99]"), events);
    }

    @Test
    public void syncUsersGivesTheChangesSinceTheLastSync() {
        enrollPassword("1234");
        ble.setClearUserCallback(recorder(YnBleClearUserCallback.class));
        ble.bleCmdClearUser((short) 2, false);
        idle();
        ble.setSyncUserCallback(recorder(YnBleSyncUserCallback.class));
        events.clear();
        // The lock's change list holds the pairing's addition of user 1 plus the addition and
        // deletion of user 2. Three entries fit in one frame of up to four, and an empty frame
        // follows to end the sync.
        ble.bleCmdSyncUser();
        idle();
        // operation, id, admin, key type
        assertEquals(asList("onSuccess[1, 1, 1, 6]", "onSuccess[1, 2, 0, 2]", "onSuccess[0, 2, 0, 2]",
                "onSyncFinish"), events);
        events.clear();
        // The lock cleared its change list after the first sync, so only the empty closing frame
        // comes back.
        ble.bleCmdSyncUser();
        idle();
        assertEquals(asList("onSyncFinish"), events);
    }

    @Test
    public void forceSyncUsersGivesAllUsers() {
        enrollPassword("1234");
        ble.setForceSyncUserCallback(recorder(YnBleForceSyncUserCallback.class));
        events.clear();
        // Force sync lists the current users as additions, so user 2's deletion does not appear.
        ble.bleCmdForceSyncUser();
        idle();
        // id, admin, key type
        assertEquals(asList("onSuccess[1, 1, 6]", "onSuccess[2, 0, 2]", "onSyncFinish"), events);
    }

    @Test
    public void syncHistoryOverSeveralFrames() {
        ble.setSyncTimeBatteryCallback(recorder(YnBleSyncTimeBatteryCallback.class));
        // Syncing time first sets the lock's clock to the phone's, so the history times are close
        // to now.
        ble.bleCmdSyncTimeBattery();
        for (int i = 0; i < 3; i++) {
            // All three unlocks are queued before one idle. Each adds a 7-byte record of type 6
            // for user 1.
            ble.bleCmdUnLock(false);
        }
        ble.setSyncHistoryCallback(recorder(YnBleSyncHistoryCallback.class));
        idle();
        events.clear();
        ble.bleCmdSyncHistory();
        // Two 7-byte records fill a frame with its command and status, so three records take two
        // frames, then an empty frame ends the sync.
        idle();
        // operation, user id, time; the time is the phone's, synced a moment ago
        String records = events.toString().replaceAll(", \\d{10}]", ", time]");
        assertEquals("[onSuccess[6, 1, time], onSuccess[6, 1, time], onSuccess[6, 1, time], onSyncFinish]", records);
        // received keeps only the last onSuccess, so this checks the third record's time, a long
        // in seconds.
        assertTrue(Math.abs((long) received.get("onSuccess")[2] - System.currentTimeMillis() / 1000) < 5);
    }
}
