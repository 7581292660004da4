/*
 * Shared constants for the lock's Bluetooth code: the GATT service and characteristic UUIDs, key
 * validity result codes, queue and scan tuning numbers, user-facing error messages and the
 * advertised device-name prefixes. Members without a public modifier can be read only from inside
 * this package.
 */
package com.evvoro.slocksdk.ble;

public class ConfigUtil {

    public static final String NEWDEVICE = "0000fff1-0000-1000-8000-00805f9b34fb";

    public static final String KEY = "0000fff2-0000-1000-8000-00805f9b34fb";

    public static final String ADD = "0000fff6-0000-1000-8000-00805f9b34fb";

    /**
     * The service and every characteristic use the 16-bit short form inside the standard Bluetooth
     * base UUID, differing only in the fff0 to fff6 part.
     */
    public static final String WRITE_UNLOCK_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String READ_TOKEN_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String UNLOCK_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String READ_BATT_UUID = "0000fff5-0000-1000-8000-00805f9b34fb";
    /**
     * Validity result codes are 1 and 2, with 0 for a time error.
     */
    public static final int PERMANENT= 1; //永久效期
    public static final int VALID= 2; //限时效期
    public static final int TIMEERROR = 0; //时间错误
    public static final int ADDDEVICESCANTIME= 16000; //添加设备时查找设备的时间
    public static final int QUEUEHANDLEINTERVAL =150; //队列处理间隔
    public static final int ADDQUEUENUMBER =110; //队列长度
    static final int BATTER_LOW_VALUE = 420;  //低电量阀值
    /**
     * Negative values keep these two results apart from the 0 to 2 validity codes above.
     */
    public static final int BEFORE_EFFECT_TIME = -2; //在有效期前
    public static final int AFTER_EFFECT_TIME = -1; //在有效期后
    //错误提示 返回值
    public static final String BLESTATE="当前您的蓝牙异常请重启蓝牙";
    public static final String SECVER="获得蓝牙服务异常";
    public static final String DELETEDEVICE="您该设备可能已经被管理员删除";
    public static final String DEVICEINFO="读取设备token设备";
    public static final String GS_DEVICE_PREFIX1 = "Slock";
    public static final String GS_DEVICE_PREFIX2 = "Sk";


    static final int SCAN_DURATION = 120; // 扫描时间
    static final int MAX_SCAN_COUNT = 40; // 扫描最大次数

}
