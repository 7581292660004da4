/*
 * Parses a server reply once, at construction, into an err code, an optional msg and the JSON
 * object, with isSuccess true only for err 0. Bodies that fail to parse, or that lack a numeric
 * err, become err -999. The to* methods then map the payload with Gson.
 */
package com.evvoro.slocksdk.dal

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.evvoro.slocksdk.model.AppAccessToken
import com.evvoro.slocksdk.model.DeviceKey

import java.lang.reflect.Type

class ApiResult(private val jsonStr: String) {
    var err = 0
    var msg:String? = null

    var jsonNode:JsonObject? = null

    init {
        Log.i("ApiResult", "jsonStr=${jsonStr}")
        val parser = JsonParser()
        try {
            jsonNode = parser.parse(jsonStr).asJsonObject
            // A missing err makes get return null, so asInt throws and the catch applies.
            err = jsonNode!!.get("err").asInt
            // A missing or null "msg" leaves msg null rather than throwing.
            msg = jsonNode!!.get("msg")?.takeUnless { it.isJsonNull }?.asString
        }catch ( e:Exception){
            err = -999
            msg = "网络请求数据异常"
        }
    }

    val isSuccess: Boolean
        get() = err == 0

    fun toAppAccessToken(): AppAccessToken {
        val gson = Gson()
        val tp: Type = object : TypeToken<AppAccessToken?>() {}.type
        // Gson maps the whole raw jsonStr rather than jsonNode, so AppAccessToken's fields match
        // top-level keys.
        return gson.fromJson(jsonStr, tp)
    }

    // Parses the "devices" array of the response
    fun toDeviceKeyList(): List<DeviceKey> {
        val gson = Gson()
        val tp: Type = object : TypeToken<List<DeviceKey?>?>() {}.getType()
        // jsonNode!! requires that init parsed an object; when devices is absent, Gson returns
        // null.
        return gson.fromJson<List<DeviceKey>>(jsonNode!!.get("devices"), tp)
    }
}
