// Stand-in for React Native's WritableNativeMap, whose C++ library a JVM can't load.
// React Native's own JavaOnlyMap keeps the values; the build leaves React Native's class out.
package com.facebook.react.bridge;

/**
 * Unlike React Native's class, this one is a JavaOnlyMap.
 */
public class WritableNativeMap extends JavaOnlyMap {
}
