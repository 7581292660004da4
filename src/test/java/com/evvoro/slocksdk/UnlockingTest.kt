package com.evvoro.slocksdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import com.evvoro.slocksdk.ble.ConfigUtil
import com.evvoro.slocksdk.network.NetWorkReceiver
import com.evvoro.slocksdk.standin.StandInLock
import example.guomen.putInRange
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

class UnlockingTest : PhoneTest() {
    private val frontDoorKey = "00112233445566778899AABBCCDDEEFF"
    private val backDoor = StandInLock("0F1E2D3C4B5A69788796A5B4C3D2E1F0", 500)
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    @Before
    fun register() = registerUser()

    private fun unlock(deviceId: String = "") {
        tool.startUnlocking(deviceId)
        letTimePass(120)
    }

    private fun letTimePass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun bluetoothOffReportsNotReadyAndDoesNotScan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        unlock()
        assertEquals(listOf("bleIsNotReady"), calls)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun noLockInRangeTimesOutWhenTheScanChecksRunOut() {
        // The timeout is 41 * 120 = 4920 ms of looper time. Nothing is reported at 4919 ms, and at
        // 4920 ms unlockTimeout arrives and the scan callback is removed.
        tool.startUnlocking()
        letTimePass(41 * 120 - 1)
        assertTrue(calls.isEmpty())
        letTimePass(1)
        assertEquals(listOf("unlockTimeout"), calls)
        assertTrue(scanner.scanCallbacks.isEmpty())

        // Started again while checks are still due: one full timeout counts from the new start.
        calls.clear()
        // The restart comes 20 * 120 = 2400 ms in. The timeout must then land 4920 ms after the
        // second start, not 2520 ms after it.
        tool.startUnlocking()
        letTimePass(20 * 120)
        tool.startUnlocking()
        letTimePass(41 * 120 - 1)
        assertTrue(calls.isEmpty())
        letTimePass(1)
        assertEquals(listOf("unlockTimeout"), calls)
    }

    @Test
    fun theScanQueuesOnlyUsableLocksOnceAndOnlyTheOneAskedFor() {
        // Six scan results: one name without the Slock prefix, two Slock names left out of the
        // offer, Slock000001 twice under the same hashed address, and Slock000002. Only
        // Slock000001 and Slock000002 are offered, each once and in that order.
        putInRange("Lock000001", null)
        putInRange("Slock000099", null)
        putInRange("Slock000007", null)
        putInRange("Slock000001", null)
        putInRange("Slock000001", null)
        putInRange("Slock000002", backDoor)
        unlock()
        assertEquals(1, calls.size)
        val found = JSONArray(calls[0].removePrefix("foundDevices "))
        assertEquals(listOf("Slock000001", "Slock000002"), (0 until found.length()).map { found.getJSONObject(it).getString("deviceId") })
        // Asking for Slock000002 unlocks that lock alone, even though Slock000001 is also in
        // range.
        unlock("Slock000002")
        assertEquals(1, backDoor.unlocks)
        waitFor { service.receivedAt("/push_record").isNotEmpty() }
    }

    @Test
    fun severalLocksAreOfferedAndTheChosenOneUnlocks() {
        val frontDoor = StandInLock(frontDoorKey, 500)
        putInRange("Slock000001", frontDoor)
        putInRange("Slock000002", backDoor)
        unlock()
        // When more than one lock is found, the tool reports both through foundDevices and
        // connects to neither until unlockTheDevice picks one.
        assertEquals("""foundDevices [{"deviceId":"Slock000001","deviceName":"Front door"}, {"deviceId":"Slock000002","deviceName":"Back door"}]""", calls[0])
        tool.unlockTheDevice("Slock000002")
        assertEquals(0, frontDoor.unlocks)
        assertEquals(1, backDoor.unlocks)
        assertEquals("unlockDoneSucceeded Slock000002 Back door 0.0", calls[1])
        waitFor { service.receivedAt("/push_record").isNotEmpty() }
    }

