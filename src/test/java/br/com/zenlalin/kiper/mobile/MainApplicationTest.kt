/*
 * Checks under Robolectric how the application sets up React Native. It checks that the
 * new-architecture flags are on and that an activity created after startup shows up in the
 * orientation module's lifecycle log. It checks that the host's package list matches one fixed,
 * ordered list with developer support off. It checks that reactHost is one cached host built with
 * the index entry module, the same packages and a Hermes runtime factory. Non-public members are
 * reached by reflection with access forced, so a renamed React Native member fails these tests
 * with a lookup error.
 */
package br.com.zenlalin.kiper.mobile

import android.app.Activity
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Jobs 1 to 3, on the MainApplication that Robolectric creates from the manifest. */
@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    /**
     * The cast throws ClassCastException if the manifest names any other application class.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * Both package checks compare against this list with list equality, so order and duplicates
     * count: adding or moving a package means editing it here.
     */
    private val packageNames = listOf(
        "MainReactPackage", "OrientationPackage", "AutoPackage", "PluginsPackage", "IntegrationsPackage",
        "RestartAppPackage", "FeaturesPackage", "ExtrasPackage", "ComponentsPackage", "SharedComponentsPackage",
        "PorterVideoNativePackage",
    )

    /**
     * Only simple class names are compared, so two classes with the same simple name in different
     * packages would match.
     */
    private fun names(packages: List<ReactPackage>) = packages.map { it.javaClass.simpleName }

    @Test
    fun startLoadsTheNewArchitectureAndTracksActivitiesCreatedLater() {
        assertTrue(DefaultNewArchitectureEntryPoint.turboModulesEnabled)
        assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
        assertTrue(DefaultNewArchitectureEntryPoint.bridgelessEnabled)

        // setup() drives create, start and resume, and the log must hold exactly those three
        // messages in that order, with no others under that tag.
        Robolectric.buildActivity(Activity::class.java).setup()

        val lifecycle = ShadowLog.getLogsForTag("OrientationModule").map { it.msg }
        assertEquals(listOf("onActivityCreated", "onActivityStarted", "onActivityResumed"), lifecycle)
    }

    @Test
    fun packageListIsTheAutolinkedPackagesThenTheHandWrittenOnesInOrderWithoutDeveloperSupport() {
        val host = app.reactNativeHost
        // The method is looked up where ReactNativeHost declares it, but invoke still runs the
        // application's override.
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        assertEquals(packageNames, names(getPackages.invoke(host) as List<ReactPackage>))
        assertFalse(host.useDeveloperSupport)
    }

    @OptIn(UnstableReactNativeAPI::class)
    @Test
    fun reactHostIsOneHostBuiltFromTheReactNativeHost() {
        val host = app.reactHost
        // Two reads give the same instance, so the host is built once and cached.
        assertSame(host, app.reactHost)

        // The field is found by its name string, so renaming it in React Native throws
        // NoSuchFieldException here.
        val delegate = ReactHostImpl::class.java.getDeclaredField("mReactHostDelegate")
            .apply { isAccessible = true }.get(host) as DefaultReactHostDelegate
        assertEquals("index", delegate.jsMainModulePath)
        assertEquals(packageNames, names(delegate.reactPackages))
        assertTrue(delegate.jsRuntimeFactory is HermesInstance)
    }
}
