/*
 * Runs a foreground audio playback service that streams a URL taken from a shared map of media
 * data, with a media session, a media-style notification and audio focus handling. Commands arrive
 * either as start intents carrying an "ACTION" extra, including those sent back by the
 * notification buttons, or through the media session callback; both routes end in startPlayer,
 * resume, pause or stop. The player and the media data map live in the companion object, so they
 * are shared with the player listener and the static getters. Every change of playing state is
 * followed by updatePlaybackState and, while a player exists, showNotification, and stop() tears
 * down the player, focus, timer, pending retry and foreground state together.
 */
package com.bratezo.mediaapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.c5n.app.R
import com.comscore.Analytics
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import java.util.Date
import java.util.HashMap
import java.util.Objects
import java.util.Timer
import java.util.TimerTask
import java.util.stream.Collectors

/**
 * Started with explicit intents for control and bound only to obtain an empty binder.
 */
class MediaService : Service() {
    /**
     * Assigned in onCreate, so every other method relies on onCreate having run first.
     */
    private lateinit var mediaSession: MediaSessionCompat
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioManager: AudioManager? = null
    /**
     * Holds at most one pending sleep task; startSleepTimer cancels the previous one before
     * scheduling anew.
     */
    private var sleepTimer: Timer? = null
    /**
     * Bound to the main looper so retries run on the same thread as the other player calls;
     * removeCallbacksAndMessages(null) drops every pending retry at once.
     */
    private val retryHandler = Handler(Looper.getMainLooper())

