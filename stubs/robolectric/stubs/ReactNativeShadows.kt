// Stand-in for React Native's native side (Hermes, the C++ core and the JNI libraries), which can't
// load on the JVM: Robolectric shadows, registered in src/test/resources/robolectric.properties
// beside the instrumentedPackages whose native methods become no-ops.
package stubs

import android.content.Context
import com.facebook.jni.HybridData
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * No native library folder on the JVM: SoLoader gets a source that loads nothing, as in its test
 * mode, and every library counts as loaded (the native methods are stood in for elsewhere).
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun initSoSources(context: Context, flags: Int) = SoLoader.setInTestMode()

        @JvmStatic
        @Implementation
        fun loadLibrary(name: String, flags: Int) = true
    }
}

/** The Hermes runtime's C++ half: an empty HybridData, which is all the React host keeps of it. */
@Implements(HermesInstance::class)
class ShadowHermesInstance {
    companion object {
        @JvmStatic
        @Implementation
        fun initHybrid(reactNativeConfig: Any?, allocInOldGenBeforeTTI: Boolean) = HybridData()
    }
}

/** WritableNativeMap is backed by C++: maps are React Native's plain Java JavaOnlyMap instead. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
