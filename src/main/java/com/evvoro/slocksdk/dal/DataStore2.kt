/*
 * Keeps the user's device keys in memory and in local storage, refreshes them from the server, and
 * uploads unlock records and battery levels. Failed unlock records are queued in storage and
 * resent as one batch. Every request passes the current token to ApiRequest, and isEvvoRo decides
 * which family of ApiRequest methods is called. Construction picks the token, either userId itself
 * or a stored app token, and fetches a new app token when none is stored. A successful fetch saves
 * the token and reloads server data.
 */
package com.evvoro.slocksdk.dal

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.until.GetDeviceInfoUtils
import com.evvoro.slocksdk.until.LogUtil
import java.lang.reflect.Type

/**
 * Every request below picks its endpoint and token source from isEvvoRo, which is fixed for the
 * object's lifetime.
 */
class DataStore2(private val context: Context, private val apiRoot: String, private val appId: String, private val appSecret: String, private val userId: String) {

    /**
     * apiRequest and localStorage are initialised before the init block runs, and that block reads
     * storage and may start a request.
     */
    private val apiRequest = ApiRequest(apiRoot, appId, appSecret, userId)
    private val localStorage = LocalStorage.init(context)



    /**
     * True only when appId is the empty string; then userId is used as the token and the non-App
     * ApiRequest methods are called.
     */
    private val isEvvoRo = appId == ""

    /**
     * Sent with every request; getAppToken replaces it only on success.
     */
    private var token = ""

    /**
     * Sent with each unlock and history upload; initData(cb) overwrites it, so records pushed
     * afterwards carry the new label.
     */
    var unlockMethod = "蓝牙"

    /**
     * Searched by findByDeviceId; stays empty until loadLocalData or a successful server load
     * fills it.
     */
    private var deviceKeys = listOf<DeviceKey>()

    init {

        if (isEvvoRo) {
            token = userId
        } else {

            token = localStorage.getItem(LocalStorage.APP_TOKEN)

            // Until the asynchronous fetch succeeds, token stays empty; its success handler calls
            // loadServerData, so keys load even without initData.
            if (token == "") {
                getAppToken()
            }
        }


    }


    /**
     * Restores cached keys first so lookups work before the server answers, then starts a refresh
     * that replaces them on success.
     */
    fun initData(){
        Log.i("DataStore", "initData")
        loadLocalData()
        loadServerData()
    }

    /**
     * Skips the local cache, so deviceKeys keeps its previous contents until the server answers.
     */
    fun initData(cb: () -> Unit){
        loadServerData(cb)
        unlockMethod = "人脸"
    }

    private fun loadLocalData() {
        val deviceKeysJson = localStorage.getItem(LocalStorage.DEVICE_KEYS)

        LogUtil.debug("loadLocalData",deviceKeysJson)

        // A parse error is only logged and leaves deviceKeys unchanged.
        try {
            val gson = Gson()
            val jsonType: Type = object : TypeToken<List<DeviceKey>>() {}.type
            deviceKeys = gson.fromJson(deviceKeysJson, jsonType)

            for (dk in deviceKeys){
                println(dk.isEKeyAfterEffectTime().toString()+":"+dk.isEKeyBeforeEffectTime().toString())
            }

        }catch (e: Exception){
            LogUtil.debug("loadLocalData","本地数据转化异常")
        }



    }

    /**
     * Same as loadServerData() but calls cb once the response is handled, whether it succeeded or
     * failed.
     */
    private fun loadServerData(cb: () -> Unit){

        if (isEvvoRo) {

            this.apiRequest.getDevicesAndKeys(token) { result ->
                if (result.isSuccess) {
                    println("getDevicesAndKeys succeeds")
                    val deviceKeys = result.toDeviceKeyList()
                    println(">>>>>>${deviceKeys.size}")
                    saveDeviceKeys(deviceKeys)

                } else {
                    println("getDevicesAndKeys failed")

                }
                cb()
            }
        } else {

            // With an app token, a failed load is treated as a stale token: a new one is
            // requested, and its success starts another load.
            this.apiRequest.getAppDevicesAndKeys(token) { result ->
                if (result.isSuccess) {
                    println("getDevicesAndKeys succeeds")
                    val deviceKeys = result.toDeviceKeyList()
                    println(">>>>>>${deviceKeys.size}")
                    saveDeviceKeys(deviceKeys)

                } else {
                    println("getDevicesAndKeys failed")
                    // 重新获取token
                    getAppToken()
                }
                cb()
            }

        }


    }

