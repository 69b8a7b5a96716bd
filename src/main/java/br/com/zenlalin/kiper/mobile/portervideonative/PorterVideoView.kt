/*
 * Shows a muted, autoplaying HLS stream inside a React Native view and reports `onLoad`,
 * `onBuffer` and `onError` events to JS. `setUrl` records the URL and resets the state.
 * `setupPlayer` then releases any old ExoPlayer, builds a new one with custom buffering and binds
 * it to an embedded `PlayerView`. The shared `playerListener` turns player callbacks into events.
 * `onLoad` fires once per player build, only after the first frame has rendered and playback is
 * running. Errors trigger delayed rebuilds on the main-thread handler until the retry budget runs
 * out. Detaching from the window releases the player, and attaching again resumes it or rebuilds
 * it.
 */
package br.com.zenlalin.kiper.mobile.portervideonative

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import d4.a_2

class PorterVideoView(context: Context) : FrameLayout(context) {

    companion object {
        private const val TAG = "PorterVideoNative"

        private val logger: a_2 by lazy {
            a_2.a_3()
                .g(TAG)
                .f(false)
                .a()
        }
    }

    /**
     * Retry budget per URL: with 2, the first and second errors each schedule a rebuild (count
     * becomes 1, then 2), and the third error emits `onError`.
     */
    private val maxRetries = 2
    private var retryCount = 0

    private var player: ExoPlayer? = null
    /**
     * The view shows video only, with no playback controls. The whole frame fits inside the
     * bounds, and the leftover area is black.
     */
    private val playerView: PlayerView = PlayerView(context).apply {
        useController = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setBackgroundColor(Color.BLACK)
    }

