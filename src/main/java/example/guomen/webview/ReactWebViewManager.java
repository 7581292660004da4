/*
 * A view manager registered as "ReactWebView" that builds a bare WebView on the themed context for
 * each view. The package reference is not a constructor argument. It stays null until setPackage
 * is called, so whoever creates this manager has to supply the package in a second step.
 */
package example.guomen.webview;

import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import example.guomen.open.ExampleReactPackage;

/**
 * Reaches the web view module through the package that registered both.
 */
public class ReactWebViewManager extends SimpleViewManager<WebView> {
    private final ReactApplicationContext reactContext;
    private ExampleReactPackage aPackage;

    public ReactWebViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void setPackage(ExampleReactPackage aPackage) {
        this.aPackage = aPackage;
    }

    @Override
    public String getName() {
        return "ReactWebView";
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        return new WebView(reactContext);
    }
}
