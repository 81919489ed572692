/*
 * Exercises pairing and authorisation: admin pairing on a lock without an admin, adding a shared
 * user, request auth with the right key and with a wrong one, a second admin pairing, and
 * unbinding. A key only takes effect through init's third argument, so tests that authorise with a
 * new key disconnect, call init again and reconnect.
 */
package com.qualaria.ynblelib.qualaria;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualaria.ynblelib.qualaria.callback.command.YnBleSharePairCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnBindCallback;

import org.junit.Test;

public class YnBlePairingTest extends LockTestBase {

    @Test
    public void adminPairGivesAKeyThatAuthorises() {
        connect();
        String key = adminPair();
        // The key is 16 bytes as 32 lowercase hex characters.
        assertTrue(key.matches("[0-9a-f]{32}"));
        // Index 2 follows the two connection events. The second argument is the new admin's id, 1.
        assertEquals("onSuccess[" + key + ", 1]", events.get(2));
        ble.disconnectAllDevice();
        idle();
        ble.init(app, MODEL, key);
        connect();
        auth();
        assertTrue(ble.isAuthed(device()));
    }

    @Test
    public void sharePairAddsAUserWhoseKeyAuthorises() {
        session();
        ble.setSharePairCallback(recorder(YnBleSharePairCallback.class));
        ble.bleCmdSharePair(ble.genShareCmd(MAC));
        idle();
        // The second argument is the new user's id, 2, after the session's admin with id 1.
        assertEquals(2, received.get("onSuccess")[1]);
        assertFalse(lock.users.get(1).admin);
        auth();
        assertTrue(ble.isAuthed(device()));
    }

    @Test
    public void requestAuthAuthorises() {
        connect();
        adminPair();
        assertFalse(ble.isAuthed(device()));
        auth();
        assertTrue(ble.isAuthed(device()));
    }

    @Test
    public void authWithAWrongUserKeyFails() {
        connect();
        adminPair();
        ble.disconnectAllDevice();
        idle();
        // No user on the lock holds this key, so the lock rejects the request.
        ble.init(app, MODEL, "00112233445566778899aabbccddeeff");
        connect();
        events.clear();
        auth();
        assertEquals(asList("onFail"), events);
        assertFalse(ble.isAuthed(device()));
    }

    @Test
    public void adminPairOnALockWithAnAdminIsIllegal() {
        connect();
        adminPair();
        events.clear();
        ble.bleCmdAdminPair();
        idle();
        // User 1 from the first pairing is an admin, so the lock refuses a second admin pairing.
        assertEquals(asList("onIllegal"), events);
    }

    @Test
    public void unbindLeavesTheLockToANewAdminPair() {
        session();
        ble.setUnBindCallback(recorder(YnBleUnBindCallback.class));
        ble.bleCmdUnBind(false);
        idle();
        assertEquals(asList("onSuccess"), events);
        adminPair();
        // Unbinding removed the session's user, who was the only admin, so pairing succeeds again.
        // Index 0 is the unbind's onSuccess.
        assertTrue(events.get(1).startsWith("onSuccess["));
    }
}
