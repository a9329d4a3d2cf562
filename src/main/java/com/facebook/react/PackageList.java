package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The package list that React Native's autolinking generates. No third-party native package is
 * linked, so it holds React Native's own MainReactPackage alone.
 */
public class PackageList {
  /**
   * The host is accepted and ignored; the list never depends on it.
   */
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    // Copied into an ArrayList because Arrays.asList is fixed-size and app packages are appended
    // after it.
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
