/*
 * A native module that JavaScript sees as "AdModul". Apart from the bridge context and its name,
 * it declares nothing.
 */
package example.guomen.ad;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AdModul extends ReactContextBaseJavaModule {

    public AdModul(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AdModul";
    }
}
