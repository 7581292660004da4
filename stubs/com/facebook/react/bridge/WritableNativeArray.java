// Stand-in for React Native's WritableNativeArray, whose C++ library a JVM can't load.
// React Native's own JavaOnlyArray keeps the values; the build leaves React Native's class out.
package com.facebook.react.bridge;

/**
 * Unlike React Native's class, this one is a JavaOnlyArray.
 */
public class WritableNativeArray extends JavaOnlyArray {
}
