package com.evvoro.slocksdk.ble;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener supplied by the caller. Most results echo qrCodeInfo and deviceToken so one listener
 * can tell keys apart.
 */
public interface UnlockToolCallback {

  // 蓝牙未开启
  public void bleIsNotReady();
  
  // 开门失败  返回 原因
  public void unlockDoneFailed(String qrcodeInfo, String deviceToken, String errMsg);

  // 开门成功  返回电量
  public void unlockDoneSucceeded(String qrcodeInfo, String deviceToken, double batt_r);

  public void foundDevices(List<JSONObject> listAddress);

  // 开门超时
  public void unlockTimeout();

  public void timeError(String qrCodeInfo,String deviceToken);

  public void ekeyIsBeforeEffectTime(String qrCodeInfo,String deviceToken);

  public void ekeyIsAfterEffectTime(String qrCodeInfo,String deviceToken);

  /**
   * Only qrCodeInfo is passed here, unlike the other key results.
   */
  public void batteryLowAlert(String qrCodeInfo);

  public  void  ekeyIsUnavailable (String qrCodeInfo,String deviceToken);
  public  void  infoMatchErr (String qrCodeInfo,String from);
}
