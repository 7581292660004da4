package com.evvoro.slocksdk.ble;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener supplied by the caller. Most results echo the device id and name so one listener
 * can tell keys apart.
 */
public interface UnlockToolCallback {

  // 蓝牙未开启
  public void bleIsNotReady();
  
  // 开门失败  返回 原因
  public void unlockDoneFailed(String deviceId, String deviceName, String errMsg);

  // 开门成功  返回电量
  public void unlockDoneSucceeded(String deviceId, String deviceName, double batt_r);

  public void foundDevices(List<JSONObject> devices);

  // 开门超时
  public void unlockTimeout();

  public void timeError(String deviceId,String deviceName);

  public void ekeyIsBeforeEffectTime(String deviceId,String deviceName);

  public void ekeyIsAfterEffectTime(String deviceId,String deviceName);

  /**
   * Only the device id is passed here, unlike the other key results.
   */
  public void batteryLowAlert(String deviceId);

  public  void  ekeyIsUnavailable (String deviceId,String deviceName);
  public  void  infoMatchErr (String deviceId,String deviceName);
}