    @Test
    fun oneLockIsUnlockedAndRecorded() {
        val device = putInRange("Slock000002", backDoor)
        unlock()
        assertEquals(1, backDoor.unlocks)
        assertEquals(listOf("unlockDoneSucceeded Slock000002 Back door 0.0"), calls)
        // After a success the GATT link is closed. The record then sent carries the user id as
        // access_token, event type 1, the method string "蓝牙" and the app's versionName.
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.single()).isClosed)
        waitFor { service.receivedAt("/push_record").isNotEmpty() }
        val record = service.receivedAt("/push_record")[0]
        assertEquals(listOf("user-1", "Slock000002", "1", "蓝牙", "1.0"),
            listOf("access_token", "device_id", "event_type", "unlock_method", "app_version").map { record[it] })
        // pushRecord's third argument is sent as unlock_speed, so 1.5 arrives as "1.5" in the
        // second record.
        dataStore()!!.pushRecord("Slock000002", 1, 1.5)
        waitFor { service.receivedAt("/push_record").size == 2 }
        assertEquals("1.5", service.receivedAt("/push_record")[1]["unlock_speed"])
    }

    @Test
    fun keyChecksStopTheUnlockBeforeConnecting() {
        // The phone is set up as phone-1 with imsi-2. Each key from Slock000003 to Slock000006
        // fails one check, and the tool reports that failure without opening any GATT link. With
        // imsi-1, Slock000005 passes and one connection follows.
        tool.initMatchInfo("phone-1", "imsi-2")
        for ((deviceId, callback) in listOf("Slock000003" to "ekeyIsBeforeEffectTime", "Slock000004" to "ekeyIsUnavailable",
                "Slock000005" to "infoMatchErr", "Slock000006" to "ekeyIsAfterEffectTime")) {
            calls.clear()
            val device = putInRange(deviceId, null)
            unlock(deviceId)
            assertEquals(listOf("$callback $deviceId ${keyOf(deviceId)!!.deviceName}"), calls)
            assertTrue(shadowOf(device).bluetoothGatts.isEmpty())
        }
        tool.initMatchInfo("phone-1", "imsi-1")
        val bound = putInRange("Slock000005", null)
        unlock("Slock000005")
        assertEquals(1, shadowOf(bound).bluetoothGatts.size)
    }

    @Test
    fun aFailedGattStepReportsItsStatusAndCloses() {
        val device = putInRange("Slock000002", null)
        val token = BluetoothGattCharacteristic(UUID.fromString(ConfigUtil.READ_TOKEN_UUID), 0, 0)
        val failures = listOf<(BluetoothGattCallback, BluetoothGatt) -> Unit>(
            { callback, gatt -> callback.onConnectionStateChange(gatt, 133, 0) },
            { callback, gatt -> callback.onServicesDiscovered(gatt, 129) },
            { callback, gatt -> callback.onCharacteristicRead(gatt, token, 5) },
            { callback, gatt -> callback.onCharacteristicWrite(gatt, token, 3) })
        for ((i, fail) in failures.withIndex()) {
            unlock()
            val gatt = shadowOf(device).bluetoothGatts[i]
            fail(shadowOf(gatt).gattCallback, gatt)
            assertTrue(calls.last().endsWith("Slock000002 Back door ${listOf(133, 129, 5, 3)[i]}"))
            assertTrue(calls.last().startsWith("unlockDoneFailed"))
            assertTrue(shadowOf(gatt).isClosed)
        }
    }

    @Test
    fun type0601ReadsTheBatteryAfterTheUnlockAndAlertsBelow420() {
        // The alert threshold is 420: level 419 raises batteryLowAlert and 420 does not. Both
        // levels are read after the unlock and sent to the service.
        for (level in listOf(419, 420)) {
            calls.clear()
            val frontDoor = StandInLock(frontDoorKey, level)
            putInRange("Slock000001", frontDoor)
            unlock()
            assertEquals(1, frontDoor.unlocks)
            assertTrue(frontDoor.batteryAsked)
            assertEquals(level < 420, calls.contains("batteryLowAlert Slock000001"))
            waitFor { service.receivedAt("/update_device_battery").any { it["device_battery"] == "$level" } }
        }
    }

    @Test
    fun aBatteryStepThatFailsLeavesTheNextExchangeAnUnlock() {
        // A 0601 lock that takes neither command gives no battery level, and the link then drops.
        val frontDoor = putInRange("Slock000001", StandInLock("44444444444444444444444444444444", 500))
        // A disconnect with status 8 must report unlockDoneFailed with that status. After it,
        // unlocking the back door still succeeds, and the service must end up with two push
        // records.
        unlock("Slock000001")
        val gatt = shadowOf(frontDoor).bluetoothGatts.single()
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, 0)
        assertEquals("unlockDoneFailed Slock000001 Front door 8", calls.last())
        putInRange("Slock000002", backDoor)
        unlock("Slock000002")
        assertEquals(1, backDoor.unlocks)
        waitFor { service.receivedAt("/push_record").size == 2 }
    }

    @Test
    fun bleStateFollowsTheAdapterAndTheReceiverCanBeUnregistered() {
        assertTrue(tool.isBleOpen())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertFalse(tool.isBleOpen())
        // Counts the registered NetWorkReceiver instances. There is one after the tool is built,
        // and unRegisterReceive removes it.
        val receivers = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver is NetWorkReceiver } }
        assertEquals(1, receivers())
        tool.unRegisterReceive()
        assertEquals(0, receivers())
    }
}
