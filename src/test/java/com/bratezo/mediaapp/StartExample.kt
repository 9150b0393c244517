/*
 * Plays whatever stream the url system property names, for trying the app by hand, and prints the
 * notification while playing and after STOP, then every report sent to the UI. Fails if url is
 * unset, because the map cannot hold a null.
 */
package com.bratezo.mediaapp

import android.app.Notification
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: `mvn -q test -Dtest=StartExample -Durl=... -Dname=...` launches the app,
 * makes the UI's PLAY call, lets it play for a few seconds, prints what the app shows, then STOP.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() = TestApp().use { app ->
        val data = hashMapOf<String, Any>("url" to System.getProperty("url"), "name" to System.getProperty("name", "Radio"))
        app.call("PLAY", data)
        // done never returns true, so this runs the full 50 rounds of 100 ms of looper time.
        idleUntil(5) { false }
        show(app)
        app.call("STOP")
        show(app)
        app.reports().forEach { println("to the UI: $it") }
    }

    private fun show(app: TestApp) {
        val notification = app.notification
        println("notification: " + (notification?.extras?.getCharSequence(Notification.EXTRA_TITLE) ?: "none") +
            (notification?.actions?.joinToString(prefix = " [", postfix = "]") { it.title } ?: ""))
    }
}
