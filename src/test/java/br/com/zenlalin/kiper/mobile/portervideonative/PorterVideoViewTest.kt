/*
 * Plays HLS through PorterVideoView against a local HTTP server that serves classpath resources
 * under /hls, and records each event the view sends to JS. A good stream must give onBuffer true,
 * onBuffer false, then one onLoad. A missing stream must make three attempts, with the retries at
 * least two seconds apart, then onError, and setting the same URL again must do nothing. Detaching
 * during a retry wait stops attempts until the view is reattached. A view outside a ReactContext
 * logs a warning instead of sending. The main looper advances only in fake time inside runUntil,
 * while the player works on real threads.
 */
package br.com.zenlalin.kiper.mobile.portervideonative

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Jobs 4 and 5: views made by PorterVideoNativePackage's view manager play HLS served on 127.0.0.1;
 * their events reach a recorder that stands for JS.
 */
@RunWith(RobolectricTestRunner::class)
class PorterVideoViewTest {

    /** Each event JS receives: view id, name, payload; and when, in fake time. */
    private val events = mutableListOf<Triple<Int, String, Map<String, Any?>>>()
    /**
     * Kept index for index with events; uptimeMillis here is Robolectric's fake clock, which only
     * idleFor moves.
     */
    private val eventTimes = mutableListOf<Long>()

    /**
     * Every JS module request gets the recorder; Class.cast throws for any interface other than
     * RCTEventEmitter.
     */
    private val reactContext = object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(
            object : RCTEventEmitter {
                override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
                    // A null payload would fail this cast, so payload-less events such as onLoad
                    // must still send an empty map.
                    events += Triple(targetTag, eventName, (event as JavaOnlyMap).toHashMap())
                    eventTimes += SystemClock.uptimeMillis()
                }

                override fun receiveTouches(eventName: String, touches: WritableArray, changed: WritableArray) = Unit
            },
        )
    }

    /**
     * Port 0 takes a free port. JUnit builds a new instance for each test, so each test has its
     * own server, stopped after it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = PorterVideoViewTest::class.java.getResourceAsStream("/hls" + exchange.requestURI.path)?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * single() throws unless the package returns exactly one view manager.
     */
    @Suppress("UNCHECKED_CAST")
    private val manager = PorterVideoNativePackage().createViewManagers(reactContext).single()
        as ViewManager<PorterVideoView, *>

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    private fun props(path: String) = ReactStylesDiffMap(JavaOnlyMap.of("url", url(path)))

    /** Creates the view as React Native does for `<PorterVideoNative url=... />`, in a window. */
    private fun createView(tag: Int, path: String): PorterVideoView {
        // Each view gets a fresh activity, and setContentView attaches it to a window, so attach
        // and detach callbacks run.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The tag becomes the view id that events carry as their target, which is why tests check
        // for 11, 12 or 13.
        return manager.createView(tag, ThemedReactContext(reactContext, activity), props(path), null, JSResponderHandler())
            .also { activity.setContentView(it) }
    }

    /** Runs the paused main looper in fake time while the player's threads work, until [done]. */
    private fun runUntil(fakeMillis: Long, done: () -> Boolean = { false }) {
        // The limit is in fake time. Each pass moves the clock 20 ms and sleeps 2 real ms, so
        // 60_000 fake ms is up to 3000 passes.
        val end = SystemClock.uptimeMillis() + fakeMillis
        while (!done() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    private fun names() = events.map { it.second }

    @Test
    fun goodStreamBuffersThenLoadsOnce() {
        // No codec and no display here: a pass-through H.264 decoder and a Surface stand in.
        val baseline = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileBaseline
            level = CodecProfileLevel.AVCLevel31
        }
        val capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64))
            .setProfileLevels(arrayOf(baseline)).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setCapabilities(capabilities.build()).build())
        // The decoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder("avc", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })

        val view = createView(11, "stream.m3u8")
        (view.getChildAt(0) as PlayerView).player!!.setVideoSurface(Surface(SurfaceTexture(false)))
        // After onLoad, two more fake seconds catch any extra event, so the equality below proves
        // onLoad comes exactly once.
        runUntil(60_000) { "onLoad" in names() }
        runUntil(2_000)

        val buffer = { isBuffering: Boolean -> Triple(11, "onBuffer", mapOf("isBuffering" to isBuffering)) }
        assertEquals(listOf(buffer(true), buffer(false), Triple(11, "onLoad", emptyMap())), events)
    }

    @Test
    fun missingStreamRetriesTwiceTwoSecondsApartThenErrorsAndIgnoresTheSameUrl() {
        val view = createView(12, "missing.m3u8")
        runUntil(60_000) { "onError" in names() }
        // Ten more seconds show that nothing follows onError.
        runUntil(10_000)

        // Each attempt is a new player that starts buffering; the third failure gives onError.
        assertEquals(listOf("onBuffer", "onBuffer", "onBuffer", "onError"), names())
        assertTrue(events.all { it.first == 12 } && events[3].third["message"].toString().isNotEmpty())
        // Of the gaps between the three onBuffer events, the first two must each be at least 2000
        // fake ms.
        assertTrue(eventTimes.zipWithNext { a, b -> b - a }.take(2).all { it >= 2_000 })

        // The same URL again must start nothing: the count stays at the four events above.
        manager.updateProperties(view, props("missing.m3u8"))
        runUntil(10_000)
        assertEquals(4, events.size)
    }

    @Test
    fun detachWhileARetryWaitsMakesNoFurtherAttemptUntilReattached() {
        val view = createView(13, "missing.m3u8")
        // Waits until the first retry is logged as scheduled, so the view is removed during that
        // wait.
        runUntil(30_000) { ShadowLog.getLogsForTag("PorterVideoNative").any { "retrying (1/2)" in it.msg } }

        val parent = view.parent as ViewGroup
        parent.removeView(view)
        runUntil(20_000)
        assertEquals(listOf("onBuffer"), names())

        // Re-attached with the same URL, the view rebuilds its player; the retry count carries on.
        parent.addView(view)
        runUntil(60_000) { "onError" in names() }
        assertEquals(listOf("onBuffer", "onBuffer", "onBuffer", "onError"), names())
    }

    @Test
    fun eventsOutsideAReactContextAreDroppedWithAWarning() {
        // No looper run follows, so the warning must be logged during setUrl itself.
        PorterVideoView(RuntimeEnvironment.getApplication()).setUrl(url("missing.m3u8"))

        assertTrue(ShadowLog.getLogsForTag("PorterVideoNative").any { "not ReactContext, skipping onBuffer" in it.msg })
    }
}
