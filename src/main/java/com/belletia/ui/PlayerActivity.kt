/*
 * Runs a full-screen ExoPlayer screen that plays one source at a time: a direct URL, a list of
 * language variants, or a list of episodes that each have their own variants, all read from intent
 * extras written by the companion builders. Every load goes through loadNativeVideo, which
 * releases the previous player, resets the per-load flags, stores a retry closure and starts a
 * 30-second startup watchdog. Listener callbacks ignore events from any player that is no longer
 * current. Track queries rebuild the language and CC buttons and their focus links, and one
 * main-thread handler schedules hiding of the top chrome. D-pad keys move focus between the top
 * buttons, the central transport controls and the timeline.
 */
package com.belletia.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

import com.belletia.R
import com.belletia.tmv.EpisodeInfo
import com.belletia.tmv.NativePlaybackPolicy
import com.belletia.tmv.TmvAccessInfo
import com.belletia.tmv.TmvJson
import com.belletia.tmv.TmvVariant

import org.json.JSONArray

import java.util.WeakHashMap

/**
 * Extends TmvBaseActivity. It sets accessHeartbeatIntervalMs and overrides the two account hooks
 * so that playback stops before the base handling runs.
 */
class PlayerActivity : TmvBaseActivity() {

    /**
     * One playable track from the player's Tracks. group and index together build a
     * TrackSelectionOverride. language is normalized through NativePlaybackPolicy.language.
     * selected copies the player's selection at query time, so an instance is out of date after
     * any track change.
     */
    private data class NativeTrack(
        val group: TrackGroup,
        val index: Int,
        val label: String,
        val language: String,
        val selected: Boolean
    )

    private lateinit var playerRoot: FrameLayout
    private lateinit var playerView: PlayerView
    private lateinit var loading: View
    private lateinit var playerChrome: View
    /**
     * Main-looper handler shared by the watchdog and chrome-hide runnables. The reload, error,
     * account-stop, onStop and destroy paths all remove both callbacks from it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null between release and rebuild. Listeners compare it by identity with their own player, so
     * callbacks from a released instance are dropped.
     */
    private var player: ExoPlayer? = null
    private var errorDialog: AlertDialog? = null
    /**
     * Run by the error dialog's retry button. Each call to loadVariant or loadNativeVideo replaces
     * it, and the account-stop and destroy paths clear it.
     */
    private var retryPlayback: (() -> Unit)? = null

    private var episodes: List<EpisodeInfo> = emptyList()
    /**
     * -1 when there is no episode list. Otherwise onCreate clamps it into the list's index range.
     */
    private var currentEpisodeIndex = -1
    private var variants: List<TmvVariant> = emptyList()
    /**
     * Index into variants. onCreate and switchEpisode set it directly, and loadVariant sets it
     * only after the index is confirmed to exist.
     */
    private var currentVariant = 0
    private var directUrl: String = ""
    /**
     * These tags are the track selector's preferred audio language and preferred text language.
     * Picking a track updates them, and loading a non-HLS variant also updates the audio tag.
     */
    private var preferredAudioLanguage = "pt-BR"
    private var preferredSubtitleLanguage = "pt-BR"
    private var subtitlesEnabled = false
    /**
     * Null until the user picks a text track or turns subtitles off. After that it overrides each
     * source's subtitleDefault on every later load, including other episodes.
     */
    private var subtitlePreferenceOverride: Boolean? = null
    /**
     * loadNativeVideo resets these per-load flags. playbackErrorShown limits each load to one
     * dialog. firstFrameRendered disarms the watchdog. playbackStarted gates chrome auto-hide.
     * episodeEndHandled makes end-of-stream handling run only once.
     */
    private var playbackErrorShown = false
    private var playbackStarted = false
    private var firstFrameRendered = false
    private var episodeEndHandled = false
    /**
     * Start position of the current load. Retry and variant switches fall back to it when no
     * player can report currentPosition.
     */
    private var lastPositionMs = 0L
    /**
     * Five-second value for the base activity's heartbeat interval property.
     */
    override val accessHeartbeatIntervalMs = 5_000L

    /**
     * Hides the chrome only once playback has started, so the title and buttons stay visible while
     * loading or after an error.
     */
    private val hideChromeRunnable = Runnable {
        if (playbackStarted && !isFinishing) hidePlayerChrome()
    }

    /**
     * Posted for 30 seconds after each load and whenever playWhenReady turns true. It shows the
     * error dialog only if no frame has been rendered by the time it fires.
     */
    private val startupWatchdog = Runnable {
        if (!firstFrameRendered && !isFinishing) {
            showPlaybackError("O vídeo está demorando para iniciar. Você pode tentar novamente.")
        }
    }

