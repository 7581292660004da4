/*
 * Holds one device key that Gson fills from the JSON field names in the SerializedName
 * annotations, and checks whether that key can be used now. The time checks parse startTime and
 * expireTime in yyyy-MM-dd HH:mm:ss form and compare them with the current clock. The permission
 * check reads a flag character from keyTypes. The bind check compares the stored IMSI and phone
 * with the caller's values.
 */
package com.evvoro.slocksdk.model

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import com.evvoro.slocksdk.ble.ConfigUtil
import com.evvoro.slocksdk.until.LogUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class DeviceKey {
    @SuppressLint("SimpleDateFormat")
    fun isEKeyBeforeEffectTime(): Boolean {
        // A fixed sentinel start string means there is no start limit, so this returns false
        // without parsing. Any other value that fails to parse rethrows the ParseException.
        if (this.startTime == "1111-01-01 00:00:00") {
            return false
        } else {
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            try {
                val startDate: Date = df.parse(this.startTime)
                // This is true only while the start is still ahead. For example, a start one hour
                // from now gives true.
                return System.currentTimeMillis() < startDate.time
            } catch (e: ParseException) {
                LogUtil.debug("DeviceKey", e.printStackTrace())
                throw e
            }
        }

    }

    fun isEKeyAfterEffectTime(): Boolean {
        // This mirrors the start check: the sentinel expiry string means the key never expires.
        if (this.expireTime == "9999-01-01 00:00:00") {
            return false
        } else {
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            try {
                val endDate: Date = df.parse(this.expireTime)
                return endDate.time < System.currentTimeMillis()
            } catch (e: ParseException) {
                LogUtil.debug("DeviceKey", e.printStackTrace())
                throw e
            }
        }

    }

    fun isEkeyHasUsePermission(): Boolean {
        // Index 1 of keyTypes holds the use flag. The empty default, or any keyTypes shorter than
        // two characters, throws StringIndexOutOfBoundsException.
        return this.keyTypes[1] == '1'
    }

    /**
     * IMSI and phone are compared only when their own need flag is set. For example, needBindPhone
     * true with bindPhone "A" and phoneId "B" gives false.
     */
    fun isBindInfoMatch(phoneId: String, phoneImsi: String): Boolean {
        if (!this.useNeedReceive) {
            return true
        }
        if (this.needBindImsi && this.bindImsi != phoneImsi) {
            return false
        }
        return !this.needBindPhone || this.bindPhone == phoneId
    }

    companion object {
        fun isValidEvvoroDevice(deviceId: String): Boolean {
            // Ids shorter than six characters fail before the prefix tests run.
            if (deviceId.length < 6) return false
            return deviceId.startsWith(ConfigUtil.GS_DEVICE_PREFIX1) || deviceId.startsWith(ConfigUtil.GS_DEVICE_PREFIX2)
        }
    }
    @SerializedName("useNeedReceive")
    var useNeedReceive: Boolean = false

    @SerializedName("needBindImsi")
    var needBindImsi: Boolean = false

    @SerializedName("needBindPhone")
    var needBindPhone: Boolean = false

    @SerializedName("device_id")
    var deviceId: String = ""

    @SerializedName("device_name")
    var deviceName: String = ""

    @SerializedName("type_code")
    var typeCode: String = ""

    @SerializedName("category")
    var category: String? = null

    @SerializedName("device_key")
    var deviceKey: String = ""

    @SerializedName("key_type")
    var keyType: String = ""

    @SerializedName("key_types")
    var keyTypes: String = ""

    @SerializedName("start_time")
    var startTime: String = ""

    @SerializedName("expire_time")
    var expireTime: String = ""

    @SerializedName("face_device")
    var faceDevice: String? = null

    @SerializedName("available")
    var available: Boolean = true

    @SerializedName("is_apply_need_approval")
    var isApplyNeedApproval: Int = 0

    @SerializedName("bindImsi")
    var bindImsi: String = ""

    @SerializedName("bindPhone")
    var bindPhone: String = ""
}
