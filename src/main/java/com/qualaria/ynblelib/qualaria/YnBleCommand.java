/*
 * Holds one-byte command codes as static constants. The values fall into groups by high nibble,
 * 0x0_, 0x1_, 0x2_, 0x3_ and 0x4_, and no two constants share a value, so each code maps back to
 * exactly one name. Because they are typed as byte, they compare against a byte value without a
 * cast.
 */
package com.qualaria.ynblelib.qualaria;

public class YnBleCommand {
    public static final byte CMD_INDICATE_STATUS = 0x01;

    public static final byte CMD_ADMIN_PAIR = 0x11;
    public static final byte CMD_SHARE_PAIR = 0x12;
    public static final byte CMD_REQUEST_AUTH = 0x13;
    /**
     * 0x1E stands apart from the consecutive codes 0x11 to 0x13 in the same group.
     */
    public static final byte CMD_CANCLE = 0x1E;

    public static final byte CMD_GET_CAPABILITY = 0x21;
    public static final byte CMD_SYNC_TIME_BATTERY = 0x22;
    public static final byte CMD_UNBIND = 0x23;

    public static final byte CMD_UNLOCK = 0x24;

    public static final byte CMD_GET_VERSION = 0x25;
    public static final byte CMD_GET_OPTIONS = 0x26;
    public static final byte CMD_SET_OPTIONS = 0x27;
    public static final byte CMD_GEN_RAND_TBL = 0x28;

    public static final byte CMD_ENROLL_USER = 0x31;
    public static final byte CMD_MODIFY_USER = 0x32;
    public static final byte CMD_CLEAR_USER = 0x33;
    public static final byte CMD_GET_USER_STATISTICS = 0x34;
    public static final byte CMD_SYNC_USER = 0x35;
    public static final byte CMD_FORCE_SYNC_USER = 0x36;

    public static final byte CMD_SYNC_HISTORY = 0x41;
}
