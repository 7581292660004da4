/*
 * Scans for Bluetooth LE locks, keeps those that match a stored electronic key, and connects to
 * one so it can be unlocked. registerApp builds the DataStore2 and the GATT callback, and must run
 * before startUnlocking, because the scan callback and unlockTheDevice dereference them with !!.
 * startUnlocking resets the queue and starts a scan, and onScanResult fills mScannedDevices.
 * scanInterval polls that queue on the main handler until a device appears or the poll limit is
 * reached, then either hands a list to the caller or unlocks the single device. A connectivity
 * receiver registered at construction pushes history records when the network returns, and must be
 * released with unRegisterReceive.
 */
package com.evvoro.slocksdk.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.network.NetWorkReceiver
import com.evvoro.slocksdk.network.NetworkChange
import com.evvoro.slocksdk.until.LogUtil
import org.json.JSONObject
import java.util.Date

class UnlockTool2(private val context: Context, private val unlockToolCallback: UnlockToolCallback) {
    /**
     * Null until registerApp runs; safe calls elsewhere make the network and clearData paths
     * no-ops before then.
     */
    private var mDataStore2: DataStore2?=null
    private val mBluetoothManager : BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val mBluetoothAdapter= mBluetoothManager.getAdapter()
    /**
     * Shares the same DataStore2 and is the callback passed to every connectGatt call.
     */
    private var mBleGattCallback:BleGattCallback?=null

    private var bleScanner: BluetoothLeScanner?=null

    /**
     * Matched peripherals for the current attempt; written by onScanResult and read by
     * scanInterval and by a later unlockTheDevice call from the caller.
     */
    private var mScannedDevices: ArrayList<BLEPeripheralModel> = arrayListOf<BLEPeripheralModel>()
    /**
     * Bound to the main looper so polling runs on the main thread; startUnlocking cancels every
     * pending poll through it.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private var selectKeyTime:Date = Date()
    private var err133 = 0
    /**
     * An empty value means no particular device was asked for, so any matched device is queued.
     */
    private var deviceIdToUnlock: String=""

    //手机标识和IMSI号
    private var phoneId: String = ""
    private var phoneImsi: String = ""

    private val netWorkReceiver = NetWorkReceiver(context, object : NetworkChange {
        override fun change(status: Int) {
            // Any status other than -1 counts as connected and triggers a history upload.
            if (status != -1) {
                LogUtil.debug("网络变化", "有网")
                mDataStore2?.pushHistoryRecord()
            }
        }
    })
    init {
        val filter = IntentFilter()
        // Registered once per instance here, so unRegisterReceive should be called once; Android's
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        //注册广播接收系统网络变化
        context.registerReceiver(netWorkReceiver,filter)

    }

    //取消注册网络广播接收器
    fun unRegisterReceive(){
        context.unregisterReceiver(netWorkReceiver)
    }

