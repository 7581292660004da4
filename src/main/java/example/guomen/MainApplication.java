/*
 * Android application class that gives React Native its packages and, on API 26 and newer, creates
 * a notification channel when it starts. The ReactNativeHost returns the standard MainReactPackage
 * and then ExampleReactPackage, in that order. The example's ReactNativeSide reads that same list
 * through the protected getPackages by reflection. onCreate creates channel "1" only on releases
 * where NotificationChannel exists.
 */
package example.guomen;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import example.guomen.open.ExampleReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is switched off here whatever the build type.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new ExampleReactPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * Channel "1", whose sound AliPushModul.setNotificationSoundFilePath sets.
     */
    public static NotificationChannel notificationChannel() {
        return new NotificationChannel("1", "通知", NotificationManager.IMPORTANCE_DEFAULT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel and createNotificationChannel exist only from API 26 (O), so older
        // releases skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel());
        }
    }
}
