/*
 * Wraps one private SharedPreferences file as a lazily created singleton for string key-value
 * storage. init must run before any other call, because the preferences and editor are static
 * fields that stay null until then.
 */
package com.evvoro.slocksdk.dal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/*
 * 操作sharedPreferences类
 */

class LocalStorage {

  /**
   * Preference key names passed to saveItem, getItem and removeItem.
   */
  static final String UNLOCK_RECORD = "unlock-record";
  static final String DEVICE_KEYS = "evvoro-devices";
  static final String IS_THIRD_APP = "is_thire_app";
  static final String APP_TOKEN = "evvoro-APP_TOKEN";

  private static SharedPreferences.Editor edit;
  private static SharedPreferences sharedPreferences;
  private static LocalStorage localStorage = null;

  /**
   * Double-checked locking builds the instance once, so only the first caller's context opens the
   * preferences file and later contexts are ignored.
   */
  static LocalStorage init(Context context) {
    if (localStorage == null) {
      synchronized (LocalStorage.class) {
        if (localStorage == null) {
          sharedPreferences = context.getSharedPreferences("witsystem.com", Context.MODE_PRIVATE);
          edit = sharedPreferences.edit();
          localStorage = new LocalStorage();
        }
      }
    }
    return localStorage;
  }

  /**
   * 增加数据
   */
  void saveItem(String name, String value) {
    // Reuses the single editor made in init, and commit writes synchronously.
    edit.putString(name, value);
    edit.commit();
  }

  /**
   * 获得数据
   *
   * @param name 键
   * @return 存储的值，不存在时为空字符串
   */
  String getItem(String name) {
    Log.e("key=", name);
    return sharedPreferences.getString(name, "");
  }

  /**
   * 删除
   *
   * @param key 键
   */
  void removeItem(String key) {
    // Uses a fresh editor here, unlike saveItem.
    sharedPreferences.edit().remove(key).commit();
  }
}
