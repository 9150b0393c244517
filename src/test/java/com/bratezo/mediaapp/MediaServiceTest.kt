/*
 * Drives MediaService through each way playback can be paused, resumed, stopped, timed out,
 * retried or switched, and checks the player, media session, notification, audio focus and
 * analytics after each. A local TestRadio serves the audio. RecordingMediaSession and
 * RecordingAnalytics stand in for the session and comScore so their inputs can be read back. Every
 * test gets a fresh TestApp and TestRadio, and close destroys the service and the server
 * afterwards.
 */
package com.bratezo.mediaapp

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaMetadata.METADATA_KEY_TITLE
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

/** Keeps what the service gives its session, since no controller reads it back here. */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    var sessionCallback: MediaSession.Callback? = null
    var sessionState: PlaybackState? = null
    var sessionMetadata: MediaMetadata? = null

    /**
     * Recording the shadow as last here means the test sees whichever session most recently got a
     * callback; a session that never gets one never becomes last.
     */
    @Implementation fun setCallback(callback: MediaSession.Callback?, handler: Handler?) { sessionCallback = callback; last = this }
    @Implementation fun setPlaybackState(state: PlaybackState?) { sessionState = state }
    @Implementation fun setMetadata(metadata: MediaMetadata?) { sessionMetadata = metadata }

    companion object {
        /**
         * Only setCallback assigns this, so reading it before any service has set a callback
         * throws, as lateinit does.
         */
        lateinit var last: RecordingMediaSession
    }
}

/** Keeps what comScore is told; its native part does not load here. */
@Implements(com.comscore.Analytics::class)
class RecordingAnalytics {
    companion object {
        /**
         * Shared by all tests; stopFromEachEntryPointUndoesPlay clears it before each round so
         * that exactly one active and one inactive are expected.
         */
        val calls = mutableListOf<String>()

        @JvmStatic @Implementation fun __staticInitializer__() {}
        @JvmStatic @Implementation fun notifyUxActive() { calls += "active" }
        @JvmStatic @Implementation fun notifyUxInactive() { calls += "inactive" }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class, RecordingAnalytics::class], instrumentedPackages = ["com.comscore"])
class MediaServiceTest {
    /**
     * Each path maps to extra response headers and a body. /bad.mp3 is text the player cannot
     * decode, /short.mp3 lasts one second so it ends soon, and /icy.mp3 declares icy-metaint 8000
     * and interleaves a title block every 8000 bytes.
     */
    private val radio = TestRadio(mapOf("/" to ("" to mp3(30)), "/a.mp3" to ("" to mp3(30)), "/b.mp3" to ("" to mp3(30)),
        "/short.mp3" to ("" to mp3(1)), "/bad.mp3" to ("" to "not audio".toByteArray()),
        "/icy.mp3" to ("icy-metaint: 8000\r\n" to icy(mp3(30), "Artista - Tema")),
        "/hls/index.m3u8" to ("" to "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.aac\n#EXT-X-ENDLIST\n".toByteArray())))
    private val app = TestApp()
    private val audio = shadowOf(app.activity.getSystemService(AudioManager::class.java)!!)
    /**
     * A getter, read again on each use, because a later service can create a new session.
     */
    private val session get() = RecordingMediaSession.last
    private val player get() = MediaService.getPlayer()

    @After
    fun close() {
        app.close()
        radio.close()
    }

    private fun play(path: String = "/a.mp3") = app.call("PLAY", hashMapOf("url" to radio.url(path), "name" to "Uno", "banner" to "b.png"))

    /**
     * Goes to the service directly, skipping the channel, so actions the UI never sends can be
     * tried; with no data the extra is put as null.
     */
    private fun send(action: String, data: HashMap<String, Any>? = null) =
        app.deliver(Intent(app.activity, MediaService::class.java).putExtra("ACTION", action).putExtra("data", data))

    /**
     * The sleep value is an absolute wall-clock time in milliseconds: sleepIn(300) asks for a stop
     * about 300 ms from now, and a negative offset gives a time already past.
     */
    private fun sleepIn(millis: Long) = send("SLEEP", hashMapOf("sleep" to System.currentTimeMillis() + millis))

    /**
     * Delivers the intent saved in the PendingIntent of the action with this title, as a tap
     * would; throws if there is no notification or no such action.
     */
    private fun tap(label: String) = app.deliver(shadowOf(app.notification!!.actions.first { it.title == label }.actionIntent).savedIntent)

    private fun shown() = app.notification?.actions?.map { it.title }

