package example.guomen

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.ContextWrapper
import com.evvoro.slocksdk.standin.StandInLock
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import example.guomen.open.ExampleReactPackage
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * React Native's part, which can't run here (it needs a phone and a JavaScript engine): it takes the
 * packages from the app's ReactNativeHost, creates ExampleReactPackage's modules and view managers with a
 * context whose device events and promise answers are printed and kept, as JavaScript would receive them.
 */
class ReactNativeSide(private val app: Application) {
    /**
     * Events and answers can arrive from network threads while the test reads them, hence
     * copy-on-write lists.
     */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val answers = CopyOnWriteArrayList<String>()
    private val emitter = RCTDeviceEventEmitter { name, data ->
        println("JS event $name: $data")
        events.add(name to data)
    }
    val context: ReactApplicationContext = object : ReactApplicationContext(app) {
        // Every JavaScript module request gets the emitter; asking for any interface but
        // RCTDeviceEventEmitter fails the cast.
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)
    }

    /** Taken once, as React Native's instance manager takes them. */
    @Suppress("UNCHECKED_CAST")
    val packages: List<ReactPackage> by lazy {
        // getPackages is protected on ReactNativeHost, so it is reached by reflection.
        ReactNativeHost::class.java.getDeclaredMethod("getPackages").run {
            isAccessible = true
            invoke((app as ReactApplication).reactNativeHost) as List<ReactPackage>
        }
    }

    /**
     * single() throws unless the host lists exactly one ExampleReactPackage, so modules and view
     * managers come from the same instance.
     */
    private val examplePackage get() = packages.filterIsInstance<ExampleReactPackage>().single()

    /**
     * Keyed by getName; if two modules share a name, the last one wins.
     */
    val modules: Map<String, NativeModule> by lazy { examplePackage.createNativeModules(context).associateBy { it.name } }

    val viewManagers: List<ViewManager<*, *>> by lazy { examplePackage.createViewManagers(context) }

    /** A context such as React Native's UI manager hands to view managers; the bridge behind it can't run here. */
    val themedContext: ThemedReactContext by lazy {
        // allocateInstance skips ThemedReactContext's constructor, which would need a running
        // bridge.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        (unsafe.allocateInstance(ThemedReactContext::class.java) as ThemedReactContext).also {
            // Without a base context every Context call on this object would fail, so the app is
            // attached by hand.
            ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java).apply { isAccessible = true }.invoke(it, app)
        }
    }

    /**
     * Throws if no module, or more than one, has type T.
     */
    inline fun <reified T : NativeModule> module(): T = modules.values.filterIsInstance<T>().single()

    /**
     * Each answer is kept as "<call> resolved|rejected <args>", e.g. "isLogout resolved true".
     */
    fun promise(call: String): Promise = PromiseImpl(answer(call, "resolved"), answer(call, "rejected"))

    private fun answer(call: String, how: String) = Callback { args ->
        val answer = "$call $how ${args.joinToString()}"
        println("JS promise $answer")
        answers.add(answer)
    }
}

/** Puts a stand-in lock in range under its advertised name; without a lock, connecting to it gets no answer. */
fun putInRange(name: String, lock: StandInLock?): BluetoothDevice {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    // The same name always maps to the same device; names with equal hash codes share one.
    val hash = name.hashCode()
    // The hash fills the last four bytes, big-endian: a hash of 0x12345678 gives
    // AA:BB:12:34:56:78.
    val device = adapter.getRemoteDevice("AA:BB:%02X:%02X:%02X:%02X".format(hash ushr 24, hash ushr 16 and 255, hash ushr 8 and 255, hash and 255))
    shadowOf(device).setName(name)
    shadowOf(device).setGattConnectionInterceptor { gatt ->
        if (lock != null) {
            shadowOf(gatt).addDiscoverableService(lock.service)
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        }
    }
    // Each call adds a scan result, so a name put in range twice is reported twice.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0L))
    return device
}
