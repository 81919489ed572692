/*
 * Holds the lock features a device reports, one boolean per feature, and converts between those
 * flags and a four-byte bit map. The byte-array constructor reads each flag from a fixed byte and
 * bit position, and toCapabilityBitMap writes the flags back to the same positions. A map built by
 * one is therefore read back unchanged by the other for every bit that both use. Instances are
 * Serializable, and the no-argument constructor leaves every flag false until the setters are
 * called.
 */
package com.qualaria.ynblelib.qualaria;

import java.io.Serializable;

public class YnBleCapability implements Serializable{

    /**
     * Bits 0 to 6 of byte 0 of the bit map, in declaration order starting with
     * fingerprintCapability; bit 7 of byte 0 has no field.
     */
    private boolean fingerprintCapability;//指纹
    private boolean passwordCapability;//密码
    private boolean rficCapability;//射频卡
    private boolean remoteCapability;//遥控器
    private boolean keyCapability;//钥匙
    private boolean bluetoothCapability;//蓝牙
    private boolean faceCapability;//人脸

    /**
     * Bits 0 to 7 of byte 1, in declaration order; tempPasswordCapability sits in bit 7, which is
     * the sign bit of the byte.
     */
    private boolean screenCapability;//屏幕
    private boolean rtcCapability;//RTC
    private boolean batteryCheckCapability;//电池电量检测
    private boolean slidingClosureCapability;//天窗遥控
    private boolean passagewayCapability;//通道锁
    private boolean antiThiefCapability;//防盗
    private boolean humanDetectCapability;//人体检测
    private boolean tempPasswordCapability;//临时密码

    /**
     * Bits 0 to 3 of byte 2, in declaration order; the upper four bits of that byte are neither
     * read nor written.
     */
    private boolean keyDetectCapability;//钥匙检测
    private boolean setRFICCapability;//设置射频卡
    private boolean setVolumeCapability;//设置音量
    private boolean setFingerprintSmartUpdateCapability;//设置指纹智能更新

    /**
     * Bits 6 and 7 of byte 3; bits 0 to 5 of byte 3 are neither read nor written.
     */
    private boolean englishCapability;//英文
    private boolean chineseCapability;//中文

    /**
     * Leaves every flag false, which toCapabilityBitMap turns into four zero bytes.
     */
    public YnBleCapability() {
    }

    /**
     * Needs an array of at least four bytes: a shorter array throws
     * ArrayIndexOutOfBoundsException, null throws NullPointerException, and bytes past index 3 are
     * ignored. For example, a first byte of 0x05 sets fingerprintCapability and rficCapability and
     * clears the other five flags taken from that byte.
     */
    public YnBleCapability(byte[] capabilityBitMap){
        // Each test shifts the wanted bit down to position 0 and masks it with 0x01, so the flag
        // is true only when that single bit is set, whatever the other bits of the byte hold.
        fingerprintCapability = 1 == ((capabilityBitMap[0] >> 0) & 0x01);
        passwordCapability = 1 == ((capabilityBitMap[0] >> 1) & 0x01);
        rficCapability = 1 == ((capabilityBitMap[0] >> 2) & 0x01);
        remoteCapability = 1 == ((capabilityBitMap[0] >> 3) & 0x01);
        keyCapability = 1 == ((capabilityBitMap[0] >> 4) & 0x01);
        bluetoothCapability = 1 == ((capabilityBitMap[0] >> 5) & 0x01);
        faceCapability = 1 == ((capabilityBitMap[0] >> 6) & 0x01);

        screenCapability = 1 == ((capabilityBitMap[1] >> 0) & 0x01);
        rtcCapability = 1 == ((capabilityBitMap[1] >> 1) & 0x01);
        batteryCheckCapability = 1 == ((capabilityBitMap[1] >> 2) & 0x01);
        slidingClosureCapability = 1 == ((capabilityBitMap[1] >> 3) & 0x01);
        passagewayCapability = 1 == ((capabilityBitMap[1] >> 4) & 0x01);
        antiThiefCapability = 1 == ((capabilityBitMap[1] >> 5) & 0x01);
        humanDetectCapability = 1 == ((capabilityBitMap[1] >> 6) & 0x01);
        // The byte is sign-extended to int before the shift, so 0x80 becomes -128 and -128 >> 7 is
        // -1; the 0x01 mask still leaves 1, so the sign bit reads correctly.
        tempPasswordCapability = 1 == ((capabilityBitMap[1] >> 7) & 0x01);

        keyDetectCapability = 1 == ((capabilityBitMap[2] >> 0) & 0x01);
        setRFICCapability = 1 == ((capabilityBitMap[2] >> 1) & 0x01);
        setVolumeCapability = 1 == ((capabilityBitMap[2] >> 2) & 0x01);
        setFingerprintSmartUpdateCapability = 1 == ((capabilityBitMap[2] >> 3) & 0x01);

        // Bits 0 to 5 of byte 3 are skipped, so they are lost when this object is converted back.
        englishCapability = 1 == ((capabilityBitMap[3] >> 6) & 0x01);
        chineseCapability = 1 == ((capabilityBitMap[3] >> 7) & 0x01);
    }

