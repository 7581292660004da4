/*
 * Bridges an unlocking library (UnlockTool2) to JavaScript under the name "AppUnlockModule".
 * registerApp or registerAppWithUrl stores the token, and optionally the URL, then builds the
 * single UnlockTool2 lazily and registers it. The tool's callback turns each library result into a
 * device event named after the callback method. Each event map carries an "err" code string, a
 * "msg" text and usually the device id and name. startUnlocking, unlockTheDevice and clearUserKeys
 * do nothing until the tool exists, while initMatchInfo creates the tool itself. isBleGps reports
 * Bluetooth and location state through a promise.
 */
package example.guomen.open;

import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evvoro.slocksdk.ble.UnlockTool2;
import com.evvoro.slocksdk.ble.UnlockToolCallback;

import java.util.List;

import org.json.JSONObject;

public class OpenModul extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    private UnlockTool2 unlockTool2;

    /**
     * Default server root, replaced by registerAppWithUrl for that call and every later
     * registration.
     */
    private String apiRoot = "https://api.lockservice.example";
    /**
     * appId and appSecret are not reassigned in this class, so registerApp() always sends the
     * values they are declared with.
     */
    private String appId = "";
    private String appSecret="";
    /**
     * Holds the token passed from JavaScript and is sent as the user id on registration.
     */
    private String userId = "";

    public OpenModul(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }


    @Override
    public String getName() {
        return "AppUnlockModule";
    }

    /**
     * Builds the tool only once. Later calls keep the existing tool and its callback, so changed
     * fields reach the library only through registerApp().
     */
    void createUnlockTool2() {
        if (unlockTool2 == null) {
            unlockTool2=new UnlockTool2(reactContext, new UnlockToolCallback() {
                @Override
                public void unlockDoneSucceeded(String deviceId,String name,double power) {
                    WritableMap params = new WritableNativeMap();
                    // "0" marks success here, but unlockDoneFailed below also sends "0", so
                    // JavaScript must tell the two apart by event name.
                    params.putString("err", "0");
                    params.putString("msg", "开锁成功");
                    params.putString("deviceId",deviceId);
                    params.putString("deviceName",name);
                    sendTransMisson(reactContext, "unlockDoneSucceeded", params);
                }


                @Override
                public void unlockDoneFailed(String deviceId,String name, String message) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "0");
                    params.putString("deviceId",deviceId);
                    params.putString("deviceName",name);
                    params.putString("msg", message);
                    sendTransMisson(reactContext, "unlockDoneFailed", params);
                }

                @Override
                public void bleIsNotReady() {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "1");
                    params.putString("msg", "请打开蓝牙");
                    sendTransMisson(reactContext, "bleIsNotReady", params);
                }

                @Override
                public void ekeyIsBeforeEffectTime(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "6");
                    params.putString("deviceId", deviceId);
                    params.putString("deviceName", deviceName);
                    params.putString("msg", "钥匙未生效");
                    sendTransMisson(reactContext, "ekeyIsBeforeEffectTime", params);
                }

                @Override
                public void ekeyIsAfterEffectTime(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "5");
                    params.putString("deviceId", deviceId);
                    params.putString("deviceName", deviceName);
                    params.putString("msg", "钥匙已过期");
                    sendTransMisson(reactContext, "ekeyIsAfterEffectTime", params);
                }

                @Override
                public void ekeyIsUnavailable(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    // Unlike the other device events, this one carries no deviceId, and the
                    // message embeds the device name inside quotes.
                    params.putString("err","3");
                    params.putString("deviceName",deviceName);
                    params.putString("msg","钥匙“"+deviceName+"”已冻结,请联系管理员");
                    sendTransMisson(reactContext, "ekeyIsUnavailable", params);
                }

                @Override
                public void unlockTimeout() {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "2");
                    params.putString("msg", "开锁超时");
                    sendTransMisson(reactContext, "unlockTimeout", params);
                }

                @Override
                public void foundDevices(List<JSONObject> list) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "0");
                    // A list of JSONObject prints as a bracketed, comma-separated list of JSON
                    // objects, so both fields hold text that JavaScript must parse. An empty list
                    // gives "[]".
                    params.putString("msg", list.toString());
                    params.putString("devices", list.toString());
                    sendTransMisson(reactContext, "foundDevices", params);
                }

                @Override
                public void timeError(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    // Shares err "3" with ekeyIsUnavailable and sends no device fields, so only
                    // the event name identifies this case.
                    params.putString("err", "3");
                    params.putString("msg", "钥匙期限有问题，请联系物业");
                    sendTransMisson(reactContext, "timeError", params);
                }

                @Override
                public void batteryLowAlert(String deviceId) {
                    WritableMap params = new WritableNativeMap();
                    // Shares err "4" with infoMatchErr below.
                    params.putString("err", "4");
                    params.putString("msg", "该设备电量过低，请尽快更换设备电池，以免影响使用。");
                    sendTransMisson(reactContext, "batteryLowAlert", params);
                }

                @Override
                public void infoMatchErr(String deviceId,String name) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "4");
                    params.putString("deviceId",deviceId);
                    params.putString("deviceName",name);
                    params.putString("msg","该钥匙绑定信息异常。");
                    sendTransMisson(reactContext, "infoMatchErr", params);
                }
            });

        }
    }

    /**
     * Does nothing while the tool is null, so callers must run createUnlockTool2 first.
     */
    void registerApp() {
        if (unlockTool2 != null) {
            unlockTool2.registerApp(apiRoot, appId, appSecret, userId);
        }
    }

    @ReactMethod
    public void registerApp(String token, final Promise promise) {
        // The token is stored before the tool is built and registered, so registration sends it.
        // The promise resolves with null at once, without waiting for any registration result.
        userId = token;
        createUnlockTool2();
        registerApp();
        promise.resolve(null);
    }

    @ReactMethod
    public void registerAppWithUrl(String url, String token, final Promise promise) {
        // Both fields are set before registering, so this call registers with the given URL and
        // token.
        apiRoot = url;
        userId = token;
        createUnlockTool2();
        registerApp();
        promise.resolve(null);
    }

    @ReactMethod
    public void initMatchInfo(String phoneId, String phoneImsi) {
        // Creates the tool if needed, so this may run before registerApp. A tool created here is
        // not registered until registerApp is called.
        createUnlockTool2();
        unlockTool2.initMatchInfo(phoneId, phoneImsi);
    }

    @ReactMethod
    public void startUnlocking(String deviceId){
        // When no tool exists the call is dropped without any event, so JavaScript gets no reply.
        if (unlockTool2 != null) {
            // A null device id is passed on as an empty string.
            if (deviceId == null) {
                deviceId = "";
            }
            unlockTool2.startUnlocking(deviceId);
        }
    }

    @ReactMethod
    public void unlockTheDevice(String deviceId) {
        if (unlockTool2 != null) {
            // Unlike startUnlocking, a null id is passed to the library unchanged.
            unlockTool2.unlockTheDevice(deviceId);
        }
    }

    @ReactMethod
    public void clearUserKeys() {
        if (unlockTool2 != null) {
            unlockTool2.clearData();
        }
    }

    @ReactMethod
    public void isBleGps(Promise promise) {
        WritableMap params = Arguments.createMap();
        boolean isble = false;
        // isBle stays false while no tool exists, whatever the adapter's real state.
        if (unlockTool2!=null) {
            isble = unlockTool2.isBleOpen();
        }
        boolean isGPSopen = isLocationEnabled();

        params.putBoolean("isBle", isble);
        params.putBoolean("isGPS", isGPSopen);
        promise.resolve(params);
    }


    public boolean isLocationEnabled() {

            // From KitKat on, location counts as enabled when LOCATION_MODE is anything but off,
            // and a missing setting counts as disabled. Older releases treat a non-empty list of
            // allowed providers as enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    return Settings.Secure.getInt(reactContext.getContentResolver(), Settings.Secure.LOCATION_MODE)
                            != Settings.Secure.LOCATION_MODE_OFF;
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                String locationProviders = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return !TextUtils.isEmpty(locationProviders);
            }

    }

    /**
     * Emits through RCTDeviceEventEmitter, so JavaScript listeners subscribe by event name. The
     * reactContext parameter is used, not the field.
     */
    public void sendTransMisson(ReactContext reactContext, String name, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, params);
    }

    /**
     * Appends the current time in milliseconds to the type. For example, type "pay" at 12345 ms
     * gives "pay12345", and a null type gives just "12345".
     */
    private String buildTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
