package com.evvoro.slocksdk

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.SharedPreferences
import com.evvoro.slocksdk.ble.UnlockTool2
import com.evvoro.slocksdk.ble.UnlockToolCallback
import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.standin.LockService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

/** A phone with the SDK as an app holds it, against a stand-in lock service started for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val calls = CopyOnWriteArrayList<String>()
    lateinit var service: LockService
    lateinit var tool: UnlockTool2

    @Before
    fun startPhone() {
        // LocalStorage keeps its store in a static field, which outlives one test's application.
        Class.forName("com.evvoro.slocksdk.dal.LocalStorage").getDeclaredField("localStorage").run {
            isAccessible = true
            set(null, null)
        }
        service = startService()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The proxy turns each callback into one string: the method name followed by its
        // arguments, joined by spaces, e.g. "unlockDoneSucceeded Slock000002 Back door 0.0". A
        // call with no arguments gives just its name.
        tool = UnlockTool2(app, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UnlockToolCallback::class.java)) { _, method, args ->
            calls.add((listOf(method.name) + args.orEmpty()).joinToString(" "))
        } as UnlockToolCallback)
    }

    @After
    fun stopService() = service.stop()

    fun startService() = LockService(0, Paths.get("stubs/lock-service.json"))

    val stored: SharedPreferences get() = app.getSharedPreferences("witsystem.com", 0)

    /**
     * Reads the tool's private mDataStore2 field. The field may be null, in which case keyOf
     * returns null instead of throwing.
     */
    fun dataStore() = UnlockTool2::class.java.getDeclaredField("mDataStore2").apply { isAccessible = true }.get(tool) as DataStore2?

    fun keyOf(deviceId: String): DeviceKey? = dataStore()?.findByDeviceId(deviceId)

    fun registerUser() {
        tool.registerApp(service.url(), "", "", "user-1")
        waitFor { keyOf("Slock000001") != null }
    }

    /**
     * Polls every 20 ms on the test thread and throws AssertionError once 10 s have passed.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("still not so after 10 s")
            Thread.sleep(20)
        }
    }
}
