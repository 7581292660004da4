/*
 * A view manager registered as "ReactViewGroup". For each view it creates a plain ReactViewGroup
 * on the themed context that React Native passes in.
 */
package example.guomen.ad;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.views.view.ReactViewGroup;

public class ReactViewGroupManager extends ViewGroupManager<ReactViewGroup> {

    @Override
    public String getName() {
        return "ReactViewGroup";
    }

    @Override
    protected ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
        return new ReactViewGroup(reactContext);
    }
}
