/*
 * Sends form-encoded POST requests to apiRoot plus a path taken from a RequestBuilder, and holds
 * the request path constants.
 */
package com.evvoro.slocksdk.dal

import android.util.Log
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpUtil2(private val apiRoot: String) {

    private val tag: String = javaClass.name

    /**
     * One client shared by every post call on this instance.
     */
    private val client = OkHttpClient()

    // http post
    fun post(requestBuilder: RequestBuilder, cb: Callback) {
        // Reading formBody appends the common device fields, so the log line after it includes
        // them.
        val request = Request.Builder().url(this.apiRoot + requestBuilder.getPath()).post(requestBuilder.formBody).build()
        Log.i(tag, requestBuilder.toString())
        // Runs asynchronously: post returns at once and cb is called when the call completes or
        // fails.
        client.newCall(request).enqueue(cb)
    }

    companion object {
        // request paths
        const val FETCH_DEVICES_AND_KEYS = "/api/user/devices_and_keys"
        const val PUSH_UNLOCK_RECORD = "/push_record"
        const val UPDATE_DEVICE_BATT = "/update_device_battery"
        const val PUSH_HISTORY_UNLOCK_RECORD = "/history/push/record"

        const val APP_FETCH_TOKEN = "/api/v2/app/get_token"
        const val APP_FETCH_DEVICES_AND_KEYS = "/api/v2/user/devices_and_keys"
        const val APP_PUSH_HISTORY_UNLOCK_RECORD = "/api/v2/history/push/record"

        const val APP_PUSH_UNLOCK_RECORD = "/api/v2/record/add"

    }
}
