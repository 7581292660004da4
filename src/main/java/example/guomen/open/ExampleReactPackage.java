/*
 * Registers this app's native modules and view managers with React Native. createNativeModules
 * builds four modules and keeps the webview module in a field. createViewManagers hands the
 * package itself to the webview manager, so that manager can reach the same module instance
 * through getModule. getModule returns null until createNativeModules has run.
 */
package example.guomen.open;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import example.guomen.ad.AdModul;
import example.guomen.ad.ReactViewGroupManager;
import example.guomen.push.AliPushModul;
import example.guomen.webview.ReactWebViewManager;
import example.guomen.webview.ReactWebViewModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExampleReactPackage implements ReactPackage {
    private ReactWebViewModule module;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Kept in a field as well as added to the list, so getModule hands out the exact instance
        // React registered.
        module = new ReactWebViewModule(reactContext);
        modules.add(new OpenModul(reactContext));
        modules.add(module);
        modules.add(new AliPushModul(reactContext));
        modules.add(new AdModul(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        ReactWebViewManager manager = new ReactWebViewManager(reactContext);
        // The manager gets the package, not the module, because the module may not exist yet when
        // view managers are built.
        manager.setPackage(this);
        return Arrays.asList(
              new ReactViewGroupManager(),
              manager
        );
    }

    public ReactWebViewModule getModule() {
        return module;
    }

}
