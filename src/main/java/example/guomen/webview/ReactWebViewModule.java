/*
 * A native module that JavaScript sees as "ReactWebViewModule". Apart from the bridge context and
 * its name, it declares no methods.
 */
package example.guomen.webview;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ReactWebViewModule extends ReactContextBaseJavaModule {

    public ReactWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ReactWebViewModule";
    }
}
