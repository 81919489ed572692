/*
 * Checks the encodings the commands rely on, without any Bluetooth traffic. Capability and option
 * bitmaps must decode to flags and re-encode to the same bytes. Hex strings must format and parse
 * both ways, AES must match a known vector, and a partial block must not decrypt. The
 * temporary-password table must depend only on its two inputs.
 */
package com.qualaria.ynblelib.qualaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The encodings the commands rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class YnBleRulesTest {

    @Test
    public void capabilityBitmapBothWays() {
        // This bitmap sets nine capabilities and clears three, and it uses only mapped bits, so
        // re-encoding returns it unchanged.
        byte[] bitmap = {0x23, (byte) 0x81, 0x0A, (byte) 0xC0};
        YnBleCapability capability = new YnBleCapability(bitmap);
        assertTrue(capability.isFingerprintCapability() && capability.isPasswordCapability()
                && capability.isBluetoothCapability() && capability.isScreenCapability()
                && capability.isTempPasswordCapability() && capability.isSetRFICCapability()
                && capability.isSetFingerprintSmartUpdateCapability() && capability.isEnglishCapability()
                && capability.isChineseCapability());
        assertFalse(capability.isRficCapability() || capability.isRtcCapability() || capability.isKeyDetectCapability());
        assertArrayEquals(bitmap, capability.toCapabilityBitMap());
        // unmapped bits do not survive
        assertArrayEquals(new byte[]{0x7F, (byte) 0xFF, 0x0F, (byte) 0xC0},
                new YnBleCapability(new byte[]{-1, -1, -1, -1}).toCapabilityBitMap());
    }

    @Test
    public void optionsBitmapBothWays() {
        // Uses only mapped bits, so re-encoding returns the input unchanged.
        byte[] bitmap = {0x05, 0x00, (byte) 0xE1, 0x01};
        YnBleOptions options = new YnBleOptions(bitmap);
        assertTrue(options.isPassageway() && options.isHumanDetect() && options.isUnlockWarningTone()
                && options.isFingerprintSmartUpdate() && options.isRfic());
        assertFalse(options.isAntiThief() || options.isKeyDetect());
        assertEquals(YnBleOptions.ENGLISH, options.getLanguage());
        assertEquals(YnBleOptions.VOLUME_MIDDLE, options.getVolumeSetting());
        assertArrayEquals(bitmap, options.toOptionsBitMap());
        // byte 1 carries nothing
        assertArrayEquals(new byte[4], new YnBleOptions(new byte[]{0, 0x7F, 0, 0}).toOptionsBitMap());
    }

    @Test
    public void hexAndAesRoundTrips() throws Exception {
        byte[] key = HexUtil.hexStringToBytes("000102030405060708090a0b0c0d0e0f");
        byte[] plain = HexUtil.hexStringToBytes("00112233445566778899AABBCCDDEEFF");
        // FIPS-197's AES-128 example
        byte[] cipher = AESCrypt.encrypt(key, plain);
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", HexUtil.encodeHexStr(cipher));
        assertArrayEquals(plain, AESCrypt.decrypt(key, cipher));
        // With true, bytes are shown in lowercase hex, separated by spaces.
        assertEquals("69 c4 e0", HexUtil.formatHexString(new byte[]{0x69, (byte) 0xC4, (byte) 0xE0}, true));
        // The parser accepts the spaced form it produces.
        assertArrayEquals(cipher, HexUtil.hexStringToBytes(HexUtil.formatHexString(cipher, true)));
        assertNull(HexUtil.formatHexString(null, true));
        // a frame that is not whole blocks does not decrypt
        assertNull(YnBleUtils.decryptResp(key, new byte[15]));
    }

    @Test
    public void tempPasswordTableIsFixedByItsInputs() {
        // Same lengths as the lock's 14-byte seed reply and the app's 15 random bytes. All bytes
        // are zero except the first of each.
        byte[] seed = new byte[14];
        byte[] appRandom = new byte[15];
        seed[0] = 1;
        appRandom[0] = 2;
        List<String> table = rands(YnBleUtils.genTempRand(seed, appRandom));
        assertEquals(100, table.size());
        // Copies of the same inputs give the same table, so the generation uses no randomness of
        // its own.
        assertEquals(table, rands(YnBleUtils.genTempRand(seed.clone(), appRandom.clone())));
        // The caller's array is left unchanged.
        assertEquals(2, appRandom[0]);
        appRandom[14] = 1;
        // Changing only the last app byte changes the table, so that byte is used.
        assertNotEquals(table, rands(YnBleUtils.genTempRand(seed, appRandom)));
    }

    /**
     * Entries are compared through their rand strings, because YnBleTempPswRand does not override
     * equals.
     */
    private static List<String> rands(List<YnBleTempPswRand> table) {
        List<String> rands = new ArrayList<>();
        for (YnBleTempPswRand entry : table) {
            rands.add(entry.getRand());
        }
        return rands;
    }
}
