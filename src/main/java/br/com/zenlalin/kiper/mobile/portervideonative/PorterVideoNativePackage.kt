package br.com.zenlalin.kiper.mobile.portervideonative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp

/** Hands PorterVideoView to React Native as the native component PorterVideoNative. */
class PorterVideoNativePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(PorterVideoViewManager())
}

/** One `url` prop, and the events that PorterVideoView sends as direct events of the same name. */
class PorterVideoViewManager : SimpleViewManager<PorterVideoView>() {

    override fun getName() = "PorterVideoNative"

    override fun createViewInstance(context: ThemedReactContext) = PorterVideoView(context)

    @ReactProp(name = "url")
    fun setUrl(view: PorterVideoView, url: String?) {
        url?.let { view.setUrl(it) }
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        listOf("onLoad", "onBuffer", "onError").associateWith { mapOf("registrationName" to it) }
}
