/*
 * Checks both halves of starting playback: that a channel call becomes a MediaService intent, and
 * that the service, once given that intent, fetches the stream and shows the station in its
 * notification and reports.
 */
package com.bratezo.mediaapp

import android.app.Notification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = TestApp()

    @After
    fun close() = app.close()

    @Test
    fun aCallFromTheUiBecomesTheServiceIntent() {
        val data = hashMapOf<String, Any>("url" to "http://127.0.0.1:1/a.mp3", "name" to "Uno")
        // Calls the handler without TestApp.call, so the intent stays queued for
        // nextStartedService and no service ever runs; port 1 is never contacted.
        MainActivity.methodChannel!!.handler.onMethodCall("PLAY", data)

        val intent = shadowOf(app.activity.application).nextStartedService
        assertEquals(MediaService::class.java.name, intent.component!!.className)
        assertEquals("PLAY", intent.getStringExtra("ACTION"))
        assertEquals(data, intent.getSerializableExtra("data"))
    }

    @Test
    fun playFetchesTheStreamAndShowsTheStation() = TestRadio(mapOf("/live.mp3" to ("" to mp3(30)))).use { radio ->
        app.call("PLAY", hashMapOf("url" to radio.url("/live.mp3"), "name" to "Radio Uno", "banner" to "b.png"))

        assertTrue(idleUntil { radio.requests.isNotEmpty() })
        // requests[0] is the list of request head lines, so this needs a line exactly equal to the
        // header; any extra text on the User-Agent line fails it.
        assertTrue("User-Agent: ExampleMedia" in radio.requests[0])
        val notification = app.notification!!
        assertEquals("Radio Uno", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(listOf("Detener", "Pausar"), notification.actions.map { it.title })
        // Reports read "playing {...}", the method followed by the map's text.
        assertTrue(app.reports().any { it.startsWith("playing {") && "Radio Uno" in it })
        assertTrue(MediaService.getPlayer()!!.playWhenReady)
    }
}