    /**
     * 注册Appid和AppSecretKey
     */
    fun registerApp(apiRoot:String,appId: String,appSecret: String,userId:String){
        // Calling again replaces both the store and the GATT callback used by later scans and
        // connections.
        mDataStore2 = DataStore2(context,apiRoot,appId,appSecret,userId)

        mBleGattCallback = BleGattCallback(mDataStore2!!,unlockToolCallback)

        //初始化数据
        mDataStore2!!.initData()
    }
    /**
     * 注册Appid和AppSecretKey
     */
    fun registerApp(apiRoot: String,appId: String,appSecret: String,userId:String,cb: RequestCallback){
        // Same setup as the overload above, except initData gets a completion lambda that forwards
        // to cb.onResponse.
        mDataStore2 = DataStore2(context, apiRoot, appId, appSecret, userId)
        mBleGattCallback = BleGattCallback(mDataStore2!!, unlockToolCallback)
        //初始化数据
        mDataStore2!!.initData { cb.onResponse() }
    }
    /**
     * 开门，没有传入设备ID时，扫描到的所有可用设备都加入队列
     */
    fun startUnlocking(deviceId:String=""){
        // Returns before any scan state is reset, so a previous queue stays intact.
        if (!isBleOpen()) {
            Log.i("startUnlocking","当前蓝牙没有开启")
            unlockToolCallback.bleIsNotReady()
            return
        }
        if(bleScanner==null){
            bleScanner = mBluetoothAdapter.getBluetoothLeScanner()
        }
        this.err133 = 0
        this.deviceIdToUnlock = deviceId
        this.selectKeyTime = Date()
        // Clearing the list, the counter and the checks still due makes each call start with a
        // fresh queue and a full timeout.
        mScannedDevices = arrayListOf<BLEPeripheralModel>()
        scanCount = 0
        mHandler.removeCallbacksAndMessages(null)
        //先停止搜索
        bleScanner!!.stopScan(mBLEScannerCallback);
        //开始搜索
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Only coarse location is checked; scanning starts in both branches without waiting
            // for the permission result, and the Activity cast throws if context is not an
            // Activity, which the catch absorbs.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                try {
                    LogUtil.debug(msg = "没有位置获取权限，尝试获取权限")
                    //版本大于23，进行判断，如果6.0以上但是没有获取地理位置权限，提示
                    ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION
                            ,Manifest.permission.ACCESS_FINE_LOCATION
                            ,Manifest.permission.BLUETOOTH_ADMIN
                            ,Manifest.permission.BLUETOOTH), 1)
                }catch (err:Exception){
                    err.printStackTrace()
                    LogUtil.debug(msg = "获取权限异常：$err")
                }
                startScanning()
            }else{
                LogUtil.debug(msg = "已经获得权限，开始扫描")
                startScanning()
            }
        }else{
            LogUtil.debug(msg = "Android6以下版本，无需获取权限，开始扫描")
            startScanning()
        }
    }

    private var scanCount=0
    private fun startScanning(){
        LogUtil.debug(msg = "开始扫描设备")
        bleScanner!!.startScan(mBLEScannerCallback);
        // The first poll fires one SCAN_DURATION later; with SCAN_DURATION 120 and MAX_SCAN_COUNT
        // 40, an empty scan times out at about 41 × 120 = 4920 ms.
        mHandler.postDelayed({scanInterval()},ConfigUtil.SCAN_DURATION.toLong())
    }
    /**
     * These values feed isBindInfoMatch in unlockTheDevice, so they should be set before a device
     * is unlocked.
     */
    fun initMatchInfo(phoneId:String,phoneImsi:String) {
        this.phoneId = phoneId
        this.phoneImsi = phoneImsi
    }
    //每120ms检查一次扫描结果，最多40次
    private fun scanInterval(){
        // Each empty poll raises scanCount and reschedules itself; once scanCount equals
        // MAX_SCAN_COUNT, the next empty poll ends the attempt.
        if (mScannedDevices.isEmpty()){
            if (scanCount<ConfigUtil.MAX_SCAN_COUNT){
                scanCount++
                mHandler.postDelayed({scanInterval()},ConfigUtil.SCAN_DURATION.toLong())
                LogUtil.debug("scanInterval","scan count: $scanCount")
            }else{
                unlockToolCallback.unlockTimeout()
                bleScanner!!.stopScan(mBLEScannerCallback)
                Log.i("scanInterval","scan timeout")
            }
        }else{
            LogUtil.debug("scanInterval","找到${mScannedDevices.size}个设备，停止扫描")
            // The scan stops as soon as any device is queued, so devices advertising later in the
            // window are not collected.
            bleScanner!!.stopScan(mBLEScannerCallback)
            // With several matches, the caller picks one and passes its deviceId to
            // unlockTheDevice, which searches this same list, so a new startUnlocking before then
            // empties the choices.
            if (mScannedDevices.size>1){
                LogUtil.debug("scanInterval","找到${mScannedDevices.size}个设备，弹出提示给用户选择设备开启")

                val foundDevices = arrayListOf<JSONObject>()
                mScannedDevices.forEach{model ->
                    val json = JSONObject()
                    json.put("deviceId",model.deviceKey.deviceId)
                    json.put("deviceName",model.deviceKey.deviceName)
                    foundDevices.add(json)
                }
                unlockToolCallback.foundDevices(foundDevices)
            }else{

             unlockTheDevice(mScannedDevices.get(0).deviceKey.deviceId)
            }

        }
    }
    /**
     * 连接上后，点击不同的电子钥时触发connect连接
     */
    fun unlockTheDevice(deviceId:String) {
        // An id not present in the current queue is ignored without any callback.
        val model = mScannedDevices.firstOrNull{it.deviceKey.deviceId == deviceId}
        if (model != null){
            model.let {
                val deviceKey = model.deviceKey
                // The checks run in a fixed order and the first failure alone is reported; a key
                // that is both unavailable and not yet effective only gets ekeyIsBeforeEffectTime.
                if (deviceKey.isEKeyBeforeEffectTime()){
                    unlockToolCallback.ekeyIsBeforeEffectTime(deviceKey.deviceId, deviceKey.deviceName)
                    return
                }
                if (!deviceKey.available){
                    unlockToolCallback.ekeyIsUnavailable(deviceKey.deviceId, deviceKey.deviceName)
                    return
                }
                if (!deviceKey.isBindInfoMatch(this.phoneId,this.phoneImsi)){
                    unlockToolCallback.infoMatchErr(deviceKey.deviceId,deviceKey.deviceName)
                    return
                }
                if (deviceKey.isEKeyAfterEffectTime()){
                    unlockToolCallback.ekeyIsAfterEffectTime(deviceKey.deviceId, deviceKey.deviceName)
                    return
                }
                LogUtil.debug("unlockTheDevice","开始连接设备" + deviceKey.deviceName)
                val mBLEPeripheral = model.blePeripheral
                //开始连接门锁
                mBLEPeripheral.connectGatt(context,false,mBleGattCallback!!)
            }
        }
    }
    private val mBLEScannerCallback:ScanCallback = object:ScanCallback() {
        //回调处理
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            LogUtil.debug(msg = "onScanResult, 找到设备 address=" + result?.device?.address +" name:"+ result?.device?.name)
            if (result == null){
                LogUtil.debug("onScanResult","result=null")
                return
            }
            val newDevice = result.device
            val deviceName = newDevice.name
            if (deviceName == null) {
                LogUtil.debug(msg = "扫描到的设备名字为null")
                return
            }
            // The advertised name serves as the device id for the key lookup, the duplicate check
            // and the deviceIdToUnlock comparison.
            if (!DeviceKey.isValidEvvoroDevice(deviceName)){
                println("设备名字不符合规范: ${result.device}")
                return
            }

            //在系统的设备钥匙钥匙里面查找，如果找到就把系统的key里的数据获取出来。
            val eKey = mDataStore2!!.findByDeviceId(deviceName)
            if (eKey == null){
                println("用户设备列表中无法找到该设备, $deviceName")
                return
            }

            //判断扫描队列中是否有这个设备
            var hasBle = false
            // Locks advertise repeatedly, so this keeps each one queued only once.
            for (foundModel in mScannedDevices) {
                if (foundModel.deviceKey.deviceId == deviceName) {
                    hasBle = true
                    break
                }
            }
            if (hasBle) {
                println("设备已经添加到扫描队列中, $deviceName")
                return
            }

            //有钥匙，但是如果没有使用权限
            if (!eKey.isEkeyHasUsePermission()) {
                println("用户有该钥匙，但是没有使用权限, $deviceName")
                return
            }

            //如果设置过特定设备ID，那只有该设备添加进去，其他忽略
            if (deviceIdToUnlock != ""){
                if (deviceIdToUnlock == deviceName){
                    mScannedDevices.add(BLEPeripheralModel(result.device,result.rssi,eKey))
                }
            }else{
                mScannedDevices.add(BLEPeripheralModel(result.device,result.rssi,eKey))
            }

        }

        //批量回调
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // Batch results are only logged, never queued.
            super.onBatchScanResults(results)
            LogUtil.debug("onBatchScanResults","results="+ results?.size)

        }

        //失败回调
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            /**
             * SCAN_FAILED_ALREADY_STARTED=1     表示已经开始了
             * SCAN_FAILED_APPLICATION_REGISTRATION_FAILED=2      表示无法注册，或者不需要
             * SCAN_FAILED_FEATURE_UNSUPPORTED=4    表示系统不支持这个功能，
             * SCAN_FAILED_INTERNAL_ERROR=3    表示其他错误，
             */
            LogUtil.debug("onScanFailed","errorCode="+ errorCode)
        }
    }
    fun isBleOpen(): Boolean {
        return mBluetoothAdapter.isEnabled;
    }

    /**
     * 点击注销时一定要清空数据
     */
    fun clearData() {
        // Before registerApp there is no store, and the safe call makes this do nothing.
        mDataStore2?.clearUserKeys()
    }


}
