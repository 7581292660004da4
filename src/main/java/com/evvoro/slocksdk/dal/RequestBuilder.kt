/*
 * Collects the form fields for one request, adds the phone brand, model, platform and system
 * fields when the body is taken, and renders the fields for logging.
 */
package com.evvoro.slocksdk.dal

import android.annotation.SuppressLint
import com.evvoro.slocksdk.until.GetDeviceInfoUtils
import okhttp3.FormBody

@SuppressLint("MissingPermission")
class RequestBuilder(private val apiPath: String) {

    private val formBodyBuilder: FormBody.Builder = FormBody.Builder()

    fun getPath():String{ return apiPath}

    /**
     * Stores value.toString(), e.g. 3 becomes "3", and returns this so calls can chain.
     */
    fun add(name: String, value: Any): RequestBuilder {
        formBodyBuilder.add(name, value.toString())
        return this
    }

    /**
     * Each read appends the common fields again, so reading it twice sends them twice; read it
     * once per request.
     */
    val formBody: FormBody
        get() {
            addCommonParams()
            return formBodyBuilder.build()
        }

    private fun addCommonParams() {
        formBodyBuilder.add("phone_brand", GetDeviceInfoUtils.getDeviceBrand())
        formBodyBuilder.add("phone_model", GetDeviceInfoUtils.getDeviceModel())
        formBodyBuilder.add("phone_platform", "android")
        formBodyBuilder.add("phone_system", GetDeviceInfoUtils.getDeviceAndroidVersion())
    }

    /**
     * Builds a snapshot without adding the common fields, so they appear only if formBody was read
     * first; e.g. path /p with a=1 and b=2 gives "/p a=1,b=2".
     */
    override fun toString(): String {
        val builder: StringBuilder = StringBuilder()
        val body = formBodyBuilder.build()
        for (i in 0 until body.size()) {
            val encodedName = body.encodedName(i)
            val encodedValue = body.encodedValue(i)
            builder.append("$encodedName=$encodedValue,")
        }
        // drop the trailing comma
        if (builder.isNotEmpty()) {
            builder.delete(builder.length - 1, builder.length)
        }
        return "$apiPath $builder"
    }
}
