/*
 * Runs one unlock exchange over GATT: once connected it discovers services, reads a token from the
 * unlock service, encrypts it with the device's key and writes it back as a command. After that
 * write succeeds in NORMAL state it reports and records the unlock. For typeCode "0601" it then
 * switches to READ_BATTERY, reads a fresh token, writes it in a different wrapping, reads the
 * battery characteristic, stores the level and may raise a low-battery alert. Every callback finds
 * the DeviceKey by the device name and throws if it is absent. Any non-success status closes the
 * connection and reports unlockDoneFailed with the status as text.
 */
package com.evvoro.slocksdk.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.until.AesEncryption
import com.evvoro.slocksdk.until.ConversionCharacter
import com.evvoro.slocksdk.until.LogUtil

import java.util.UUID

class BleGattCallback(private val dataStore: DataStore2,
                      private val unlockToolCallback: UnlockToolCallback
                      ) : BluetoothGattCallback() {

    /**
     * Decides what the token read from fff4 is turned into and what a successful write leads to.
     * Each new connection starts it at NORMAL, so a battery step that failed doesn't carry over.
     */
    private var runningState: RunningState = RunningState.NORMAL

    /**
     * NORMAL drives the unlock write, while READ_BATTERY drives a second token round that ends in
     * a battery read.
     */
    enum class RunningState {
        NORMAL, READ_BATTERY
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        // A null gatt throws inside the Bluetooth callback instead of reaching unlockDoneFailed,
        // because the device name used for the lookup comes from it.
        if (gatt == null) {
            throw Exception("设备连接状态更新异常，gatt=null")
        }

        // The device name is passed as the id to findByDeviceId, so an unknown device throws
        // before any failure can be reported.
        val deviceKey = dataStore.findByDeviceId(gatt.device.name) ?: run {
            throw Exception("正在连接的设备无法在用户设备列表中找到")
        }

        // Both conditions must hold, so a disconnect or a failed connect also ends in the else
        // branch, which closes the connection and reports failure with the status.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "设备连接成功 " + gatt.device.name + ", start discoverServices")
            runningState = RunningState.NORMAL
            gatt.discoverServices()
        }else {
            LogUtil.debug(msg = "onConnectionStateChange error, device=${deviceKey.deviceName}, status=$status, newState=$newState")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(deviceKey.deviceId, deviceKey.deviceName, status.toString())
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (gatt == null) {
            throw Exception("发现服务状态异常，gatt=null")
        }
        val deviceKey = dataStore.findByDeviceId(gatt.device.name) ?: run {
            throw Exception("正在连接的设备无法在用户设备列表中找到")
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "onServiceDiscovered error, device=${deviceKey.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(deviceKey.deviceId, deviceKey.deviceName, status.toString())
            return
        }

        LogUtil.debug(msg = "发现设备服务")
        // A missing unlock service throws instead of closing the connection and reporting through
        // unlockToolCallback.
        val service: BluetoothGattService = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID)) ?: run {
            throw Exception("onServicesDiscovered 获取开锁服务失败，service=null")
        }
        // The chain continues in onCharacteristicRead once the token arrives.
        gatt.readCharacteristic(service.getCharacteristic(UUID.fromString(ConfigUtil.READ_TOKEN_UUID)))
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        LogUtil.debug(msg = "onCharacteristicRead")
        super.onCharacteristicRead(gatt, characteristic, status)
        if (gatt == null) {
            throw Exception("onCharacteristicRead, gatt=null")
        }
        if (characteristic == null) {
            throw Exception("onCharacteristicRead characteristic=null")
        }
        val deviceKey = dataStore.findByDeviceId(gatt.device.name) ?: run {
            throw Exception("onCharacteristicRead正在连接的设备无法在用户设备列表中找到")
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "onCharacteristicRead status!=SUCCESS, device=${deviceKey.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(deviceKey.deviceId, deviceKey.deviceName, status.toString())
            return
        }

        // A read of any other characteristic matches neither branch, so nothing is done and the
        // connection stays open.
        when(characteristic.uuid) {
            UUID.fromString(ConfigUtil.READ_TOKEN_UUID) -> {
                // The token read from the lock is encrypted with the device key and written back as a command
                LogUtil.debug(msg = "读取token，加密数据写开锁命令")
                val openLockData = AesEncryption.encrypt(characteristic.value, deviceKey.deviceKey)

                val service: BluetoothGattService = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID)) ?: run {
                    throw Exception("onCharacteristicRead 获取开锁服务失败，service=null")
                }
                var char: BluetoothGattCharacteristic = service.getCharacteristic(UUID.fromString(ConfigUtil.WRITE_UNLOCK_UUID));
                // The same encrypted token feeds both wrappings: getOpenLockData for the unlock
                // and getToSetData for the battery round.
                when(runningState) {
                    RunningState.NORMAL -> char.value = AesEncryption.getOpenLockData(openLockData);
                    RunningState.READ_BATTERY-> char.value = AesEncryption.getToSetData(openLockData);
                }

                // The result of this write arrives in onCharacteristicWrite, which chooses the
                // next step from runningState.
                gatt.writeCharacteristic(char)
            }

            UUID.fromString(ConfigUtil.READ_BATT_UUID) -> {
                // The hex text is parsed as base 16, so "5a" gives 90, and empty or out-of-range
                // text throws NumberFormatException.
                val batteryLevel = ConversionCharacter.bytesToHexString(characteristic.value).toInt(16)
                LogUtil.debug(msg = "读取电量, $batteryLevel")
                // The battery path ends the session here, before the level is stored and the alert
                // is checked.
                bleClose(gatt)

                dataStore.pushBatteryLevel(deviceKey.deviceId, batteryLevel)

                // The comparison is strict, so a level equal to BATTER_LOW_VALUE raises no alert.
                if (batteryLevel < ConfigUtil.BATTER_LOW_VALUE) {
                    unlockToolCallback.batteryLowAlert(deviceKey.deviceId)
                }

                // Resetting the state makes a later token read on this callback use the unlock
                // wrapping again.
                runningState = RunningState.NORMAL
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        LogUtil.debug(msg = "onCharacteristicWrite")
        super.onCharacteristicWrite(gatt, characteristic, status)
        if (gatt == null) {
            throw Exception("onCharacteristicWrite gatt=null")
        }
        if (characteristic == null) {
            throw Exception("onCharacteristicWrite characteristic=null")
        }
        val deviceKey = dataStore.findByDeviceId(gatt.device.name) ?: run {
            throw Exception("onCharacteristicWrite正在连接的设备无法在用户设备列表中找到")
        }

        // A failure in READ_BATTERY is also reported as unlockDoneFailed, so a listener can get it
        // after unlockDoneSucceeded for the same device.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "onCharacteristicWrite status!=SUCCESS, device=${deviceKey.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(deviceKey.deviceId, deviceKey.deviceName, status.toString())
            return
        }

        when(runningState) {
            RunningState.NORMAL -> {
                // Success is reported as soon as the unlock write is acknowledged, and the record
                // is pushed with fixed values 1 and 0.0.
                unlockToolCallback.unlockDoneSucceeded(deviceKey.deviceId, deviceKey.deviceName, 0.0)
                this.dataStore.pushRecord(deviceKey.deviceId, 1, 0.0);

                LogUtil.debug(msg = "设备类型，" + deviceKey.typeCode);
                // Only typeCode "0601" goes on to the battery read, and every other type closes
                // right away.
                if("0601" == deviceKey.typeCode) {
                    LogUtil.debug(msg = "开锁读取电量")
                    // The state is set before the read so that onCharacteristicRead wraps the new
                    // token with getToSetData.
                    runningState = RunningState.READ_BATTERY

                    val service: BluetoothGattService = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
                        ?: run {
                            throw Exception("onCharacteristic 获取开锁服务失败，service=null")
                        }
                    gatt.readCharacteristic(service.getCharacteristic(UUID.fromString(ConfigUtil.READ_TOKEN_UUID)))
                } else {
                    bleClose(gatt)
                }
            }

            // This branch is reached after the getToSetData write is acknowledged, and the battery
            // reply is handled by the READ_BATT_UUID branch of onCharacteristicRead.
            RunningState.READ_BATTERY -> {
                val service: BluetoothGattService = gatt.getService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID))
                    ?: throw Exception("onCharacteristic 获取开锁服务失败，service=null")
                gatt.readCharacteristic(service.getCharacteristic(UUID.fromString(ConfigUtil.READ_BATT_UUID)))
            }
        }
    }

    /**
     * Every failure path and both success endings call this method; it disconnects and then
     * closes, after which the gatt must not be used again, and a null argument throws.
     */
    @SuppressLint("MissingPermission")
    fun bleClose(gatt: BluetoothGatt?) {
        gatt ?: throw Exception("onCharacteristicWrite gatt=null");
        gatt.disconnect()
        gatt.close()
    }

}
