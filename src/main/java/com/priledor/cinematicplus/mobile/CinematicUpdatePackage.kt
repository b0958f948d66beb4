/*
 * Registers one update module with React Native and no view managers, so the bridge reaches
 * CinemanaUpdateModule through this package.
 */
package com.priledor.cinematicplus.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Registers the update module with React Native.
class CinematicUpdatePackage : ReactPackage {
  /**
   * Each call builds a fresh module bound to the given context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(CinemanaUpdateModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
