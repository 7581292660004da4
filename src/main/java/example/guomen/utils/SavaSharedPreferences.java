package example.guomen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own saved strings, such as "logout".
 */
public class SavaSharedPreferences {
    private final SharedPreferences sharedPreferences;

    private SavaSharedPreferences(Context context) {
        // A private file named after the host package, not one of the SDK's own files.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static SavaSharedPreferences init(Context context) {
        return new SavaSharedPreferences(context);
    }

    // A missing key gives an empty string.
    public String getSaveString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void cleanKey(String key) {
        // commit writes synchronously, so a read right after no longer sees the key.
        sharedPreferences.edit().remove(key).commit();
    }
}
