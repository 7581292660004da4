/*
 * Wraps the lock service's HTTP endpoints: each method builds a RequestBuilder form from an
 * HttpUtil2 endpoint constant plus named fields and hands it to the shared HttpUtil2 together with
 * an OkHttp Callback. Every method returns Unit, so the outcome reaches the caller only through
 * cb. A transport failure becomes ApiResult("") and a received body becomes ApiResult(body), so
 * both paths end in cb with an ApiResult. Three of the App* methods also send the constructor's
 * userId as user_id.
 */
package com.evvoro.slocksdk.dal

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * apiRoot is used only to build HttpUtil2. appId and appSecret are read only by getAppAccessToken,
 * and userId only by getAppDevicesAndKeys, pushAppUnlockRecord and pushAppHistoryUnlockRecord.
 */
class ApiRequest(private val apiRoot: String, private val appId:String, private val appSecret:String, private val userId: String){
    private val tag = this.javaClass.name
    /**
     * One HttpUtil2 per ApiRequest, built from apiRoot, carries every request this instance makes.
     */
    private val httpUtil: HttpUtil2 = HttpUtil2(apiRoot)

    //获取用户手机的设备公钥信息
    fun getDevicesAndKeys(token: String, cb: (ApiResult) -> (Unit)) {
        // access_token is the only field here, whereas getAppDevicesAndKeys posts the same token
        // plus user_id.
        val form = RequestBuilder(HttpUtil2.FETCH_DEVICES_AND_KEYS).add("access_token",token)

        httpUtil.post(form, object: Callback{
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.message.toString())
                // An empty string cannot be parsed into a JSON object, so ApiResult's init falls
                // into its catch and cb sees err -999 with isSuccess false. The IOException itself
                // is only logged.
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                // OkHttp calls onResponse for any HTTP status, so error replies also reach
                // ApiResult, which sets err -999 when the body is not a JSON object with a numeric
                // err. string() reads the whole body into memory.
                val json = response.body()!!.string()
                Log.e("ApiRequest", json)
                cb(ApiResult(json))
            }

        })
    }

    fun pushUnlockRecord(token: String, deviceId: String, eventType: Int, unlockSpeed: Double?, appVersion: String, unlockMethod: String, cb: (ApiResult) -> (Unit)) {
        // unlockSpeed ?: 0 sends 0 when the speed is null, so null goes out as 0 while 1.5 goes
        // out as 1.5.
        val form = RequestBuilder(HttpUtil2.PUSH_UNLOCK_RECORD).
                add("access_token", token).
                add("device_id", deviceId).
                add("event_type", eventType).
                add("unlock_speed", unlockSpeed ?: 0).
                add("app_version", appVersion).
                add("unlock_method", unlockMethod)

        httpUtil.post(form, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()!!.string()
                Log.e("ApiRequest", json)
                cb(ApiResult(json))
            }
        })
    }

    fun pushHistoryUnlockRecord(token: String, unlockData: String,unlockMethod: String, cb: (ApiResult) -> (Unit)) {
        // unlockData goes out unchanged as a single field keyed unLockData, alongside the token
        // and method, with no device_id.
        val form = RequestBuilder(HttpUtil2.PUSH_HISTORY_UNLOCK_RECORD).
                add("access_token", token).
                add("unLockData", unlockData).
                add("unlock_method", unlockMethod)

        httpUtil.post(form, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()!!.string()
                Log.e("ApiRequest", json)
                cb(ApiResult(json))
            }
        })
    }

    fun updateDeviceBattery(token: String, deviceId: String, batteryLevel: Int, cb: (ApiResult) -> (Unit)) {
        // batteryLevel is sent as the given Int under device_battery; no range is checked here.
        val form = RequestBuilder(HttpUtil2.UPDATE_DEVICE_BATT).
                add("access_token",token).
                add("device_id", deviceId).
                add("device_battery", batteryLevel)
        httpUtil.post(form, object: Callback{
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()!!.string()
                Log.e("ApiRequest", json)
                cb(ApiResult(json))
            }

        })
    }

    //获取开发者token,
    fun getAppAccessToken(cb: (ApiResult) -> (Unit)) {
        // This is the only call here that needs no access_token; it authenticates with the
        // constructor's appId and appSecret, and its ApiResult can be read with toAppAccessToken.
        val form = RequestBuilder(HttpUtil2.APP_FETCH_TOKEN).
                add("appid", appId).
                add("appsecret", appSecret)

        httpUtil.post(form, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()!!.string()
                Log.e("ApiRequest", json)
                cb(ApiResult(json))
            }
        })
    }

    //获取用户手机的设备公钥信息
    fun getAppDevicesAndKeys(token: String, cb: (ApiResult) -> (Unit)) {
        // Same request as getDevicesAndKeys plus user_id taken from the constructor.
        val form = RequestBuilder(HttpUtil2.APP_FETCH_DEVICES_AND_KEYS).add("access_token",token).add("user_id",userId)

        httpUtil.post(form, object: Callback{
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.message.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()!!.string()
                Log.e("ApiRequest", json)
                cb(ApiResult(json))
            }

        })
    }

    //上报开锁记录
    fun pushAppUnlockRecord(token: String, deviceId: String, eventType: Int, unlockSpeed: Double?, appVersion: String, unlockMethod: String, cb: (ApiResult) -> (Unit)) {
        // Same fields as pushUnlockRecord plus user_id from the constructor; a null unlockSpeed is
        // likewise sent as 0.
        val form = RequestBuilder(HttpUtil2.APP_PUSH_UNLOCK_RECORD).
                add("access_token", token).
                add("user_id",userId).
                add("device_id", deviceId).
                add("event_type", eventType).
                add("unlock_speed", unlockSpeed ?: 0).
                add("app_version", appVersion).
                add("unlock_method", unlockMethod)

        httpUtil.post(form, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()!!.string()
                Log.e("ApiRequest", json)
                cb(ApiResult(json))
            }
        })
    }

    //上报历史开锁记录
    fun pushAppHistoryUnlockRecord(token: String, unlockData: String,unlockMethod: String, cb: (ApiResult) -> (Unit)) {
        // Sends user_id besides the fields of pushHistoryUnlockRecord, and here the method is
        // keyed unlockMethod rather than unlock_method.
        val form = RequestBuilder(HttpUtil2.APP_PUSH_HISTORY_UNLOCK_RECORD).
                add("access_token", token).
                add("user_id",userId).
                add("unLockData", unlockData).
                add("unlockMethod", unlockMethod)

        httpUtil.post(form, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()!!.string()
                Log.e("ApiRequest", json)
                cb(ApiResult(json))
            }
        })
    }
}
