/*
 * Starts the React Native runtime for the Android app and installs its native modules. The host
 * built below returns the autolinked packages followed by the app's own packages, and it loads the
 * JS bundle from the "index" entry with the New Architecture and Hermes switched on. `onCreate`
 * first sets up native library loading, then registers screen-orientation lifecycle callbacks, and
 * finally loads the New Architecture entry point.
 */
package br.com.zenlalin.kiper.mobile

import android.app.Application
import android.util.Log
import br.com.zenlalin.kiper.mobile.auto.AutoPackage
import br.com.zenlalin.kiper.mobile.portervideonative.PorterVideoNativePackage
import br.com.zenlalin.kiper.mobile.restartapp.RestartAppPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import components.ComponentsPackage
import components.SharedComponentsPackage
import extras.ExtrasPackage
import features.FeaturesPackage
import integrations.IntegrationsPackage
import org.wonday.orientation.OrientationActivityLifecycle
import plugins.PluginsPackage

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
          override fun getPackages(): MutableList<ReactPackage> {
            // Autolinked packages come first, and the app's own packages are appended after them
            // in this order, so each of those modules is registered on top of the generated list.
            return PackageList(this).packages.apply {
              add(AutoPackage())
              add(PluginsPackage())
              add(IntegrationsPackage())
              add(RestartAppPackage())
              add(FeaturesPackage())
              add(ExtrasPackage())
              add(ComponentsPackage())
              add(SharedComponentsPackage())
              add(PorterVideoNativePackage())
            }
          }

          override fun getJSMainModuleName(): String = "index"

          override val isNewArchEnabled: Boolean = true

          override val isHermesEnabled: Boolean = true

          // Returning false turns off developer support, so the app does not attach to a packager
          // or dev menu and runs the bundled JS.
          override fun getUseDeveloperSupport(): Boolean {
            return false
          }
        }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // The native library loader must be initialised before
    // `DefaultNewArchitectureEntryPoint.load()` below, because that call loads native code through
    // it.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance())

    Log.d("[NEW_ARCH]", "true")
    // Load the native entry point for the New Architecture.
    DefaultNewArchitectureEntryPoint.load()
  }
}