    private fun icy(audio: ByteArray, title: String): ByteArray {
        // Pads the title block with zero bytes to a multiple of 16: "StreamTitle='Artista -
        // Tema';" is 29 bytes, so (29 + 15) / 16 * 16 = 32.
        val meta = "StreamTitle='$title';".toByteArray().let { it.copyOf((it.size + 15) / 16 * 16) }
        val out = ByteArrayOutputStream()
        for (at in audio.indices step 8000) {
            out.write(audio, at, minOf(8000, audio.size - at))
            // The length byte counts 16-byte blocks, so 32 bytes are written as 2. mp3(30) is
            // 487890 bytes, so the last chunk holds 7890 audio bytes and is still followed by a
            // title block.
            out.write(meta.size / 16)
            out.write(meta)
        }
        return out.toByteArray()
    }

    @Test
    fun pauseFromEachEntryPoint() {
        // PAUSE before any PLAY must neither create a player nor post a notification.
        app.call("PAUSE")
        assertNull(player)
        assertNull(app.notification)

        play()
        assertEquals(PlaybackState.STATE_PLAYING, session.sessionState!!.state)
        assertEquals("STOP", session.sessionState!!.customActions.single().action)
        assertEquals("Uno", session.sessionMetadata!!.getString(MediaMetadata.METADATA_KEY_ARTIST))
        // Pauses through the channel, the notification button, the session callback and the
        // noisy-audio broadcast; the broadcast only reaches its receiver once the main looper
        // runs.
        for (pause in listOf({ app.call("PAUSE") }, { tap("Pausar") }, { session.sessionCallback!!.onPause() },
            { app.activity.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); shadowOf(app.activity.mainLooper).idle() })) {
            pause()
            assertFalse(player!!.playWhenReady)
            assertEquals(PlaybackState.STATE_PAUSED, session.sessionState!!.state)
            assertEquals(listOf("Detener", "Reproducir"), shown())
            // Sent straight to the service so that each round starts from playing again.
            send("RESUME")
        }
    }

    @Test
    fun resumeFromEachEntryPoint() {
        play()
        for (resume in listOf({ app.call("RESUME") }, { tap("Reproducir") }, { session.sessionCallback!!.onPlay() })) {
            app.call("PAUSE")
            val asked = audio.lastAudioFocusRequest
            resume()
            assertTrue(player!!.playWhenReady)
            assertEquals(PlaybackState.STATE_PLAYING, session.sessionState!!.state)
            assertEquals(listOf("Detener", "Pausar"), shown())
            // Each resume has to make a new audio focus request rather than rely on the one from
            // before the pause.
            assertNotSame(asked, audio.lastAudioFocusRequest)
        }
    }

    @Test
    fun stopFromEachEntryPointUndoesPlay() {
        for (stop in listOf({ app.call("STOP") }, { tap("Detener") }, { session.sessionCallback!!.onStop() },
            { session.sessionCallback!!.onCustomAction("STOP", null) }, { app.service!!.destroy(); app.service = null })) {
            RecordingAnalytics.calls.clear()
            play()
            // A sleep timer is armed before each stop; the check after the loop shows it no longer
            // fires once playback has stopped.
            sleepIn(300)
            stop()
            assertEquals(listOf("active", "inactive"), RecordingAnalytics.calls)
            assertNull(player)
            assertNull(MediaService.getMediaData())
            // Reports are the channel's invokeMethod calls logged as method and arguments, here
            // stopped with null.
            assertEquals("stopped null", app.reports().last())
            // The focus request that gets abandoned must be the very one the service made.
            assertSame(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
            assertNull(app.notification)
            assertEquals(PlaybackState.STATE_STOPPED, session.sessionState!!.state)
            assertNull(session.sessionMetadata)
        }
        play()
        Thread.sleep(400)
        assertFalse(idleUntil(1) { player == null })
    }

    @Test
    fun sleepTimerStopsAtItsTime() {
        play()
        sleepIn(300)
        // The later timer replaces the earlier one: the 300 ms stop is replaced by 60 s, so the
        // player is still there after 400 ms.
        sleepIn(60_000)
        Thread.sleep(400)
        assertFalse(idleUntil(1) { player == null })

        // 500 ms from now: the player still exists right after the call and is gone within
        // idleUntil's 20 seconds.
        sleepIn(500)
        assertNotNull(player)
        assertTrue(idleUntil { player == null })

        play()
        // A time already one second past still stops playback.
        sleepIn(-1000)
        assertTrue(idleUntil { player == null })
    }

    @Test
    fun streamMetadataTitlesTheSession() {
        play("/icy.mp3")
        assertTrue(idleUntil { app.reports().any { it.startsWith("metadata") } })
        assertEquals("Artista - Tema", MediaService.getMediaData()!!["metadataTitle"])
        assertEquals("Artista - Tema", session.sessionMetadata!!.getString(METADATA_KEY_TITLE))
    }

    @Test
    fun sessionTitleJoinsArtistAndTitle() {
        // The test expects fields from earlier REFRESH calls to stay: name alone gives
        // "Reproduciendo", metadataTitle gives "Tema", and metadataArtist added afterwards gives
        // "Artista - Tema".
        for ((data, title) in listOf(hashMapOf<String, Any>("name" to "Uno") to "Reproduciendo",
            hashMapOf<String, Any>("metadataTitle" to "Tema") to "Tema", hashMapOf<String, Any>("metadataArtist" to "Artista") to "Artista - Tema")) {
            send("REFRESH", data)
            assertEquals(title, session.sessionMetadata!!.getString(METADATA_KEY_TITLE))
        }
        // REFRESH alone never creates a player.
        assertNull(player)
        assertEquals(PlaybackState.STATE_STOPPED, session.sessionState!!.state)
    }

    @Test
    fun audioFocusChanges() {
        play()
        val listener = audio.lastAudioFocusRequest.listener
        // Transient loss mutes to 0, ducking lowers to 0.1, and gain restores 1 and resumes even
        // after PAUSE; a permanent loss stops.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(0f, player!!.volume)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.1f, player!!.volume)
        app.call("PAUSE")
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, player!!.volume)
        assertTrue(player!!.playWhenReady)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertNull(player)

        play()
        // The listener from the first play no longer stops the player made by the second.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertNotNull(player)

        app.call("STOP")
        // With SDK_INT at 25 (N_MR1) the service takes its older focus path, which requests and
        // abandons focus by listener; the finally block sets SDK_INT to 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            play()
            val beforeO = audio.lastAudioFocusRequest.listener
            beforeO.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
            assertNull(player)
            assertSame(beforeO, audio.lastAbandonedAudioFocusListener)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun errorsAndEndsStartTheStreamAgain() {
        play("/bad.mp3")
        // A failed stream is not fetched a second time within the first second, and after STOP no
        // player appears for three seconds.
        assertFalse(idleUntil(1) { radio.paths().size > 1 })
        app.call("STOP")
        assertFalse(idleUntil(3) { player != null })
        radio.requests.clear()

        for (path in listOf("/bad.mp3", "/short.mp3")) {
            play(path)
            val first = player
            // Each failure or end leads to another request for the same path, made by the same
            // player instance.
            assertTrue(idleUntil { radio.paths().count { it == path } >= 2 })
            assertSame(first, player)
        }
    }

    @Test
    fun anotherActionSwitchesTheStation() {
        play()
        val first = player
        // Any other action that carries a url switches the station in the same player; the banner
        // from PLAY stays because this data has none.
        send("CHANGE", hashMapOf("url" to radio.url("/b.mp3"), "name" to "Dos"))
        assertTrue(idleUntil { "/b.mp3" in radio.paths() })
        assertSame(first, player)
        assertEquals("b.png", MediaService.getMediaData()!!["banner"])
        assertEquals("Dos", app.notification!!.extras.getCharSequence(Notification.EXTRA_TITLE))
    }

    @Test
    fun sessionPlayWithNothingLoadedStartsThePlayer() {
        // REFRESH only stores the url; the session's onPlay then loads it and plays.
        send("REFRESH", hashMapOf("url" to radio.url("/a.mp3")))
        session.sessionCallback!!.onPlay()
        assertTrue(idleUntil { "/a.mp3" in radio.paths() })
        assertTrue(player!!.playWhenReady)
    }

    @Test
    fun hlsForAPlaylistAndProgressiveOtherwise() {
        play("/hls/index.m3u8")
        assertTrue(idleUntil { "/hls/seg.aac" in radio.paths() })
        // The playlist is fetched first and its segment seg.aac after it, resolved relative to
        // /hls/.
        assertEquals("/hls/index.m3u8", radio.paths()[0])

        // An empty path leaves a URL ending at the port, which the player requests as /.
        play("")
        assertTrue(idleUntil { "/" in radio.paths() })
        app.call("STOP")
        // A PLAY without a url leaves the session stopped.
        app.call("PLAY", hashMapOf("name" to "Uno"))
        assertEquals(PlaybackState.STATE_STOPPED, session.sessionState!!.state)
    }
}