    private var currentUrl: String? = null
    /**
     * This is the start time of the current build, set in `setupPlayer`; every "elapsed" value in
     * the logs is measured from it.
     */
    private var startTimeMillis: Long = 0
    /**
     * `layerReady` records that the first frame has rendered. `loadFired` stops `onLoad` from
     * being sent twice for the same player build.
     */
    private var layerReady = false
    private var loadFired = false
    /**
     * This flag is true between a BUFFERING state and the next READY, so each `onBuffer(true)` is
     * paired with one `onBuffer(false)`.
     */
    private var buffering = false
    /**
     * This handler runs on the main thread and carries the delayed retry runnables;
     * `releasePlayer` clears all of them.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // The listener collects the raw event flags carried by this callback batch, for
            // logging only.
            val eventNames = (0 until events.size()).map { events.get(it) }
            Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onEvents | count=${events.size()} flags=$eventNames")
        }

        override fun onTracksChanged(tracks: Tracks) {
            val elapsed = System.currentTimeMillis() - startTimeMillis
            // Format of the first selected track in the selected video group, if any
            val videoFormat = tracks.groups
                .firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
                ?.let { g ->
                    (0 until g.length)
                        .firstOrNull { g.isTrackSelected(it) }
                        ?.let { i ->
                            val f = g.getTrackFormat(i)
                            "${f.width}x${f.height} bitrate=${f.bitrate}"
                        }
                } ?: "none"
            Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onTracksChanged | elapsed=${elapsed}ms videoFormat=$videoFormat")
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onIsPlayingChanged | isPlaying=$playing")
            // Playback starting is one of the two triggers for `onLoad`; the other is the first
            // rendered frame, and whichever of the two comes last emits the event.
            if (playing) checkAndFireLoad()
        }

        override fun onPlaybackStateChanged(state: Int) {
            val stateName = when (state) {
                Player.STATE_IDLE -> "IDLE"
                Player.STATE_BUFFERING -> "BUFFERING"
                Player.STATE_READY -> "READY"
                Player.STATE_ENDED -> "ENDED"
                else -> "UNKNOWN($state)"
            }
            Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onPlaybackStateChanged | state=$stateName")
            // Only the BUFFERING and READY states affect events. IDLE and ENDED leave `buffering`
            // unchanged, so an `onBuffer(true)` stays open until the next READY.
            when (state) {
                Player.STATE_BUFFERING -> {
                    if (!buffering) {
                        buffering = true
                        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onBuffer(true) emitted")
                        logger.f("<<PORTER-VIDEO-NATIVE>> [Android] onBuffer", null, mapOf("is_buffering" to true))
                        emitOnBuffer(true)
                    }
                }
                Player.STATE_READY -> {
                    if (buffering) {
                        buffering = false
                        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onBuffer(false) emitted | buffering resolved")
                        logger.f("<<PORTER-VIDEO-NATIVE>> [Android] onBuffer", null, mapOf("is_buffering" to false))
                        emitOnBuffer(false)
                    }
                }
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val elapsed = System.currentTimeMillis() - startTimeMillis
            Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onVideoSizeChanged | elapsed=${elapsed}ms width=${videoSize.width} height=${videoSize.height}")
        }

        override fun onRenderedFirstFrame() {
            val elapsed = System.currentTimeMillis() - startTimeMillis
            Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onRenderedFirstFrame | elapsed=${elapsed}ms")
            // The listener marks the frame as rendered before checking, so if playback is already
            // running, `onLoad` fires right here.
            layerReady = true
            checkAndFireLoad()
        }

        override fun onPlayerError(error: PlaybackException) {
            val code = error.errorCode
            val msg = error.message ?: "Unknown player error (code=$code)"
            Log.e(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onPlayerError | errorCode=$code message=$msg retryCount=$retryCount/$maxRetries")
            logger.m("<<PORTER-VIDEO-NATIVE>> [Android] onPlayerError", null, mapOf("error_code" to code, "error_message" to msg, "retry_count" to retryCount, "max_retries" to maxRetries))
            // A retry rebuilds the whole player through `setupPlayer`, not `setUrl`, so
            // `retryCount` keeps growing across rebuilds of the same URL.
            if (retryCount < maxRetries) {
                retryCount++
                Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] retrying ($retryCount/$maxRetries) after error")
                // The URL is read when the delayed runnable runs, 2000 ms later. Because `setUrl`
                // and detach call `releasePlayer`, a pending retry is cancelled if either happens
                // first.
                handler.postDelayed({
                    currentUrl?.let { setupPlayer(it) }
                }, 2000)
            } else {
                Log.e(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] max retries reached, firing onError")
                emitOnError(msg)
            }
        }
    }

    init {
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] init | PlayerView created resizeMode=FIT")
    }

    fun setUrl(url: String) {
        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] setUrl | url=$url currentUrl=$currentUrl")
        // A repeated prop value with the same URL does not restart playback or reset the retry
        // budget.
        if (url == currentUrl) {
            Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] setUrl | same url, skipping")
            return
        }
        currentUrl = url
        loadFired = false
        layerReady = false
        buffering = false
        // The retry budget is reset here and nowhere else, so it resets only when a different URL
        // is set.
        retryCount = 0
        setupPlayer(url)
    }

    private fun setupPlayer(url: String) {
        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] setupPlayer | url=$url")

        // Each build resets the timing and event flags and releases the previous player. As a
        // result, the old listener and any pending retry cannot fire against the new build.
        startTimeMillis = System.currentTimeMillis()
        loadFired = false
        layerReady = false
        buffering = false
        releasePlayer()

        // Redirects are followed even when they switch between HTTP and HTTPS.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)

        val hlsMediaSource = HlsMediaSource.Factory(httpDataSourceFactory)
            .createMediaSource(MediaItem.fromUri(url))

        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] HlsMediaSource created | url=$url")
        logger.f("<<PORTER-VIDEO-NATIVE>> [Android] setupPlayer", null, mapOf("url" to url))

        // The arguments are the min and max buffer (both 50 s), the buffer needed to start
        // playback (6 s), and the buffer needed to resume after a rebuffer (6 s).
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                50_000,
                50_000,
                6_000,
                6_000,
            )
            .build()

        val newPlayer = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build()
            .apply {
                // The player is muted and starts playing by itself as soon as it is prepared.
                volume = 0f
                playWhenReady = true
                addListener(playerListener)
            }

        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] ExoPlayer created | volume=0 playWhenReady=true")

        newPlayer.setMediaSource(hlsMediaSource)
        newPlayer.prepare()

        // The new player is attached to the view and stored only after `prepare()`; the field
        // stays null between `releasePlayer` and this point.
        playerView.player = newPlayer
        player = newPlayer

        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] player.prepare() called")
    }

    private fun checkAndFireLoad() {
        val elapsed = System.currentTimeMillis() - startTimeMillis
        val videoSize = player?.videoSize
        val isPlayingActual = player?.isPlaying
        val w = videoSize?.width
        val h = videoSize?.height

        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] checkAndFireLoad | elapsed=${elapsed}ms layerReady=$layerReady loadFired=$loadFired isPlaying=$isPlayingActual videoSize=${w}x${h}")

        // All three conditions must hold: the frame has rendered, no `onLoad` has been sent for
        // this build, and the player reports that it is playing. A null player counts as not
        // playing.
        if (layerReady && !loadFired && player?.isPlaying == true) {
            loadFired = true
            Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onLoad emitted | elapsed=${elapsed}ms videoSize=${w}x${h}")
            logger.f("<<PORTER-VIDEO-NATIVE>> [Android] onLoad", null, mapOf("elapsed_ms" to elapsed, "width" to (videoSize?.width ?: 0), "height" to (videoSize?.height ?: 0)))
            emitOnLoad()
        }
    }

    private fun emitOnLoad() {
        // `onLoad` carries an empty payload; the size and elapsed time only go to the logs.
        val event = Arguments.createMap()
        emitEvent("onLoad", event)
    }

    private fun emitOnBuffer(isBuffering: Boolean) {
        val event = Arguments.createMap().apply {
            putBoolean("isBuffering", isBuffering)
        }
        emitEvent("onBuffer", event)
    }

    private fun emitOnError(errorMessage: String) {
        val event = Arguments.createMap().apply {
            putString("message", errorMessage)
        }
        emitEvent("onError", event)
    }

    private fun emitEvent(name: String, event: WritableMap) {
        // Events need a ReactContext to reach JS; in any other context they are dropped with a
        // warning.
        val reactContext = context as? ReactContext
        if (reactContext == null) {
            Log.w(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] emitEvent | context is not ReactContext, skipping $name")
            return
        }
        try {
            // The event is sent to the JS view whose tag equals this view's `id`. Exceptions are
            // caught and only logged, so a failed emit never interrupts the player.
            reactContext
                .getJSModule(RCTEventEmitter::class.java)
                ?.receiveEvent(id, name, event)
        } catch (e: Exception) {
            Log.e(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] emitEvent | exception for $name: ${e.message}")
        }
    }

    private fun releasePlayer() {
        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] releasePlayer")
        // The handler is cleared first, so retries scheduled for the old player do not run after
        // it is released.
        handler.removeCallbacksAndMessages(null)
        player?.apply {
            removeListener(playerListener)
            stop()
            release()
        }
        player = null
        playerView.player = null
    }

    /**
     * Leaving the window frees the decoder and network resources. `currentUrl` is kept, so
     * `onAttachedToWindow` can rebuild playback.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onDetachedFromWindow")
        releasePlayer()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d(TAG, "<<PORTER-VIDEO-NATIVE>> [Android] onAttachedToWindow | currentUrl=$currentUrl")
        // Resumes a player that still exists; after a detach released it, rebuilds it for the current URL.
        if (player != null) player?.play() else currentUrl?.let { setupPlayer(it) }
    }
}