    /**
     * Fires when audio output is about to switch to the speaker, for example when headphones are
     * unplugged, and only pauses, keeping the player and its source.
     */
    private val noisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                pause()
            }
        }
    }

    /**
     * Returns a new binder with no methods on each bind, so binding gives clients no access to the
     * service's state.
     */
    override fun onBind(intent: Intent): IBinder {
        return LocalBinder()
    }


    override fun onCreate() {
        super.onCreate()

        // The session is created once per service instance and released in onDestroy.
        mediaSession = MediaSessionCompat(application, mediaTag)
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {

            override fun onCustomAction(action: String?, extras: Bundle?) {
                super.onCustomAction(action, extras)
                // Kotlin's equals on a nullable String returns false for a null action, so a
                // custom action without a name does nothing.
                if (action.equals("STOP")) {
                    stop()
                }
            }

            override fun onPause() {
                super.onPause()
                pause()
            }

            override fun onStop() {
                super.onStop()
                stop()
            }

            override fun onPlay() {
                super.onPlay()
                // Without a player a full start is needed, which reloads the source from
                // mediaData; otherwise playback just continues on the existing player.
                if (player == null) {
                    startPlayer()
                } else {
                    resume()
                }
            }

            // Search and generic commands are only logged and start nothing.
            override fun onPlayFromSearch(query: String, extras: Bundle) {
                super.onPlayFromSearch(query, extras)
                Log.d("examplemedia", "onPlayFromSearch")
            }

            override fun onCommand(command: String, extras: Bundle, cb: ResultReceiver) {
                super.onCommand(command, extras, cb)
                Log.d("examplemedia", "onCommand")
            }

        })


        // Tapping the session's UI opens the main activity; FLAG_IMMUTABLE keeps receivers from
        // changing the intent.
        val intent = Intent(this, MainActivity::class.java)
        val sessionActivityIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        mediaSession.setSessionActivity(sessionActivityIntent)


        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // service.
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaSession.release()
        unregisterReceiver(noisyReceiver)
        stop()
    }

    inner class LocalBinder : Binder()

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        /**
         * An intent without an "ACTION" extra is ignored entirely, including any "data" it
         * carries.
         */
        val action = intent.getStringExtra("ACTION")
        if (action != null) {
            if (intent.hasExtra("data")) {
                @Suppress("UNCHECKED_CAST")
                val newData = intent.getSerializableExtra("data") as HashMap<String, Any?>?
                if (newData != null) {
                    // New keys overwrite old ones and untouched keys stay, e.g. an existing {url,
                    // name} merged with {sleep} keeps all three; the map is replaced only when
                    // none exists yet.
                    if (mediaData == null) mediaData = newData
                    else mediaData!!.putAll(newData)
                }
            }
            when (action) {
                "PLAY" -> {
                    startPlayer()
                }
                "RESUME" -> {
                    resume()
                }
                "PAUSE" -> {
                    pause()
                }
                "STOP" -> {
                    stop()
                }
                "SLEEP" -> {
                    startSleepTimer()
                }

                else -> {
                    // An unknown action that brings new data to a running player reloads the
                    // source, picking up a changed url; otherwise only the session state is
                    // refreshed.
                    if (intent.hasExtra("data") && player != null) {
                        startPlayer()
                    } else {
                        updatePlaybackState()
                    }
                }
            }
        }
        /**
         * The service is not recreated with a null intent after the system kills it.
         */
        return START_NOT_STICKY
    }


    private fun startPlayer() {
        // Dropping any pending retry first keeps at most one retry queued at a time.
        retryHandler.removeCallbacksAndMessages(null)
        // Recreating an existing channel with the same id leaves it as it is, so calling this on
        // every start is harmless; the channel has no sound so notification updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT
            )
            serviceChannel.setSound(null, null)
            val manager: NotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }

        requestAudioFocus()

        updatePlaybackState()

        // Flutter's side is told of the start with the merged data before any source is loaded.
        MainActivity.methodChannel?.invokeMethod("playing", mediaData)

        // The player is built once and reused by later starts, including retries and restarts
        // after the stream ends, until stop() releases it.
        if (player == null) {
            player = ExoPlayer.Builder(/* context = */ this).build()
            player!!.addListener(object : Player.Listener {
                override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                    // Read through the companion getter because the listener can fire after stop()
                    // has cleared the map.
                    if (getMediaData() == null) return
                    getMediaData()!!["metadataTitle"] = mediaMetadata.title
                    getMediaData()!!["metadataArtist"] = mediaMetadata.artist
                    MainActivity.methodChannel?.invokeMethod("metadata", getMediaData())
                    updatePlaybackState()
                    showNotification()
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.d("examplemedia", "Player error")
                    // Retries after a pause by rebuilding the source from the current url with the
                    // same player. A new start or stop() cancels the pending retry.
                    retryHandler.postDelayed({ startPlayer() }, retryDelayMillis)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    super.onPlaybackStateChanged(playbackState)
                    Log.d(
                        "examplemedia",
                        when (playbackState) {
                            Player.STATE_BUFFERING -> "PlaybackState: Buffering"
                            Player.STATE_READY -> "PlaybackState: Ready"
                            // A finished stream is reloaded from the same url; the return leaves
                            // the callback so the outer log call is skipped for this state.
                            Player.STATE_ENDED -> {
                                Log.d("examplemedia", "PlaybackState: Ended")
                                startPlayer()
                                return
                            }
                            Player.STATE_IDLE -> "PlaybackState: Idle"
                            else -> "PlaybackState: $playbackState"
                        }
                    )
                }
            })



            Analytics.notifyUxActive()
        }

        // Without a url only focus and session state are updated and no source is loaded.
        if (mediaData?.get("url") != null) {
            val mediaUri = mediaData!!["url"] as String?
            val uri: Uri = Uri.parse(mediaUri)
            // HLS playlists get their own source, everything else (a bare host too) is played
            // progressively
            val mediaSource = if (Regex(".*m3u8$").matches(uri.lastPathSegment ?: "")) {
                HlsMediaSource.Factory(
                    DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                ).createMediaSource(
                    MediaItem.fromUri(uri)
                )
            } else {
                ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory().setUserAgent(userAgent)).createMediaSource(
                    MediaItem.fromUri(uri)
                )
            }

            // Replacing the source on the reused player discards whatever it held before.
            player!!.setMediaSource(mediaSource)
            player!!.prepare()

            // resume sets playWhenReady, asks for focus again and posts the foreground
            // notification.
            resume()
        }
    }

    /**
     * Called on every start and resume; when focus is already held the request is simply repeated.
     */
    @Suppress("DEPRECATION")
    private fun requestAudioFocus() {
        // The listener is built once and reused until stop() clears it; before O it is asked
        // for focus alone.
        if (audioFocusListener == null) {
            audioFocusListener =
                object : AudioManager.OnAudioFocusChangeListener {
                    override fun onAudioFocusChange(focusChange: Int) {
                        // Ignore callbacks from a listener that is no longer the current one
                        if (this == audioFocusListener) {
                            when (focusChange) {
                                AudioManager.AUDIOFOCUS_GAIN -> {
                                    restoreVolume()
                                    resume()
                                }
                                AudioManager.AUDIOFOCUS_LOSS -> {
                                    stop()
                                }
                                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                                    setDucking(false)
                                }
                                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                                    setDucking(true)
                                }
                            }
                        }
                    }
                }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and reused until stop() clears it.
            if (audioFocusRequest == null) {
                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(
                        audioFocusListener!!
                    ).build()
            }
            audioManager!!.requestAudioFocus(audioFocusRequest!!)
        } else {
            audioManager!!.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    /**
     * Shared between the focus request, the pre-O request and abandon, and the identity check
     * inside the listener.
     */
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    @Suppress("DEPRECATION")
    private fun stop() {
        // Cleared first so that updatePlaybackState below clears the session metadata and
        // startSleepTimer finds no sleep time.
        mediaData = null

        // Flutter's side is told before teardown, even when there was no player.
        MainActivity.methodChannel?.invokeMethod("stopped", null)

        // The player is stopped, emptied and released, and the field nulled so the next start
        // builds a fresh one.
        if (player != null) {
            player!!.stop()
            player!!.clearMediaItems()
            player!!.release()
            player = null
            Analytics.notifyUxInactive()
        }

        updatePlaybackState()

        // With mediaData already null this only cancels a pending sleep timer.
        startSleepTimer()
        retryHandler.removeCallbacksAndMessages(null)

        if (audioFocusRequest != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager!!.abandonAudioFocusRequest(audioFocusRequest!!)
            }
            audioFocusRequest = null
        } else if (audioFocusListener != null) {
            // Before O focus was asked with the listener alone, and is given back the same way.
            audioManager!!.abandonAudioFocus(audioFocusListener)
        }
        // Nulling the listener makes any late callback from it fail the identity check and be
        // ignored.
        audioFocusListener = null

        stopForeground(notificationRequestCode)
    }

    /**
     * Expects "sleep" to be a wall-clock time in epoch milliseconds, e.g. now plus 1_800_000 stops
     * playback in 30 minutes; a time already past runs the task at once.
     */
    private fun startSleepTimer() {
        sleepTimer?.cancel()
        sleepTimer = null
        val sleepAt = mediaData?.get("sleep") as Long?
        if (sleepAt != null) {
            sleepTimer = Timer()
            // Each call creates a new Timer thread, which runs the task once at the given date.
            sleepTimer!!.schedule(SleepTimerTask(Handler(Looper.getMainLooper()), this), Date(sleepAt))
        }
    }

    private fun restoreVolume() {
        // Undoes ducking or muting when focus comes back.
        player?.volume = 1f
    }

    /**
     * Position is always reported as 0 with speed 1.0; only the state, actions and metadata vary.
     */
    private fun updatePlaybackState() {
        val stateBuilder: PlaybackStateCompat.Builder =
            if (player == null) {
                // With no player the session reports stopped and offers no custom stop button.
                PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_STOP or
                                PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_PLAY
                    )
                    .setState(
                        PlaybackStateCompat.STATE_STOPPED,
                        0L,
                        1.0f
                    )
            } else {
                PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_STOP or
                                PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_PLAY
                    ).addCustomAction(
                        "STOP",
                        stopLabel,
                        R.mipmap.baseline_stop_white_24dp
                    )
                    .setState(
                        if (player!!.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                        0L,
                        1.0f
                    )
            }
        mediaSession.setPlaybackState(stateBuilder.build())

        if (mediaData != null) {
            // Joins the stream's artist and title, skipping nulls: artist "A" and title "B" give
            // "A - B", artist alone gives "A", neither gives an empty string that the fallback
            // below replaces.
            val title = listOf(
                mediaData!!["metadataArtist"] as String?,
                mediaData!!["metadataTitle"] as String?
            )
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" - "))
            // The session shows the station "name" as artist and the "banner" URI as album art.
            val artist = mediaData!!["name"] as String?
            val art = mediaData!!["banner"] as String?
            mediaSession.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, art)
                    .putString(
                        MediaMetadataCompat.METADATA_KEY_TITLE,
                        if (title.isNullOrEmpty()) "Reproduciendo" else title
                    )
                    .build()
            )
        } else {
            mediaSession.setMetadata(null)
        }
    }

    // Silences the player completely or only lowers its volume
    private fun setDucking(mute: Boolean) {
        player?.volume = if (mute) 0.0f else 0.1f
    }

    @Suppress("SameParameterValue")
    private fun createActionIntent(action: String): PendingIntent {
        val actionIntent = Intent(this, MediaService::class.java)
        actionIntent.putExtra("ACTION", action)
        return PendingIntent.getService(
            this, action.hashCode(), actionIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Pausing keeps audio focus and the foreground notification; only stop() gives them up.
     */
    private fun pause() {
        if (player == null) return

        player!!.playWhenReady = false
        updatePlaybackState()
        showNotification()
    }

    private fun resume() {
        if (player == null) return

        player!!.playWhenReady = true
        requestAudioFocus()
        updatePlaybackState()
        showNotification()
    }

    @Suppress("SameParameterValue")
    private fun showNotification() {
        val stopAction = NotificationCompat.Action.Builder(
            R.mipmap.baseline_stop_white_24dp,
            stopLabel, createActionIntent("STOP")
        ).build()

        val resumeAction = NotificationCompat.Action.Builder(
            R.mipmap.baseline_play_arrow_white_24dp,
            playLabel, createActionIntent("RESUME")
        ).build()

        val pauseAction = NotificationCompat.Action.Builder(
            R.mipmap.baseline_pause_white_24dp,
            pauseLabel, createActionIntent("PAUSE")
        ).build()

        // Indices 0 and 1 refer to the actions in the order added: stop, then pause or play.
        val mediaStyle = MediaStyle()
            .setMediaSession(mediaSession.sessionToken)
            .setShowActionsInCompactView(0, 1)

        val builder = NotificationCompat.Builder(this, channelId)
            .setStyle(mediaStyle)
            .addAction(stopAction)
            .addAction(
                if (player!!.playWhenReady) pauseAction else resumeAction
            )
            .setContentTitle(mediaData?.get("name") as String?)
            .setSmallIcon(
                if (player!!.playWhenReady) R.mipmap.baseline_play_arrow_white_24dp else R.mipmap.baseline_pause_white_24dp
            )
            .setChannelId(channelId)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    notificationRequestCode,
                    Intent(
                        /* packageContext = */ this,
                        /* cls = */ MainActivity::class.java
                    ),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setSound(null)

        val notification: Notification = builder.build()
        // Promoting to foreground on every update keeps the service in the foreground while
        // playing or paused.
        startForeground(notificationRequestCode, notification)
    }

    companion object {
        /**
         * Kept in the companion so they survive across service instances and are readable through
         * the getters below.
         */
        private var player: ExoPlayer? = null
        private var mediaData: HashMap<String, Any?>? = null

        const val channelId: String = "1"
        const val notificationRequestCode: Int = 1
        const val channelName: String = "Reproductor"
        const val mediaTag: String = "MEDIA_TAG"
        const val userAgent: String = "ExampleMedia"
        /**
         * 2000 ms pause before a retry after a player error.
         */
        const val retryDelayMillis: Long = 2000

        /**
         * User-visible labels for the notification and session buttons.
         */
        const val stopLabel: String = "Detener"
        const val pauseLabel: String = "Pausar"
        const val playLabel: String = "Reproducir"

        fun getPlayer(): ExoPlayer? {
            return player
        }

        fun getMediaData(): HashMap<String, Any?>? {
            return mediaData
        }
    }

    /**
     * Timer threads cannot touch the player, so the task only hands off to a main-looper handler.
     */
    class SleepTimerTask(val handler: Handler, val service: MediaService) : TimerTask() {
        override fun run() {
            handler.post {
                // stop() runs on the main thread, like the other player calls.
                stopOnSleep(service)
            }
        }

        companion object {
            fun stopOnSleep(service: MediaService) {
                service.stop()
            }
        }
    }
}
