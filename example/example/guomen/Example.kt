package example.guomen

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.evvoro.slocksdk.standin.LockService
import com.evvoro.slocksdk.standin.StandInLock
import com.facebook.react.bridge.JavaOnlyArray
import example.guomen.open.OpenModul
import example.guomen.push.AliPushModul
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths
import java.time.Duration

/**
 * The app started here: Robolectric is the phone, ReactNativeSide does React Native's part, and the
 * calls below are those JavaScript makes. It prints what JavaScript receives, then what the lock service got.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before any module runs, since Android's Bluetooth LE scan needs location
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val service = LockService(0, Paths.get("stubs/lock-service.json"))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        putInRange("Slock000001", StandInLock("00112233445566778899AABBCCDDEEFF", 400))
        putInRange("Slock000002", StandInLock("0F1E2D3C4B5A69788796A5B4C3D2E1F0", 500))
        val js = ReactNativeSide(app)
        val unlock = js.module<OpenModul>()
        val push = js.module<AliPushModul>()

        unlock.registerAppWithUrl(service.url(), "user-1", js.promise("registerAppWithUrl"))
        // A full second of network time lets the key load finish before any unlock asks for keys.
        letTimePass(1000)
        unlock.isBleGps(js.promise("isBleGps"))
        // An empty id asks for any lock in range; with two in range, JavaScript gets the list and
        // picks one below.
        unlock.startUnlocking("")
        letTimePass(200)
        unlock.unlockTheDevice("Slock000001")
        putInRange("Slock000006", StandInLock("44444444444444444444444444444444", 500))
        // Asked for by id, so only this lock is tried even though others are in range.
        unlock.startUnlocking("Slock000006")
        letTimePass(200)

        push.bindAccount("user-1", js.promise("bindAccount"))
        push.addAlias("front-desk", js.promise("addAlias"))
        push.bindTag(1, JavaOnlyArray.of("residents"), null, js.promise("bindTag"))
        push.isLogout(js.promise("isLogout"))
        letTimePass(500)

        println("The lock service received:")
        service.received.forEach { println("  $it") }
        service.stop()
    }

    // As on a phone: the network answers in real time, the main looper's posts run as time passes.
    private fun letTimePass(millis: Long) {
        // Network threads need real time, so the real sleep comes first.
        Thread.sleep(millis)
        // The main looper is then advanced by the same span, so delayed posts such as the scan
        // checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
