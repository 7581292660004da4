/*
 * Declares one callback, onResponse, which takes no arguments and returns nothing.
 */
package com.evvoro.slocksdk.ble

interface RequestCallback {
    fun onResponse()
}