    /**
     * Builds a new four-byte array on every call, so later setter calls do not alter an array
     * already returned. Each flag becomes 1 or 0 and is shifted into its bit, and positions with
     * no field stay 0. For example, with only passwordCapability and bluetoothCapability set, byte
     * 0 is (1 << 1) | (1 << 5) = 0x22 and the other three bytes are 0.
     */
    public byte[] toCapabilityBitMap(){
        byte[] capabilityBitMap = new byte[4];
        capabilityBitMap[0] =
                (byte) (
                        ((fingerprintCapability ? 1 : 0) << 0) |
                        ((passwordCapability ? 1 : 0) << 1) |
                        ((rficCapability ? 1 : 0) << 2) |
                        ((remoteCapability ? 1 : 0) << 3) |
                        ((keyCapability ? 1 : 0) << 4) |
                        ((bluetoothCapability ? 1 : 0) << 5) |
                        ((faceCapability ? 1 : 0) << 6)
                );

        // The int result reaches 0xFF when all eight flags are set; the cast to byte keeps those
        // eight bits, which Java shows as -1.
        capabilityBitMap[1] =
                (byte) (
                        ((screenCapability ? 1 : 0) << 0) |
                        ((rtcCapability ? 1 : 0) << 1) |
                        ((batteryCheckCapability ? 1 : 0) << 2) |
                        ((slidingClosureCapability ? 1 : 0) << 3) |
                        ((passagewayCapability ? 1 : 0) << 4) |
                        ((antiThiefCapability ? 1 : 0) << 5) |
                        ((humanDetectCapability ? 1 : 0) << 6) |
                        ((tempPasswordCapability ? 1 : 0) << 7)
                );

        capabilityBitMap[2] =
                (byte) (
                        ((keyDetectCapability ? 1 : 0) << 0) |
                        ((setRFICCapability ? 1 : 0) << 1) |
                        ((setVolumeCapability ? 1 : 0) << 2) |
                        ((setFingerprintSmartUpdateCapability ? 1 : 0) << 3)
                );

       // Only the top two bits are set here, so this byte is 0, 0x40, 0x80 or 0xC0 before the
       // cast.
       capabilityBitMap[3] =
                (byte) (
                        ((englishCapability ? 1 : 0) << 6) |
                        ((chineseCapability ? 1 : 0) << 7)
                );
        return capabilityBitMap;
    }

    /**
     * The getters and setters below only read or write one field each; they do not update any
     * array already returned by toCapabilityBitMap.
     */
    public boolean isFingerprintCapability() {
        return fingerprintCapability;
    }

    public void setFingerprintCapability(boolean fingerprintCapability) {
        this.fingerprintCapability = fingerprintCapability;
    }

    public boolean isPasswordCapability() {
        return passwordCapability;
    }

