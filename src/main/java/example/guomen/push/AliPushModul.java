/*
 * Exposes the Alibaba Cloud push service to JavaScript as "AliPushModul". The constructor fetches
 * the CloudPushService and stores it and the context in static fields. Those fields are shared by
 * every instance and by the static sendTransMisson, so the most recently built module's context is
 * the one used. Most React methods forward their arguments and adapt CommonCallback to a Promise:
 * onSuccess resolves with the service's string, and onFailed rejects with its two strings as code
 * and message. Other methods set the notification sound and icons, set or close do-not-disturb,
 * and read or clear a stored "logout" flag.
 */
package example.guomen.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import example.guomen.MainApplication;
import example.guomen.utils.SavaSharedPreferences;

public class AliPushModul extends ReactContextBaseJavaModule {
    private static CloudPushService pushService;
    /**
     * Static so sendTransMisson can emit without an instance. It stays null, and emitting fails,
     * until a module has been constructed.
     */
    private static ReactContext reactContext;

    public AliPushModul(ReactApplicationContext reactContext) {
        super(reactContext);
        pushService = PushServiceFactory.getCloudPushService();
        AliPushModul.reactContext = reactContext;
    }

    /**
     * Not annotated with ReactMethod, so only Java can call it. Both callback outcomes are
     * ignored, so the caller never learns the result.
     */
    public void turnOnPushChannel() {
        pushService.turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onFailed(String s, String s1) {
            }
        });
    }

    public void turnOffPushChannel() {
        pushService.turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onFailed(String s, String s1) {
            }
        });
    }

    /**
     * Takes a promise like the React methods but is not exposed to JavaScript, since it lacks the
     * ReactMethod annotation.
     */
    public void checkPushChannelStatus(final Promise promise) {
        pushService.checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }

    /**
     * 阿里推送 一站式 绑定Account
     *
     * @param account 账号
     */
    @ReactMethod
    public void bindAccount(String account, final Promise promise) {
        pushService.bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }

    /**
     * 阿里推送 一站式 解绑Account
     */
    @ReactMethod
    public void unBindAccount(final Promise promise) {
        pushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }

    /**
     * 阿里推送 一站式 绑定标签
     */
    @ReactMethod
    public void bindTag(int target, ReadableArray tags, String alias, final Promise promise) {
        // The array becomes a String[]. If any element is not a string (a JavaScript number
        // arrives as a Double), toArray throws ArrayStoreException before the service is called.
        pushService.bindTag(target, tags.toArrayList().toArray(new String[0]), alias, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }

    /**
     * 阿里推送 一站式 解绑标签
     */
    @ReactMethod
    public void unbindTag(int target, ReadableArray tags, String alias, final Promise promise) {
        // Same conversion as bindTag, so non-string tags throw here too.
        pushService.unbindTag(target, tags.toArrayList().toArray(new String[0]), alias, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }

    /**
     * 阿里推送 一站式 添加别名
     */

    @ReactMethod
    public void addAlias(final String alias, final Promise promise) {
        pushService.addAlias(alias, new CommonCallback() {

            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }

    /**
     * 阿里推送 一站式 移除别名
     */
    @ReactMethod
    public void removeAlias(String alias, final Promise promise) {
        pushService.removeAlias(alias, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }


    /**
     * 阿里推送 一站式
     * 设置通知铃音(这里主要是android8.0以上进行区分，8.0以下的使用原来的方法)
     */
    @ReactMethod
    public void setNotificationSoundFilePath(String fileName) {
        // fileName为存在app的res/raw目录的资源名称，不需要后缀名
        String uri = "android.resource://" + (reactContext.getPackageName() + "/"
                + (reactContext.getResources().getIdentifier(fileName, "raw", reactContext.getPackageName())));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE); // 通知管理器
            // android 8.0开始 通过通道设置铃声
            NotificationChannel channel = manager.getNotificationChannel("1");
            // Looks up the channel with id "1" and falls back to the channel
            // MainApplication.notificationChannel() returns if none is registered yet.
            if (channel == null) {
                channel = MainApplication.notificationChannel();
            }
            // Keeps the channel's existing audio attributes, so only the sound file changes.
            AudioAttributes audioAttributes = channel.getAudioAttributes();
            channel.setSound(Uri.parse(uri), audioAttributes);
            // The manager hands out a copy, so the changed channel is registered again.
            manager.createNotificationChannel(channel);
        } else {// android 8.0以下仍然使用老的方法去设置
            // Before Android 8.0 the push service takes the same resource uri directly.
            pushService.setNotificationSoundFilePath(uri);
        }
    }

    /**
     * 阿里推送 一站式
     * 设置自定义通知栏Notification样式图标(大图标)
     */
    @ReactMethod
    public void setNotificationLargeIcon(int resId) {
        // decodeResource returns null for an id that does not name a decodable image, and that
        // null is passed to the service as is.
        pushService.setNotificationLargeIcon(BitmapFactory.decodeResource(reactContext.getResources(), resId));
    }

    /**
     * 阿里推送 一站式
     * 设置自定义通知栏Notification样式图标(小图标)
     */
    @ReactMethod
    public void setNotificationSmallIcon(int resId) {
        pushService.setNotificationSmallIcon(resId);
    }

    /**
     * 阿里推送 一站式
     * 设置免打扰模式(便捷模式) 可设置同一天内的时间段
     */
    @ReactMethod
    public void setDoNotDisturb(int startHour, int startMinute, int endHour, int endMinute, final Promise promise) {
        // Hours and minutes are passed unchanged to the service, which decides whether the range
        // is valid and reports its answer through the promise.
        pushService.setDoNotDisturb(startHour, startMinute, endHour, endMinute, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }

    /**
     * 阿里推送 一站式 关闭免打扰模式(便捷模式)
     */
    @ReactMethod
    public void closeDoNotDisturbMode() {
        // Returns nothing to JavaScript, so the caller cannot tell whether closing succeeded.
        pushService.closeDoNotDisturbMode();
    }


    /**
     * 阿里推送 一站式
     * 绑定手机号码
     */
    @ReactMethod
    public void bindPhoneNumber(String phoneNumber, final Promise promise) {
        pushService.bindPhoneNumber(phoneNumber, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }

    /**
     * 阿里推送 一站式
     * 解绑手机号码
     */
    @ReactMethod
    public void unbindPhoneNumber(final Promise promise) {
        pushService.unbindPhoneNumber(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                promise.resolve(s);
            }

            @Override
            public void onFailed(String s, String s1) {
                promise.reject(s, s1);
            }
        });
    }


    /**
     * 获取是否登出
     */
    @ReactMethod
    public void isLogout(Promise promise) {
        // Resolves with whatever string SavaSharedPreferences holds under "logout", letting
        // JavaScript check the flag after a restart.
        String logout = SavaSharedPreferences.init(reactContext).getSaveString("logout");
        promise.resolve(logout);
    }

    @ReactMethod
    public void isLogoutClear(Promise promise) {
        // Removes the flag so a later isLogout no longer sees it, then resolves with null.
        SavaSharedPreferences.init(reactContext).cleanKey("logout");
        promise.resolve(null);
    }



    @Override
    public String getName() {
        return "AliPushModul";
    }

    /**
     * Static, so code outside the module can push events to JavaScript. It relies on the context
     * saved by the latest constructor call.
     */
    public static void sendTransMisson(String name, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, params);
    }
}
