/*
 * Turns connectivity broadcasts into a numeric network state and passes it to a NetworkChange
 * callback. onReceive reacts only to CONNECTIVITY_ACTION. It then calls getNetWorkState, which
 * reads the active network through the context stored by the two-argument constructor.
 */
package com.evvoro.slocksdk.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.evvoro.slocksdk.until.LogUtil

/*
*  网路广播监听
* */
class NetWorkReceiver() : BroadcastReceiver() {
    private var context: Context? = null
    private var change: NetworkChange? = null
    /**
     * With the no-arg constructor, context stays null and getNetWorkState throws
     * NullPointerException.
     */
    constructor(context: Context, change: NetworkChange) : this(){
        this.context  = context
        this.change  = change
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent?.action == ConnectivityManager.CONNECTIVITY_ACTION){
            LogUtil.debug("NetWorkReceiver","网络状态改变")
                // The safe call skips argument evaluation, so getNetWorkState runs only when
                // change was set.
                change?.change(getNetWorkState())
        }
    }

    // 2: WIFI, 1: 移动网络, -1: 无网络
    fun getNetWorkState(): Int {
        val cm: ConnectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo

        if (info != null) {
            if (info.isConnected) {
                if (info.type == ConnectivityManager.TYPE_WIFI) {
                    return 2
                } else if (info.type == ConnectivityManager.TYPE_MOBILE) {
                    return 1
                }
            }
        }
        // This value is also returned for a connected network of any type other than WIFI or
        // mobile.
        return -1
    }
}
