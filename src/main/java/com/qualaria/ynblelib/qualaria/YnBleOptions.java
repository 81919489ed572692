/*
 * Holds lock option flags and settings and converts them to and from a 4-byte bitmap. The
 * byte-array constructor decodes bytes 0, 2 and 3 into fields, the setters change fields, and
 * toOptionsBitMap packs them back into the same bit positions, so decoding and then encoding keeps
 * every decoded bit. Byte 1 is never read and is always written as zero.
 */
package com.qualaria.ynblelib.qualaria;

import java.io.Serializable;

/**
 * bit1 门被撬报警
 * bit2 人体感应报警
 * bit3 门锁按键按下报警
 */
public class YnBleOptions implements Serializable {

    /**
     * Language codes kept in the low four bits of byte 2; any value from 0 to 15 decodes.
     */
    public static final int CHINESE = 0x00;
    public static final int ENGLISH = 0x01;


    /**
     * Volume levels occupy bits 4 and 5 of byte 2, so only 0 to 3 fit.
     */
    public static final int VOLUME_MUTE = 0x00;
    public static final int VOLUME_LOW = 0x01;
    public static final int VOLUME_MIDDLE = 0x02;
    public static final int VOLUME_HIGH = 0x03;

    private boolean passageway;

    private boolean antiThief;

    private boolean humanDetect;

    private boolean keyDetect;

    /**
     * 语言设置
     * 中文 0x00
     * 英文 0x01
     */
    private int language;

    /**
     * 音量设置
     * 静音 0x00
     * 低音 0x01
     * 中音 0x02
     * 高音 0x03
     */
    private int volumeSetting;

    /**
     * 指纹智能升级
     */
    private boolean fingerprintSmartUpdate;

    /**
     * 开锁提示音
     */
    private boolean unlockWarningTone;


    /**
     * 智能卡开启
     */
    private boolean rfic;

    public YnBleOptions() {

    }


    /**
     * options1=bit0门未关报警
     * bit1门被撬报警
     * bit2人体感应报警
     * bit3门锁按键按下报警
     * <p>
     * options2=bit0-3语言设置
     * bit4-5音量设置
     * bit6=1开锁提示音开启
     * bit7=1指纹智能升级开启
     * <p>
     * optionsBitMap[3] bit0=1：RFIC开启
     */
    public YnBleOptions(byte[] optionsBitMap) {
        // The array must hold at least four bytes, since index 3 is read; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        byte options1 = optionsBitMap[0];

        passageway = (options1 & 1) == 1;
        // Masking with 1 after the shift keeps each test correct even when the byte is negative
        // and sign-extends.
        antiThief = ((options1 >> 1) & 1) == 1;
        humanDetect = ((options1 >> 2) & 1) == 1;
        keyDetect = ((options1 >> 3) & 1) == 1;

        // Index 1 is skipped, so none of its bits are decoded.
        byte options2 = optionsBitMap[2];
        //0x0f==0000_1111

        language = options2 & 0x0f;

        // Example: options2 = 0x5A gives language 0x0A, volume (5 & 3) = 1, bit 6 on and bit 7
        // off.
        volumeSetting = (options2 >> 4) & 3;
        unlockWarningTone = ((options2 >> 6) & 1) == 1;

        fingerprintSmartUpdate = ((options2 >> 7) & 1) == 1;

        byte options4 = optionsBitMap[3];
        rfic = (options4 & 1) == 1;

    }

    public byte[] toOptionsBitMap() {
        // Byte 1 stays zero.
        byte[] optionsBitMap = new byte[4];

        optionsBitMap[0] = (byte) ((passageway ? 1 : 0) |
                ((antiThief ? 1 : 0) << 1) |
                ((humanDetect ? 1 : 0) << 2) |
                ((keyDetect ? 1 : 0) << 3));


        // Values are ORed without masking, so language must stay within 0 to 15 and volume within
        // 0 to 3, or they overwrite neighbouring bits.
        optionsBitMap[2] = (byte) (language |
                (volumeSetting << 4) |
                ((unlockWarningTone ? 1 : 0) << 6) |
                ((fingerprintSmartUpdate ? 1 : 0) << 7));

        optionsBitMap[3] = (byte) (rfic ? 1 : 0);

        return optionsBitMap;

    }


    public boolean isPassageway() {
        return passageway;
    }

    public void setPassageway(boolean passageway) {
        this.passageway = passageway;
    }

    public boolean isAntiThief() {
        return antiThief;
    }

    public void setAntiThief(boolean antiThief) {
        this.antiThief = antiThief;
    }

    public boolean isHumanDetect() {
        return humanDetect;
    }

    public void setHumanDetect(boolean humanDetect) {
        this.humanDetect = humanDetect;
    }

    public boolean isKeyDetect() {
        return keyDetect;
    }

    public void setKeyDetect(boolean keyDetect) {
        this.keyDetect = keyDetect;
    }


    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public boolean isRfic() {
        return rfic;
    }

    public void setRfic(boolean rfic) {
        this.rfic = rfic;
    }

    public boolean isFingerprintSmartUpdate() {
        return fingerprintSmartUpdate;
    }

    public void setFingerprintSmartUpdate(boolean fingerprintSmartUpdate) {
        this.fingerprintSmartUpdate = fingerprintSmartUpdate;
    }

    public boolean isUnlockWarningTone() {
        return unlockWarningTone;
    }

    public void setUnlockWarningTone(boolean unlockWarningTone) {
        this.unlockWarningTone = unlockWarningTone;
    }

    public int getVolumeSetting() {
        return volumeSetting;
    }

    public void setVolumeSetting(int volumeSetting) {
        this.volumeSetting = volumeSetting;
    }
}