    /**
     * Reads the extras in this order: the episodes JSON first, and the variants JSON only when no
     * episodes were given. A non-blank DIRECT_URL wins over both when loading starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterImmersiveMode()
        setContentView(R.layout.activity_player_tmv)

        playerRoot = findViewById(R.id.playerRoot)
        playerView = findViewById(R.id.playerView)
        loading = findViewById(R.id.playerLoading)
        playerChrome = findViewById(R.id.playerChrome)
        val title: TextView = findViewById(R.id.playerTitle)
        title.text = intent.getStringExtra("TITLE").orEmpty()
        findViewById<View>(R.id.back).setOnClickListener { finish() }

        directUrl = intent.getStringExtra("DIRECT_URL").orEmpty()
        val episodesJson = intent.getStringExtra("EPISODES").orEmpty()
        if (episodesJson.isNotBlank()) {
            episodes = TmvJson.episodes(JSONArray(episodesJson))
            // Clamped so a stale or negative index still falls in range. With an empty list the
            // range is 0..0, getOrNull below returns null, and variants stays empty.
            currentEpisodeIndex = intent.getIntExtra("EPISODE_INDEX", 0)
                .coerceIn(0, episodes.lastIndex.coerceAtLeast(0))
            val selected = episodes.getOrNull(currentEpisodeIndex)
            if (selected != null) {
                variants = selected.variants
                updateEpisodeTitle(selected)
            }
        } else {
            val variantsJson = intent.getStringExtra("VARIANTS").orEmpty()
            // If neither list is given, variants stays empty. loadVariant below then shows the
            // no-source error, unless a direct URL is present.
            if (variantsJson.isNotBlank()) variants = TmvJson.variants(JSONArray(variantsJson))
        }

        // Prefere a variante "br" quando existir.
        currentVariant = variants.indexOfFirst { it.code.equals("br", true) }
            .takeIf { it >= 0 } ?: 0
        // Shown only when there is more than one episode to choose from.
        findViewById<Button>(R.id.episodesButton).apply {
            visibility = if (episodes.size > 1) View.VISIBLE else View.GONE
            setOnClickListener { chooseEpisode() }
        }
        // This first visibility check counts variants only. refreshTrackControls later also shows
        // the button when the stream has more than one audio track.
        findViewById<Button>(R.id.languageButton).apply {
            visibility = if (variants.size > 1) View.VISIBLE else View.GONE
            setOnClickListener { chooseLanguage() }
        }
        findViewById<Button>(R.id.ccButton).setOnClickListener { toggleSubtitles() }
        setupTvFocusNavigation()
        // The chrome stays up with no hide timer until the first frame sets playbackStarted.
        showPlayerChrome(scheduleHide = false)

        // Starts at position zero in either mode.
        if (directUrl.isNotBlank()) loadDirect(directUrl, 0L)
        else loadVariant(currentVariant, 0L)
    }

    /**
     * Uses the legacy systemUiVisibility flags. With sticky immersive mode a swipe shows the
     * system bars only for a short time. onWindowFocusChanged reapplies the flags each time the
     * window regains focus, for example after a dialog closes.
     */
    private fun enterImmersiveMode() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersiveMode()
    }

    /**
     * A direct URL has no extension and no side-loaded subtitle. The MIME type comes only from the
     * URL, and subtitlesEnabled falls back to the user's override, or false.
     */
    private fun loadDirect(url: String, position: Long) {
        loadNativeVideo(
            mediaUrl = url,
            extension = "",
            subtitleUrl = "",
            subtitleLanguage = preferredSubtitleLanguage,
            subtitleLabel = "Português",
            subtitleDefault = false,
            positionMs = position
        )
    }

    /**
     * Resolves the variant's best source and subtitle fields, then hands them to loadNativeVideo.
     * The retry closure is set first, so even a failure here can be retried.
     */
    private fun loadVariant(index: Int, position: Long) {
        // showPlaybackError returns Unit, so each missing-source case shows the message and exits.
        // Until loadNativeVideo sets its own, retry tries this variant again, not the last load's
        // source.
        retryPlayback = { playbackErrorShown = false; loadVariant(index, position) }
        val selected = variants.getOrNull(index) ?: return showPlaybackError("Este vídeo ainda não possui uma fonte disponível.")
        currentVariant = index
        val source = selected.bestSource() ?: return showPlaybackError("Este vídeo ainda não possui uma fonte disponível.")
        val mediaUrl = source.resolvedUrl()
        if (mediaUrl.isBlank()) return showPlaybackError("Este vídeo ainda não possui uma fonte disponível.")
        // Only when the policy does not classify the source as HLS does the variant's code replace
        // the preferred audio language, and a blank mapping keeps the old value. HLS loads keep
        // the existing preference for choosing among in-stream audio tracks.
        if (!NativePlaybackPolicy.isHls(mediaUrl, source.extension)) {
            preferredAudioLanguage = NativePlaybackPolicy.language(selected.code).ifBlank { preferredAudioLanguage }
        }
        loadNativeVideo(
            mediaUrl = mediaUrl,
            extension = source.extension,
            subtitleUrl = selected.subtitleUrl,
            subtitleLanguage = selected.subtitleLanguage,
            subtitleLabel = selected.subtitleLabel,
            subtitleDefault = selected.subtitleDefault,
            positionMs = position
        )
    }

    /**
     * Single entry point for starting playback. It tears down the old player and dialog, resets
     * per-load state, builds a media item and a fresh ExoPlayer, then arms the watchdog. The retry
     * closure captures these parameters, so a retry replays exactly this source.
     */
    private fun loadNativeVideo(
        mediaUrl: String,
        extension: String,
        subtitleUrl: String,
        subtitleLanguage: String,
        subtitleLabel: String,
        subtitleDefault: Boolean,
        positionMs: Long
    ) {
        handler.removeCallbacks(startupWatchdog)
        handler.removeCallbacks(hideChromeRunnable)
        errorDialog?.dismiss()
        // The old player is released before the new one is assigned. Any late callback from it
        // then fails its listener's identity check.
        releaseNativePlayer()
        playbackErrorShown = false
        playbackStarted = false
        firstFrameRendered = false
        episodeEndHandled = false
        lastPositionMs = positionMs.coerceAtLeast(0L)
        // Example: the user earlier turned subtitles off (override false) and the new source has
        // subtitleDefault true, so subtitles start disabled.
        subtitlesEnabled = subtitlePreferenceOverride ?: subtitleDefault
        // Reads the live position when a player exists, so a retry resumes where playback stopped
        // rather than at the original start. Once the player is released, it falls back to
        // lastPositionMs.
        retryPlayback = {
            val currentPosition = player?.currentPosition?.coerceAtLeast(0L) ?: lastPositionMs
            loadNativeVideo(
                mediaUrl = mediaUrl,
                extension = extension,
                subtitleUrl = subtitleUrl,
                subtitleLanguage = subtitleLanguage,
                subtitleLabel = subtitleLabel,
                subtitleDefault = subtitleDefault,
                positionMs = currentPosition
            )
        }

        playerView.visibility = View.VISIBLE
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.controllerAutoShow = true
        playerView.controllerHideOnTouch = true
        playerView.controllerShowTimeoutMs = 4_000
        // The loading text depends on whether this load resumes from a position greater than zero.
        showLoading(if (positionMs > 0L) "Retomando vídeo…" else "Abrindo vídeo…")

        val mediaItem = MediaItem.Builder()
            .setUri(mediaUrl)
            .apply {
                // The MIME type is set only when the policy returns one. Otherwise ExoPlayer
                // infers the format from the URI.
                NativePlaybackPolicy.mimeType(mediaUrl, extension)?.let { setMimeType(it) }
                if (subtitleUrl.isNotBlank()) {
                    // Query and fragment are removed before the extension check, so a URL such as
                    // x.srt?t=1 is read as SubRip. Every other subtitle URL is treated as WebVTT.
                    val subtitleMime = if (subtitleUrl.substringBefore('?').substringBefore('#')
                            .endsWith(".srt", ignoreCase = true)
                    ) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT
                    // The default selection flag follows subtitlesEnabled, so the side-loaded
                    // track is preferred when subtitles start on.
                    setSubtitleConfigurations(
                        listOf(
                            MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                                .setMimeType(subtitleMime)
                                .setLanguage(subtitleLanguage)
                                .setLabel(subtitleLabel)
                                .setSelectionFlags(if (subtitlesEnabled) C.SELECTION_FLAG_DEFAULT else 0)
                                .build()
                        )
                    )
                }
            }
            .build()

        // A new player is built for every load. Nothing carries over from the previous source
        // except the language preferences.
        val activePlayer = ExoPlayer.Builder(this).build()
        player = activePlayer
        playerView.player = activePlayer
        // Ignores styles and font sizes embedded in the subtitle file and forces yellow text with
        // a black outline. The text size is a fraction of the view height, about 56 px on a 1080
        // px tall view.
        playerView.subtitleView?.apply {
            setApplyEmbeddedStyles(false)
            setApplyEmbeddedFontSizes(false)
            setStyle(
                CaptionStyleCompat(
                    Color.rgb(255, 212, 0),
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.BLACK,
                    Typeface.create("sans-serif", Typeface.NORMAL)
                )
            )
            setFractionalTextSize(0.052f)
        }
        // Each callback first checks that its own player is still the current one, so queued
        // events from a released player cannot change the new load's state.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (player !== activePlayer) return
                if (playbackState == Player.STATE_ENDED) {
                    handler.removeCallbacks(startupWatchdog)
                    hideLoading()
                    // Runs once per load because handleEpisodeEnded checks and sets
                    // episodeEndHandled.
                    handleEpisodeEnded()
                }
            }

            override fun onRenderedFirstFrame() {
                if (player !== activePlayer) return
                firstFrameRendered = true
                playbackStarted = true
                handler.removeCallbacks(startupWatchdog)
                hideLoading()
                scheduleChromeHide()
            }

            // Pausing cancels the watchdog. Resuming before the first frame restarts a full 30
            // seconds, so time spent paused does not count toward the startup limit.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (player !== activePlayer) return
                handler.removeCallbacks(startupWatchdog)
                if (playWhenReady && !firstFrameRendered && !playbackErrorShown) {
                    handler.postDelayed(startupWatchdog, 30_000L)
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                if (player !== activePlayer) return
                // Track lists change after prepare and after selection changes, so the buttons are
                // rebuilt each time.
                refreshTrackControls()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (player !== activePlayer) return
                showPlaybackError("Não foi possível abrir este vídeo. Tente novamente ou escolha outro título.")
            }
        }

        activePlayer.addListener(listener)
        // Disables the text track type while subtitles are off. setSelectUndeterminedTextLanguage
        // lets a text track with no language tag still be chosen once they are on.
        activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(preferredAudioLanguage)
            .setPreferredTextLanguage(preferredSubtitleLanguage)
            .setSelectUndeterminedTextLanguage(true)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
            .build()
        // Runs before prepare, while currentTracks is still empty. This hides CC and sets
        // subtitlesEnabled to false until onTracksChanged reports real tracks.
        refreshTrackControls()

        // Starts at the clamped position stored above.
        activePlayer.setMediaItem(mediaItem, lastPositionMs)
        activePlayer.prepare()
        activePlayer.playWhenReady = true

        // Deferred to a later main-loop pass, after the player is attached to the view, so the
        // focus setup walks the controller's views at that point.
        playerView.post {
            configureNativeTimelineFocus()
            configureNativeControlFocus()
        }

        // Removing before posting keeps exactly one pending watchdog.
        handler.removeCallbacks(startupWatchdog)
        handler.postDelayed(startupWatchdog, 30_000L)
    }

    /**
     * Flattens every group of the requested type into one list and drops tracks the device reports
     * as unsupported. index stays the position inside its own group. Example: two audio groups of
     * two tracks, with one unsupported, give three entries. Returns an empty list when there is no
     * player.
     */
    private fun nativeTracks(trackType: Int): List<NativeTrack> {
        val groups = player?.currentTracks?.groups.orEmpty().filter { it.type == trackType }
        return groups.flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { index ->
                val format = group.getTrackFormat(index)
                val language = NativePlaybackPolicy.language(format.language.orEmpty())
                NativeTrack(
                    group = group.mediaTrackGroup,
                    index = index,
                    label = format.label?.takeIf { it.isNotBlank() } ?: NativePlaybackPolicy.languageLabel(language),
                    language = language,
                    selected = group.isTrackSelected(index)
                )
            }
        }
    }

    /**
     * Sets button visibility and subtitlesEnabled from what the player actually selected, so the
     * CC label shows the real state rather than the requested one. It then rewires left/right
     * focus, because a button may have appeared or disappeared.
     */
    private fun refreshTrackControls() {
        val audioTracks = nativeTracks(C.TRACK_TYPE_AUDIO)
        val textTracks = nativeTracks(C.TRACK_TYPE_TEXT)
        findViewById<Button>(R.id.languageButton).apply {
            visibility = if (audioTracks.size > 1 || variants.size > 1) View.VISIBLE else View.GONE
        }
        findViewById<Button>(R.id.ccButton).apply { visibility = if (textTracks.isNotEmpty()) View.VISIBLE else View.GONE }
        subtitlesEnabled = textTracks.any { it.selected }
        updateLanguageButton()
        updateCcButton()
        wirePlayerFocusGraph()
    }

    /**
     * Null turns subtitles off by disabling the text type. A track clears earlier text overrides,
     * enables the type and pins that exact track. Either choice is saved in
     * subtitlePreferenceOverride for later loads.
     */
    private fun selectTextTrack(track: NativeTrack?) {
        val activePlayer = player ?: return
        subtitlePreferenceOverride = track != null
        subtitlesEnabled = track != null
        val builder = activePlayer.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, track == null)
        if (track != null) {
            // A track with a blank language keeps the earlier preference.
            preferredSubtitleLanguage = track.language.ifBlank { preferredSubtitleLanguage }
            builder
                .setPreferredTextLanguage(preferredSubtitleLanguage)
                .setOverrideForType(TrackSelectionOverride(track.group, listOf(track.index)))
        }
        activePlayer.trackSelectionParameters = builder.build()
        updateCcButton()
    }

    private fun showPlaybackError(message: String) {
        // At most one error dialog per load. The flag is reset by loadNativeVideo, and by the retry
        // of a variant without a source.
        if (playbackErrorShown || isFinishing || isDestroyed) return
        playbackErrorShown = true
        handler.removeCallbacks(startupWatchdog)
        handler.removeCallbacks(hideChromeRunnable)
        // Pauses rather than releases, so the retry closure can still read currentPosition from
        // this player.
        player?.pause()
        hideLoading()
        showPlayerChrome(scheduleHide = false)
        // Kept in a field so a new load, an account stop or onDestroy can dismiss it.
        errorDialog = AlertDialog.Builder(this)
            .setTitle("Reprodução")
            .setMessage(message)
            .setPositiveButton("Tentar novamente") { _, _ -> retryPlayback?.invoke() }
            .setNegativeButton("Voltar") { _, _ -> finish() }
            .show()
    }

    private fun inactiveButtonTint(): ColorStateList? =
        ContextCompat.getColorStateList(this, R.color.tmv_button_tint)

    /**
     * A red tint marks a non-default state: a non-Portuguese language on the language button, or
     * subtitles on for CC. Otherwise the button uses the tint list from resources.
     */
    private fun Button.setPersistentButtonState(active: Boolean) {
        backgroundTintList = if (active) ColorStateList.valueOf(ContextCompat.getColor(this@PlayerActivity, R.color.tmv_red)) else inactiveButtonTint()
    }

    /**
     * Chooses the label as follows. With several variants and at most one in-stream audio track,
     * the variant label wins. Otherwise it uses the selected audio track's label, then the
     * variant's label, then a generic word. Example: an HLS stream with two audio tracks and the
     * second selected shows that track's label.
     */
    private fun updateLanguageButton() {
        val audioTracks = nativeTracks(C.TRACK_TYPE_AUDIO)
        val selectedAudio = audioTracks.firstOrNull { it.selected }
        val variant = variants.getOrNull(currentVariant)
        val label = when {
            variants.size > 1 && audioTracks.size <= 1 -> variant?.label ?: "Idioma"
            selectedAudio != null -> selectedAudio.label
            variant != null -> variant.label
            else -> "Idioma"
        }
        val languageCode = selectedAudio?.language ?: NativePlaybackPolicy.language(variant?.code.orEmpty())
        // Active means a known language that does not start with pt. For example, en is tinted
        // red, while pt-BR or a blank code is not.
        val active = languageCode.isNotBlank() && !languageCode.startsWith("pt", true)
        findViewById<Button>(R.id.languageButton).apply {
            text = "Idioma: $label"
            setPersistentButtonState(active)
        }
    }

    /**
     * Text and tint both follow subtitlesEnabled, which selectTextTrack and refreshTrackControls
     * keep up to date.
     */
    private fun updateCcButton() {
        findViewById<Button>(R.id.ccButton).apply {
            text = if (subtitlesEnabled) "CC: Ligada" else "CC: Desligada"
            setPersistentButtonState(subtitlesEnabled)
        }
    }

    /**
     * Kept in layout order: back, episodes, language, CC. Hidden buttons are dropped, so focus
     * links skip them.
     */
    private fun visibleTopControls(): List<View> =
        listOf(
            findViewById<View>(R.id.back),
            findViewById<View>(R.id.episodesButton),
            findViewById<View>(R.id.languageButton),
            findViewById<View>(R.id.ccButton)
        ).filter { it.visibility == View.VISIBLE }

    /**
     * Chains the visible top buttons from left to right. The first button points left to itself
     * and the last points right to itself, so focus stops at the ends instead of leaving the row.
     * With only back and CC visible, back's right is CC and CC's left is back.
     */
    private fun wirePlayerFocusGraph() {
        val controls = visibleTopControls()
        controls.forEachIndexed { index, control ->
            control.isFocusable = true
            control.isFocusableInTouchMode = true
            control.nextFocusLeftId = controls.getOrNull(index - 1)?.id ?: control.id
            control.nextFocusRightId = controls.getOrNull(index + 1)?.id ?: control.id
        }
    }

    /**
     * Hidden buttons are skipped. With one variant, one audio track and one episode, focus lands
     * on CC when it is visible, and otherwise on back.
     */
    private fun focusTopPlayerControl() {
        // Foca o primeiro botão visível do topo, nesta ordem de preferência.
        val candidates = listOf(R.id.languageButton, R.id.episodesButton, R.id.ccButton, R.id.back)
        candidates.mapNotNull { findViewById<View>(it) }
            .firstOrNull { it.visibility == View.VISIBLE }
            ?.requestFocus()
    }

    /**
     * Rewind, play/pause and fast-forward from the Media3 controller layout, limited to those that
     * exist and are visible.
     */
    private fun nativeCentralControls(): List<View> =
        listOf(
            androidx.media3.ui.R.id.exo_rew,
            androidx.media3.ui.R.id.exo_play_pause,
            androidx.media3.ui.R.id.exo_ffwd
        ).mapNotNull { playerView.findViewById<View>(it) }
            .filter { it.visibility == View.VISIBLE }

    /**
     * Shows the controller first so its buttons can take focus. It prefers play/pause, then the
     * first visible central control, and returns whether focus actually moved.
     */
    private fun focusNativeCentralControl(): Boolean {
        playerView.showController()
        val controls = nativeCentralControls()
        val target = controls.firstOrNull { it.id == androidx.media3.ui.R.id.exo_play_pause }
            ?: controls.firstOrNull()
        return target?.requestFocus() == true
    }

    /**
     * Falls back in order: central control, then timeline, then the player view itself.
     */
    private fun focusVideoSurface() {
        if (!focusNativeCentralControl()) {
            val progress = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_progress)
            if (progress?.requestFocus() != true) {
                playerView.requestFocus()
            }
        }
    }

    /**
     * Remembers each decorated control's original background so its focus ring can be removed.
     * Weak keys let views that the controller drops be garbage collected.
     */
    private val nativeControlBackgrounds = WeakHashMap<View, Drawable?>()

    /**
     * Makes the seek bar focusable and stretches it vertically in the accent color while it has
     * focus. Returns early when the controller layout has no exo_progress view.
     */
    private fun configureNativeTimelineFocus() {
        val timeline = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_progress) ?: return
        timeline.isFocusable = true
        timeline.isFocusableInTouchMode = true
        timeline.setOnFocusChangeListener { focused, hasFocus ->
            focused.animate().scaleY(if (hasFocus) 1.32f else 1f).setDuration(90).start()
            val accent = if (hasFocus) ContextCompat.getColor(this, R.color.tmv_red) else Color.WHITE
            // The colors are set by reflection with failures swallowed, so a time bar without
            // these setters keeps its own colors.
            runCatching { focused.javaClass.getMethod("setPlayedColor", Int::class.javaPrimitiveType).invoke(focused, accent) }
            runCatching { focused.javaClass.getMethod("setScrubberColor", Int::class.javaPrimitiveType).invoke(focused, accent) }
            if (hasFocus) {
                playerView.showController()
                showPlayerChrome()
            }
        }
        // D-pad up from the timeline goes to the central controls, and only if none can take focus
        // does it go to the top row.
        timeline.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                showPlayerChrome()
                if (!focusNativeCentralControl()) focusTopPlayerControl()
                true
            } else false
        }
    }

    /**
     * Walks the controller to add focus rings, then links the central buttons into a row with
     * closed ends, like the top row. Up jumps to the top buttons and down to the timeline. Down
     * returns false when the timeline cannot take focus, so default navigation handles the key.
     */
    private fun configureNativeControlFocus() {
        val timeline = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_progress)
        val density = resources.displayMetrics.density
        visitNativeControl(timeline, density, playerView)

        val centralControls = nativeCentralControls()
        centralControls.forEachIndexed { index, control ->
            control.nextFocusLeftId = centralControls.getOrNull(index - 1)?.id ?: control.id
            control.nextFocusRightId = centralControls.getOrNull(index + 1)?.id ?: control.id
            control.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) false
                else when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        showPlayerChrome()
                        focusTopPlayerControl()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        showPlayerChrome()
                        timeline?.requestFocus() == true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Recursive walk of the view tree. Only clickable leaf views other than the timeline and the
     * player view get focusability and a ring. ViewGroups are only descended into, never
     * decorated.
     */
    private fun visitNativeControl(timeline: View?, density: Float, view: View) {
        if (view !== timeline && view !== playerView && view !is ViewGroup && view.isClickable) {
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            // Only the first capture is kept. This walk runs again on every load, and a control
            // that still shows its ring at that moment must not have the ring saved as its
            // original background.
            if (!nativeControlBackgrounds.containsKey(view)) nativeControlBackgrounds[view] = view.background
            view.setOnFocusChangeListener { focused, hasFocus ->
                focused.animate().scaleX(if (hasFocus) 1.10f else 1f).scaleY(if (hasFocus) 1.10f else 1f).setDuration(90).start()
                if (hasFocus) {
                    focused.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 24f * density
                        setColor(Color.TRANSPARENT)
                        // The stroke is 3 dp with a 2 px minimum. At density 2.0 it is 6 px. At
                        // density 0.5 it computes 1 px, which is raised to 2.
                        setStroke((3f * density).toInt().coerceAtLeast(2), ContextCompat.getColor(this@PlayerActivity, R.color.tmv_red))
                    }
                    showPlayerChrome()
                } else {
                    focused.background = nativeControlBackgrounds[focused]
                }
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) visitNativeControl(timeline, density, view.getChildAt(index))
        }
    }

    /**
     * Runs once, in onCreate, so only the top buttons visible at that moment get the scale
     * animation and the down-key handler. Buttons shown later still get left/right links from
     * wirePlayerFocusGraph.
     */
    private fun setupTvFocusNavigation() {
        playerView.isFocusable = true
        playerView.isFocusableInTouchMode = true
        wirePlayerFocusGraph()
        visibleTopControls().forEach { control ->
            control.setOnFocusChangeListener { focused, hasFocus ->
                focused.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(90).start()
                if (hasFocus) showPlayerChrome()
            }
            control.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Down moves from the top row into the player through the focusVideoSurface
                    // fallback chain.
                    focusVideoSurface()
                    true
                } else false
            }
        }
    }

    /**
     * In-stream audio tracks come first. With more than one, the dialog switches tracks on the
     * same player. Otherwise it offers the variants, and choosing one reloads that source at the
     * current position. With neither, no dialog opens and the chrome stays up with no hide timer.
     */
    private fun chooseLanguage() {
        showPlayerChrome(scheduleHide = false)
        val audioTracks = nativeTracks(C.TRACK_TYPE_AUDIO)
        if (audioTracks.size > 1) {
            val labels = audioTracks.map { it.label }.toTypedArray()
            // This is -1 when no audio track is selected, which opens the list with nothing
            // checked.
            val selected = audioTracks.indexOfFirst { it.selected }
            AlertDialog.Builder(this)
                .setTitle("Escolher idioma")
                .setSingleChoiceItems(labels, selected) { dialog, which ->
                    val track = audioTracks[which]
                    preferredAudioLanguage = track.language.ifBlank { preferredAudioLanguage }
                    player?.let { activePlayer ->
                        activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
                            .buildUpon()
                            .setPreferredAudioLanguage(preferredAudioLanguage)
                            .setOverrideForType(TrackSelectionOverride(track.group, listOf(track.index)))
                            .build()
                    }
                    dialog.dismiss()
                }
                .setOnDismissListener { scheduleChromeHide() }
                .show()
            return
        }
        if (variants.size > 1) {
            val labels = variants.map { it.label }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle("Escolher idioma")
                .setSingleChoiceItems(labels, currentVariant) { dialog, which ->
                    val position = player?.currentPosition?.coerceAtLeast(0L) ?: lastPositionMs
                    loadVariant(which, position)
                    dialog.dismiss()
                }
                .setOnDismissListener { scheduleChromeHide() }
                .show()
        }
    }

    /**
     * Each label is a marker that checks the current episode, then season and episode numbers,
     * with the title added only when it is not blank.
     */
    private fun chooseEpisode() {
        if (episodes.size <= 1) return
        showPlayerChrome(scheduleHide = false)
        val labels = episodes.mapIndexed { index, episode ->
            val marker = if (index == currentEpisodeIndex) "✓  " else "   "
            marker +
                "T${episode.season} E${episode.episode}${if (episode.title.isNotBlank()) " • ${episode.title}" else ""}"
        }
        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_single_choice,
            labels
        ) {
            // The text size is in sp, while padding and minHeight are raw pixels, so rows keep the
            // same pixel spacing on every density.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.textSize = 13f
                view.setTypeface(view.typeface, Typeface.BOLD)
                view.maxLines = 1
                view.ellipsize = TextUtils.TruncateAt.END
                view.setPadding(18, 8, 18, 8)
                view.minHeight = 42
                return view
            }
        }
        AlertDialog.Builder(this)
            .setTitle("Episódios")
            .setSingleChoiceItems(adapter, currentEpisodeIndex) { dialog, which ->
                switchEpisode(which)
                dialog.dismiss()
            }
            .setOnDismissListener { scheduleChromeHide() }
            .show()
    }

    /**
     * Advances only when a next episode exists, because the range 0 until lastIndex excludes the
     * last one. Example: with 3 episodes, index 1 moves to 2, while index 2 only shows the chrome.
     * Variant-only and direct loads have an empty list and also stop.
     */
    private fun handleEpisodeEnded() {
        if (episodeEndHandled) return
        episodeEndHandled = true
        if (episodes.isNotEmpty() && currentEpisodeIndex in 0 until episodes.lastIndex) {
            // Passes the current audio preference as the hint, so the next episode keeps the same
            // language when one of its variants matches.
            switchEpisode(currentEpisodeIndex + 1, preferredAudioLanguage)
            return
        }
        showPlayerChrome()
    }

    /**
     * Picks the variant whose code matches the hint, or the preferred audio language when the hint
     * is blank, then the br variant, then the first one. The next episode always starts at
     * position zero.
     */
    private fun switchEpisode(index: Int, preferredVariantCode: String = "") {
        val episode = episodes.getOrNull(index) ?: return
        currentEpisodeIndex = index
        variants = episode.variants
        val sameLanguageIndex = variants.indexOfFirst {
            NativePlaybackPolicy.sameLanguage(
                it.code,
                preferredVariantCode.ifBlank { preferredAudioLanguage }
            )
        }
        val preferredVariantIndex = if (sameLanguageIndex >= 0) sameLanguageIndex else variants.indexOfFirst { it.code.equals("br", true) }
        currentVariant = preferredVariantIndex.takeIf { it >= 0 } ?: 0
        lastPositionMs = 0L
        playbackStarted = false
        updateEpisodeTitle(episode)
        // Sets the language button from the new variant count right away. refreshTrackControls
        // widens this once the new player reports its audio tracks.
        findViewById<Button>(R.id.languageButton).visibility =
            if (variants.size > 1) View.VISIBLE else View.GONE
        loadVariant(currentVariant, 0L)
    }

    private fun updateEpisodeTitle(episode: EpisodeInfo) {
        findViewById<TextView>(R.id.playerTitle).text =
            "T${episode.season} E${episode.episode} • ${episode.title}"
    }

    /**
     * A single text track toggles directly. With several, a list opens where item 0 turns
     * subtitles off and item n picks track n-1. Example: with tracks [A, B] and B selected, item 2
     * is checked.
     */
    private fun toggleSubtitles() {
        showPlayerChrome(scheduleHide = false)
        val textTracks = nativeTracks(C.TRACK_TYPE_TEXT)

        if (textTracks.isEmpty()) return

        if (textTracks.size == 1) {
            val selected = if (subtitlesEnabled) null else textTracks.first()
            selectTextTrack(selected)
            scheduleChromeHide()
            return
        }

        val labels = (listOf("Desativadas") + textTracks.map { it.label }).toTypedArray()
        val checked = if (subtitlesEnabled) textTracks.indexOfFirst { it.selected } + 1 else 0
        AlertDialog.Builder(this)
            .setTitle("Legendas")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                selectTextTrack(textTracks.getOrNull(which - 1))
                dialog.dismiss()
            }
            .setOnDismissListener { scheduleChromeHide() }
            .show()
    }

    /**
     * Cancels any pending hide and fades the chrome in from zero only if it was hidden, and it
     * always shows the controller. A new 4-second hide is armed only when requested and only once
     * playback has started.
     */
    private fun showPlayerChrome(scheduleHide: Boolean = true) {
        handler.removeCallbacks(hideChromeRunnable)
        if (playerChrome.visibility != View.VISIBLE) {
            playerChrome.alpha = 0f
            playerChrome.visibility = View.VISIBLE
            playerChrome.animate().alpha(1f).setDuration(140).start()
        } else {
            playerChrome.animate().alpha(1f).setDuration(100).start()
        }
        playerView.showController()
        if (scheduleHide && playbackStarted) {
            handler.postDelayed(hideChromeRunnable, 4_000L)
        }
    }

    /**
     * Used when dialogs close, so the chrome stays visible while a dialog is open and the hide
     * countdown restarts afterwards.
     */
    private fun scheduleChromeHide() {
        handler.removeCallbacks(hideChromeRunnable)
        if (playbackStarted && !isFinishing) {
            handler.postDelayed(hideChromeRunnable, 4_000L)
        }
    }

    /**
     * Moves focus to the player view before the fade, so focus does not stay on buttons that are
     * about to disappear. The end action sets GONE only if playback still counts as started when
     * the animation finishes.
     */
    private fun hidePlayerChrome() {
        playerView.hideController()
        if (playerChrome.visibility != View.VISIBLE) return
        if (playerChrome.hasFocus()) {
            playerChrome.clearFocus()
            playerView.requestFocus()
        }
        playerChrome.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction { if (playbackStarted) playerChrome.visibility = View.GONE }
            .start()
    }

    /**
     * Every key press except Back reveals the chrome and restarts its hide timer before normal
     * dispatch. Up on the video surface is consumed here and sent to the top buttons.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) {
            val focus = currentFocus
            // Seta para cima com o foco na superfície do vídeo leva aos botões do topo.
            if (focus === playerView && event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                showPlayerChrome()
                focusTopPlayerControl()
                return true
            }
            showPlayerChrome()
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Touch down and move both reveal the chrome. The event is still passed on, so the controller
     * receives the touch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) showPlayerChrome()
        return super.dispatchTouchEvent(event)
    }

    private fun showLoading(message: String) {
        findViewById<TextView>(R.id.loadingText).text = message
        loading.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loading.visibility = View.GONE
    }

    /**
     * Detaches the view and clears the field before release, so every listener identity check
     * fails for this player from then on.
     */
    private fun releaseNativePlayer() {
        playerView.player = null
        val activePlayer = player
        player = null
        activePlayer?.release()
    }

    /**
     * Playback stops before the base handling runs.
     */
    override fun onTmvAccessBlocked(access: TmvAccessInfo) {
        stopPlaybackForAccountState()
        super.onTmvAccessBlocked(access)
    }

    override fun onTmvSubscriptionRequired() {
        stopPlaybackForAccountState()
        super.onTmvSubscriptionRequired()
    }

    /**
     * Clears retry so an open dialog can no longer restart playback. The isInitialized check
     * covers a call that arrives before onCreate has assigned the views.
     */
    private fun stopPlaybackForAccountState() {
        errorDialog?.dismiss()
        retryPlayback = null
        handler.removeCallbacks(startupWatchdog)
        handler.removeCallbacks(hideChromeRunnable)
        runCatching { player?.pause() }
        releaseNativePlayer()
        if (::loading.isInitialized) hideLoading()
    }

    /**
     * Pausing keeps the player and its position. Only the pending timers are dropped.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(startupWatchdog)
        handler.removeCallbacks(hideChromeRunnable)
        player?.pause()
    }

    /**
     * Dismisses the dialog and releases the player before the base teardown runs.
     */
    override fun onDestroy() {
        errorDialog?.dismiss()
        retryPlayback = null
        handler.removeCallbacks(startupWatchdog)
        handler.removeCallbacks(hideChromeRunnable)
        releaseNativePlayer()
        super.onDestroy()
    }

    /**
     * One builder for each launch mode. Each sets TITLE plus the one source extra that onCreate
     * checks.
     */
    companion object {
        fun intentForVariants(context: Context, title: String, variants: List<TmvVariant>): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra("TITLE", title)
                .putExtra("VARIANTS", TmvJson.variantsToJson(variants))

        /**
         * Clamps the index the same way onCreate does and builds the title in the same format as
         * updateEpisodeTitle. An empty list gives an empty title and index zero.
         */
        fun intentForEpisode(context: Context, episodes: List<EpisodeInfo>, currentIndex: Int): Intent {
            val safeIndex = currentIndex.coerceIn(0, episodes.lastIndex.coerceAtLeast(0))
            val episode = episodes.getOrNull(safeIndex)
            return Intent(context, PlayerActivity::class.java)
                .putExtra("TITLE", episode?.let { "T${it.season} E${it.episode} • ${it.title}" }.orEmpty())
                .putExtra("EPISODES", TmvJson.episodesToJson(episodes))
                .putExtra("EPISODE_INDEX", safeIndex)
        }

        /**
         * onCreate checks DIRECT_URL when choosing what to load, and it wins over any variants.
         */
        fun intentForDirect(context: Context, title: String, url: String): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra("TITLE", title)
                .putExtra("DIRECT_URL", url)
    }
}