    /**
     * Used by initData() and getAppToken; no caller learns when it finishes.
     */
    private fun loadServerData() {

        if (isEvvoRo) {

            this.apiRequest.getDevicesAndKeys(token) { result ->
                if (result.isSuccess) {
                    println("getDevicesAndKeys succeeds")
                    val deviceKeys = result.toDeviceKeyList()
                    println(">>>>>>${deviceKeys.size}")
                    saveDeviceKeys(deviceKeys)

                } else {
                    println("getDevicesAndKeys failed")

                }
            }
        } else {

            this.apiRequest.getAppDevicesAndKeys(token) { result ->
                if (result.isSuccess) {
                    println("getDevicesAndKeys succeeds")
                    val deviceKeys = result.toDeviceKeyList()
                    println(">>>>>>${deviceKeys.size}")
                    saveDeviceKeys(deviceKeys)

                } else {
                    println("getDevicesAndKeys failed")
                    // 重新获取token
                    getAppToken()
                }
            }

        }


    }

    /**
     * On failure nothing happens and the old token stays in use.
     */
    private fun getAppToken(){
        this.apiRequest.getAppAccessToken{ result ->
            if (result.isSuccess) {
                val appAccessToken = result.toAppAccessToken()
                this.token = appAccessToken.token

                localStorage.saveItem(LocalStorage.APP_TOKEN, token)

                this.loadServerData()

            }
        }
    }

