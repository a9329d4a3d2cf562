/*
 * Checks that setThemeMode stores a known mode such as dark as given and stores an unknown mode,
 * such as sepia, as light.
 */
package com.dorlavan.app

import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchThemeTest : AppTest() {
  @Test
  fun storesTheModeNormalizedForTheNextLaunch() {
    call("LaunchTheme", "setThemeMode", "dark")
    assertEquals("dark", LaunchThemeModule.storedThemeMode(app))
    call("LaunchTheme", "setThemeMode", "sepia")
    assertEquals("light", LaunchThemeModule.storedThemeMode(app))
  }
}