    public void setPasswordCapability(boolean passwordCapability) {
        this.passwordCapability = passwordCapability;
    }

    public boolean isRficCapability() {
        return rficCapability;
    }

    public void setRficCapability(boolean rficCapability) {
        this.rficCapability = rficCapability;
    }

    public boolean isRemoteCapability() {
        return remoteCapability;
    }

    public void setRemoteCapability(boolean remoteCapability) {
        this.remoteCapability = remoteCapability;
    }

    public boolean isKeyCapability() {
        return keyCapability;
    }

    public void setKeyCapability(boolean keyCapability) {
        this.keyCapability = keyCapability;
    }

    public boolean isBluetoothCapability() {
        return bluetoothCapability;
    }

    public void setBluetoothCapability(boolean bluetoothCapability) {
        this.bluetoothCapability = bluetoothCapability;
    }

    public boolean isFaceCapability() {
        return faceCapability;
    }

    public void setFaceCapability(boolean faceCapability) {
        this.faceCapability = faceCapability;
    }

    public boolean isScreenCapability() {
        return screenCapability;
    }

    public void setScreenCapability(boolean screenCapability) {
        this.screenCapability = screenCapability;
    }

    public boolean isRtcCapability() {
        return rtcCapability;
    }

    public void setRtcCapability(boolean rtcCapability) {
        this.rtcCapability = rtcCapability;
    }

    public boolean isBatteryCheckCapability() {
        return batteryCheckCapability;
    }

    public void setBatteryCheckCapability(boolean batteryCheckCapability) {
        this.batteryCheckCapability = batteryCheckCapability;
    }

    public boolean isSlidingClosureCapability() {
        return slidingClosureCapability;
    }

    public void setSlidingClosureCapability(boolean slidingClosureCapability) {
        this.slidingClosureCapability = slidingClosureCapability;
    }

    public boolean isPassagewayCapability() {
        return passagewayCapability;
    }

    public void setPassagewayCapability(boolean passagewayCapability) {
        this.passagewayCapability = passagewayCapability;
    }

    public boolean isAntiThiefCapability() {
        return antiThiefCapability;
    }

    public void setAntiThiefCapability(boolean antiThiefCapability) {
        this.antiThiefCapability = antiThiefCapability;
    }

    public boolean isHumanDetectCapability() {
        return humanDetectCapability;
    }

    public void setHumanDetectCapability(boolean humanDetectCapability) {
        this.humanDetectCapability = humanDetectCapability;
    }

    public boolean isTempPasswordCapability() {
        return tempPasswordCapability;
    }

    public void setTempPasswordCapability(boolean tempPasswordCapability) {
        this.tempPasswordCapability = tempPasswordCapability;
    }

    public boolean isKeyDetectCapability() {
        return keyDetectCapability;
    }

    public void setKeyDetectCapability(boolean keyDetectCapability) {
        this.keyDetectCapability = keyDetectCapability;
    }

    public boolean isEnglishCapability() {
        return englishCapability;
    }

    public void setEnglishCapability(boolean englishCapability) {
        this.englishCapability = englishCapability;
    }

    public boolean isChineseCapability() {
        return chineseCapability;
    }

    public void setChineseCapability(boolean chineseCapability) {
        this.chineseCapability = chineseCapability;
    }

    public boolean isSetRFICCapability() {
        return setRFICCapability;
    }

    public void setSetRFICCapability(boolean setRFICCapability) {
        this.setRFICCapability = setRFICCapability;
    }

    public boolean isSetVolumeCapability() {
        return setVolumeCapability;
    }

    public void setSetVolumeCapability(boolean setVolumeCapability) {
        this.setVolumeCapability = setVolumeCapability;
    }

    public boolean isSetFingerprintSmartUpdateCapability() {
        return setFingerprintSmartUpdateCapability;
    }

    public void setSetFingerprintSmartUpdateCapability(boolean setFingerprintSmartUpdateCapability) {
        this.setFingerprintSmartUpdateCapability = setFingerprintSmartUpdateCapability;
    }

}
