package example.guomen

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.evvoro.slocksdk.PhoneTest
import com.evvoro.slocksdk.standin.StandInLock
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.views.view.ReactViewGroup
import example.guomen.open.ExampleReactPackage
import example.guomen.open.OpenModul
import example.guomen.push.AliPushModul
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class ModulesTest : PhoneTest() {
    /**
     * Lazy, so the React Native side and its modules are built only when a test first touches
     * them.
     */
    private val js by lazy { ReactNativeSide(app) }
    private val unlock by lazy { js.module<OpenModul>() }
    private val push by lazy { js.module<AliPushModul>() }
    private val pushService = PushServiceFactory.getCloudPushService()

    /**
     * Takes the payload of the most recent event with this name, so an earlier event of the same
     * name is ignored; if none was sent, last throws NoSuchElementException.
     */
    private fun event(name: String): ReadableMap = js.events.last { it.first == name }.second as ReadableMap

    private fun startUnlocking(deviceId: String) {
        unlock.startUnlocking(deviceId)
        // Runs main-looper work due within 120 ms, so events posted after startUnlocking have been
        // sent before the test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
    }

    @Test
    fun appStartGivesThePackagesTheirModulesAndViews() {
        // A list, so the order counts: MainReactPackage must come before ExampleReactPackage.
        assertEquals(listOf(MainReactPackage::class.java, ExampleReactPackage::class.java), js.packages.map { it.javaClass })
        // Compared as a set, so exactly these four module names must be registered, with none
        // extra.
        assertEquals(setOf("AppUnlockModule", "ReactWebViewModule", "AliPushModul", "AdModul"), js.modules.keys)
        // Keyed by manager name; a later manager with the same name would replace an earlier one's
        // view here.
        val views = js.viewManagers.associate { it.name to it.createView(js.themedContext, JSResponderHandler()) }
        assertTrue(views["ReactWebView"] is WebView)
        assertTrue(views["ReactViewGroup"] is ReactViewGroup)
    }

    @Test
    fun unlockModuleRegistersAndTurnsEachCallbackIntoItsEvent() {
        unlock.registerAppWithUrl(service.url(), "user-1", js.promise("registerAppWithUrl"))
        // Registration is not finished when the call returns, so locks are only placed once the
        // devices entry has been stored.
        waitFor { stored.contains("evvoro-devices") }
        putInRange("Slock000001", StandInLock("00112233445566778899AABBCCDDEEFF", 500))
        // StandInLock counts an unlock only when the command decrypts under this key to the token
        // it last handed out, so unlocks == 1 shows the module used this lock's key.
        val backDoor = StandInLock("0F1E2D3C4B5A69788796A5B4C3D2E1F0", 500)
        putInRange("Slock000002", backDoor)
        startUnlocking("")
        assertTrue(event("foundDevices").getString("devices")!!.contains(""""deviceId":"Slock000002""""))
        unlock.unlockTheDevice("Slock000002")
        assertEquals(1, backDoor.unlocks)
        assertEquals(listOf("0", "开锁成功", "Slock000002"), event("unlockDoneSucceeded").run { listOf(getString("err"), getString("msg"), getString("deviceId")) })

        // Slock000003's GATT connection list is kept, so the test can later show that no
        // connection to it was made.
        val gatt = shadowOf(putInRange("Slock000003", null)).bluetoothGatts
        unlock.initMatchInfo("phone-1", "imsi-2")
        putInRange("Slock000005", null)
        startUnlocking("Slock000005")
        assertEquals("4", event("infoMatchErr").getString("err"))
        startUnlocking("Slock000003")
        assertEquals("钥匙未生效", event("ekeyIsBeforeEffectTime").getString("msg"))
        // Still empty, so the key-time check stopped before any GATT connection to Slock000003.
        assertTrue(gatt.isEmpty())

        // With the adapter off, starting a scan answers bleIsNotReady with err "1" instead of
        // scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        startUnlocking("")
        assertEquals("1", event("bleIsNotReady").getString("err"))

        unlock.clearUserKeys()
        assertFalse(stored.contains("evvoro-devices"))
    }

    @Test
    fun aFailedUnlockSendsItsReason() {
        unlock.registerAppWithUrl(service.url(), "nobody", js.promise("registerAppWithUrl"))
        unlock.registerApp("user-1", js.promise("registerApp"))
        waitFor { stored.contains("evvoro-devices") }
        val device = putInRange("Slock000002", null)
        startUnlocking("")
        val gatt = shadowOf(device).bluetoothGatts.single()
        // Reports GATT status 133 with new state 0 (disconnected); the failure event carries that
        // status as its msg.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, 0)
        assertEquals("133", event("unlockDoneFailed").getString("msg"))
    }

    @Test
    fun isBleGpsResolvesTheAdapterAndLocationSetting() {
        unlock.initMatchInfo("", "")
        // Location mode off while the adapter stays on gives isGPS=false and isBle=true.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        unlock.isBleGps(js.promise("isBleGps"))
        assertEquals(listOf("isBleGps resolved {isGPS=false, isBle=true}"), js.answers)
    }

    @Test
    fun pushModuleAnswersWithThePushServiceAndKeepsTheLogoutFlag() {
        push.bindAccount("user-1", js.promise("bindAccount"))
        push.unBindAccount(js.promise("unBindAccount"))
        push.addAlias("front-desk", js.promise("addAlias"))
        push.removeAlias("front-desk", js.promise("removeAlias"))
        push.bindPhoneNumber("13800000000", js.promise("bindPhoneNumber"))
        push.unbindPhoneNumber(js.promise("unbindPhoneNumber"))
        push.setDoNotDisturb(22, 0, 7, 30, js.promise("setDoNotDisturb"))
        // removeAlias resolves "" because the stub answers with the aliases still bound, none
        // after removing the only one; the unbind calls answer with the value they dropped.
        assertEquals(listOf("bindAccount resolved user-1", "unBindAccount resolved user-1", "addAlias resolved front-desk",
            "removeAlias resolved ", "bindPhoneNumber resolved 13800000000", "unbindPhoneNumber resolved 13800000000",
            "setDoNotDisturb resolved 22:00-07:30"), js.answers)
        js.answers.clear()
        push.bindAccount("", js.promise("bindAccount"))
        push.unBindAccount(js.promise("unBindAccount"))
        push.addAlias("", js.promise("addAlias"))
        push.setDoNotDisturb(24, 0, 7, 30, js.promise("setDoNotDisturb"))
        // Turns "bindAccount rejected … code=ACCOUNT_EMPTY, …" into "bindAccount ACCOUNT_EMPTY".
        // unBindAccount fails because the first round already unbound the account, and hour 24 is
        // outside 0–23.
        assertEquals(listOf("bindAccount ACCOUNT_EMPTY", "unBindAccount NO_ACCOUNT", "addAlias ALIAS_EMPTY", "setDoNotDisturb TIME_INVALID"),
            js.answers.map { it.substringBefore(" rejected") + " " + it.substringAfter("code=").substringBefore(",") })
        push.closeDoNotDisturbMode()
        assertNull(pushService.doNotDisturb)
        push.setNotificationLargeIcon(android.R.drawable.star_on)
        push.setNotificationSmallIcon(android.R.drawable.star_on)
        assertEquals(android.R.drawable.star_on, pushService.notificationSmallIcon)
        // Compared by width, since each decode gives a new Bitmap object.
        assertEquals(BitmapFactory.decodeResource(app.resources, android.R.drawable.star_on).width, pushService.notificationLargeIcon.width)

        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val sound = "android.resource://example.guomen/0"
        // Runs twice, once while channel "1" exists and once after it was deleted, so the sound
        // must be set either way.
        for (created in listOf(true, false)) {
            if (!created) notifications.deleteNotificationChannel("1")
            push.setNotificationSoundFilePath("ding")
            assertEquals(sound, notifications.getNotificationChannel("1").sound.toString())
        }
        // For one call, SDK_INT is below 26, the level that added notification channels; it is
        // then set to 35 again so later code sees the usual level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        push.setNotificationSoundFilePath("ding")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertEquals(sound, pushService.notificationSoundFilePath)

        app.getSharedPreferences("example.guomen", 0).edit().putString("logout", "1").commit()
        push.isLogout(js.promise("isLogout"))
        push.isLogoutClear(js.promise("isLogoutClear"))
        push.isLogout(js.promise("isLogout"))
        // takeLast(3) skips earlier answers. After isLogoutClear, the flag reads back as "", not
        // "1".
        assertEquals(listOf("isLogout resolved 1", "isLogoutClear resolved null", "isLogout resolved "), js.answers.takeLast(3))
    }

    @Test
    fun pushChannelAndEventsWorkFromJava() {
        push.turnOffPushChannel()
        push.checkPushChannelStatus(js.promise("checkPushChannelStatus"))
        push.turnOnPushChannel()
        push.checkPushChannelStatus(js.promise("checkPushChannelStatus"))
        assertEquals(listOf("checkPushChannelStatus resolved off", "checkPushChannelStatus resolved on"), js.answers)
        // Sent through the static method, with no module call, and still arrives as a pushMessage
        // event.
        AliPushModul.sendTransMisson("pushMessage", JavaOnlyMap.of("title", "hello"))
        assertEquals("hello", event("pushMessage").getString("title"))
    }

    @Test
    fun tagsComeAsAJavaScriptArray() {
        push.bindTag(1, JavaOnlyArray.of("vip", "north"), null, js.promise("bindTag"))
        push.unbindTag(1, JavaOnlyArray.of("vip"), null, js.promise("unbindTag"))
        push.bindTag(1, JavaOnlyArray.of(), null, js.promise("bindTag"))
        // The stub keeps tags in a TreeSet, so they come back sorted: "north,vip", then "north"
        // once "vip" is unbound. The empty array is rejected with TAGS_EMPTY.
        assertEquals(listOf("bindTag resolved north,vip", "unbindTag resolved north"), js.answers.take(2))
        assertTrue(js.answers[2].startsWith("bindTag rejected") && "code=TAGS_EMPTY" in js.answers[2])
    }
}
