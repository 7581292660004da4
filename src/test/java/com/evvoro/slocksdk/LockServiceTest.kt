package com.evvoro.slocksdk

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.evvoro.slocksdk.ble.RequestCallback
import com.evvoro.slocksdk.standin.StandInLock
import example.guomen.putInRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class LockServiceTest : PhoneTest() {
    private val backDoor = StandInLock("0F1E2D3C4B5A69788796A5B4C3D2E1F0", 500)

    /**
     * Scans with no device asked for. 120 ms of looper time is enough for the whole exchange, and
     * exactly one unlock must reach the lock.
     */
    private fun unlockBackDoor() {
        putInRange("Slock000002", backDoor)
        tool.startUnlocking()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
        assertEquals(1, backDoor.unlocks)
    }

    @Test
    fun userKeysComeFromTheServerAndStayForARegistrationWhileItIsDown() {
        registerUser()
        assertEquals("Front door", keyOf("Slock000001")!!.deviceName)
        assertTrue(stored.getString("evvoro-devices", "")!!.contains("Slock000002"))
        // With the service stopped, a second registration must still find keys, so the keys come
        // from what the first registration stored.
        service.stop()
        tool.registerApp(service.url(), "", "", "user-1")
        assertEquals("0501", keyOf("Slock000002")!!.typeCode)
    }

    // A first key load without a token, then one with each of the two tokens fetched at once.
    private fun registerApp() {
        tool.registerApp(service.url(), "app-1", "app-1-secret", "user-1")
        waitFor { service.receivedAt("/api/v2/user/devices_and_keys").size == 3 }
    }

    @Test
    fun appModeFetchesATokenAndRenewsOneTheServerNoLongerKnows() {
        registerApp()
        waitFor { keyOf("Slock000001") != null }
        val token = stored.getString("evvoro-APP_TOKEN", "")!!
        assertTrue(service.receivedAt("/api/v2/user/devices_and_keys").any { it["access_token"] == token && it["user_id"] == "user-1" })

        // A fresh service instance stands for a server that no longer knows the stored token. The
        // test waits first until the stored token changes, then until a key load carries the new
        // one.
        service.stop()
        service = startService()
        tool.registerApp(service.url(), "app-1", "app-1-secret", "user-1")
        waitFor { stored.getString("evvoro-APP_TOKEN", "") != token }
        val renewed = stored.getString("evvoro-APP_TOKEN", "")
        waitFor { service.receivedAt("/api/v2/user/devices_and_keys").any { it["access_token"] == renewed } }
    }

    @Test
    fun theCallbackRunsOnceTheLoadEndsAndLaterRecordsSayFace() {
        // The first registration runs against a failing service and its callback must still fire.
        // The second runs after the service recovers and must find the front door key already
        // loaded when its callback fires.
        service.failing = true
        awaitRegistration()
        service.failing = false
        assertNotNull(awaitRegistration())
        unlockBackDoor()
        waitFor { service.receivedAt("/push_record").isNotEmpty() }
        assertEquals("人脸", service.receivedAt("/push_record")[0]["unlock_method"])
    }

    /**
     * Registers in user mode and blocks up to 10 s for onResponse. It returns the key found at
     * that moment, or null if there is none.
     */
    private fun awaitRegistration(): Any? {
        val loaded = CountDownLatch(1)
        var keyWhenCalled: Any? = null
        tool.registerApp(service.url(), "", "", "user-1", object : RequestCallback {
            override fun onResponse() {
                keyWhenCalled = keyOf("Slock000001")
                loaded.countDown()
            }
        })
        assertTrue(loaded.await(10, TimeUnit.SECONDS))
        return keyWhenCalled
    }

    @Test
    fun clearDataDropsTheStoredKeysAndAppToken() {
        registerApp()
        // A plain sleep gives the token request time to finish before the stored token is checked.
        Thread.sleep(300)
        assertNotEquals("", stored.getString("evvoro-APP_TOKEN", ""))
        tool.clearData()
        assertNull(stored.getString("evvoro-APP_TOKEN", null))
        // With the service down, the registration after clearData finds no key, so clearData
        // removed the stored keys as well as the token.
        service.stop()
        tool.registerApp(service.url(), "app-1", "app-1-secret", "user-1")
        assertNull(keyOf("Slock000001"))
    }

    @Test
    fun aFailedRecordIsQueuedAndSentAsHistoryWhenTheNetworkComesBack() {
        registerUser()
        // While the service fails, the unlock record is sent once to the history endpoint and kept
        // under "unlock-record" as text starting with event_type and device_id.
        service.failing = true
        unlockBackDoor()
        waitFor { service.receivedAt("/history/push/record").isNotEmpty() }
        assertTrue(stored.getString("unlock-record", "")!!.startsWith("event_type:1,device_id:Slock000002,"))
        service.failing = false

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Losing the network must not trigger a resend, so the history count stays at one.
        connectivity.setActiveNetworkInfo(null)
        networkChanged()
        Thread.sleep(300)
        assertEquals(1, service.receivedAt("/history/push/record").size)

        // When Wi-Fi connects, the queued record goes out as a second history request carrying the
        // user id as access_token. The stored record is then emptied.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        networkChanged()
        waitFor { stored.getString("unlock-record", "") == "" }
        val sent = service.receivedAt("/history/push/record")[1]
        assertTrue(sent["unLockData"]!!.contains("device_id:Slock000002"))
        assertEquals("user-1", sent["access_token"])
    }

    /**
     * Sends the connectivity broadcast and runs the main looper so the registered receiver handles
     * it before the next check.
     */
    private fun networkChanged() {
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