    /**
     * The in-memory list is replaced first, so it changes even if serialising or saving fails.
     */
    private fun saveDeviceKeys(deviceKeys: List<DeviceKey>) {

        this.deviceKeys = deviceKeys

        val gson = Gson()

        try {
            val deviceKeysJson = gson.toJson(deviceKeys)

            localStorage.saveItem(LocalStorage.DEVICE_KEYS, deviceKeysJson)

            LogUtil.debug("saveDeviceKeys",deviceKeysJson)
        } catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Clears storage only; the in-memory token and deviceKeys stay until this object is replaced.
     */
    fun clearUserKeys(){
        localStorage.removeItem(LocalStorage.APP_TOKEN)
        localStorage.removeItem(LocalStorage.DEVICE_KEYS)
    }

    fun findByDeviceId(deviceId: String): DeviceKey? {
        return this.deviceKeys.find { it.deviceId == deviceId }
    }


    /**
     * On failure the event is appended to the stored queue and the whole queue is resent at once.
     */
    fun pushRecord(deviceId: String, eventType: Int, unlockSpeed: Double?) {
        if (isEvvoRo) {
            this.apiRequest.pushUnlockRecord(token, deviceId, eventType, unlockSpeed, GetDeviceInfoUtils.getAppVersion(context), unlockMethod) { result ->
                if (result.isSuccess) {
                    println("pushRecord succeeds")
                } else {
                    println("pushRecord failed")

                    var oldUnlockRecord = localStorage.getItem(LocalStorage.UNLOCK_RECORD)

                    println("缓存得开锁记录: $oldUnlockRecord")

                    // Name:value pairs separated by commas, with the time in epoch milliseconds.
                    val unlockRecord = "event_type:${eventType},"+
                            "device_id:${deviceId},"+
                            "date:${System.currentTimeMillis()},"+
                            "phoneModel:${GetDeviceInfoUtils.getDeviceModel()},"+

                            "phonePlatform:android,"+

                            "phoneSystem:${GetDeviceInfoUtils.getDeviceAndroidVersion()},"+
                            "phoneBrand:${GetDeviceInfoUtils.getDeviceBrand()},"+
                            "appVersion:${GetDeviceInfoUtils.getAppVersion(context)}"
                    // Records are joined by ';', e.g. stored "A" plus new "B" gives "A;B".
                    val newUnlockRecord = if (oldUnlockRecord != "") "$oldUnlockRecord;$unlockRecord" else unlockRecord

                    localStorage.saveItem(LocalStorage.UNLOCK_RECORD, newUnlockRecord)

                    pushHistoryRecord()
                }
            }

        } else {
            this.apiRequest.pushAppUnlockRecord(token, deviceId, eventType, unlockSpeed, GetDeviceInfoUtils.getAppVersion(context), unlockMethod) { result ->
                if (result.isSuccess) {
                    println("pushRecord succeeds")
                } else {
                    println("pushRecord failed")

                    var oldUnlockRecord = localStorage.getItem(LocalStorage.UNLOCK_RECORD)

                    println("缓存得开锁记录: $oldUnlockRecord")

                    val unlockRecord = "event_type:${eventType},"+
                            "device_id:${deviceId},"+
                            "date:${System.currentTimeMillis()},"+
                            "phoneModel:${GetDeviceInfoUtils.getDeviceModel()},"+

                            "phonePlatform:android,"+

                            "phoneSystem:${GetDeviceInfoUtils.getDeviceAndroidVersion()},"+
                            "phoneBrand:${GetDeviceInfoUtils.getDeviceBrand()},"+
                            "appVersion:${GetDeviceInfoUtils.getAppVersion(context)}"
                    val newUnlockRecord = if (oldUnlockRecord != "") "$oldUnlockRecord;$unlockRecord" else unlockRecord

                    localStorage.saveItem(LocalStorage.UNLOCK_RECORD, newUnlockRecord)

                    pushHistoryRecord()
                }
            }

        }

    }

    /**
     * Only sent when isEvvoRo is true; otherwise the call does nothing.
     */
    fun pushBatteryLevel(deviceId: String, batteryLevel: Int) {
        if (isEvvoRo) {
            this.apiRequest.updateDeviceBattery(token, deviceId, batteryLevel) { result ->
                if (result.isSuccess) {
                    println("pushBatteryLevel succeeds")
                }
            }
        }
    }

    /**
     * Sends the whole stored queue as one string and does nothing when it is empty.
     */
    fun pushHistoryRecord() {
        val historyRecords = localStorage.getItem(LocalStorage.UNLOCK_RECORD)

        if (isEvvoRo) {
            if (historyRecords != ""){
                this.apiRequest.pushHistoryUnlockRecord(token,historyRecords, unlockMethod) { result ->
                    if (result.isSuccess) {
                        println("pushHistoryRecord succeeds")
                        // What was sent is removed only after the server accepts it; a failed upload
                        // leaves it for the next attempt, and records queued meanwhile stay.
                        removeSentRecords(historyRecords)
                    }
                }
            }

        } else {
            if (historyRecords != ""){
                this.apiRequest.pushAppHistoryUnlockRecord(token,historyRecords, unlockMethod) { result ->
                    if (result.isSuccess) {
                        println("pushHistoryRecord succeeds")
                        removeSentRecords(historyRecords)
                    }
                }
            }

        }
    }

    /**
     * Removes the uploaded text and its separator from the front: stored "A;B;C" after sending
     * "A;B" leaves "C". If storage no longer starts with what was sent, it stays as is, and an
     * empty remainder deletes the key.
     */
    private fun removeSentRecords(sent: String) {
        val rest = localStorage.getItem(LocalStorage.UNLOCK_RECORD).removePrefix(sent).removePrefix(";")
        if (rest == "") localStorage.removeItem(LocalStorage.UNLOCK_RECORD) else localStorage.saveItem(LocalStorage.UNLOCK_RECORD, rest)
    }
}
