/*
 * Stands in for Android between the activity and one MediaService: call passes a UI call through
 * the activity's channel handler, and deliver hands the resulting intent to a service that is
 * created on first use and kept. idleUntil advances the main looper in steps while real threads
 * keep running, mp3 builds placeholder audio, and TestRadio serves fixed responses from a loopback
 * socket. Tests read back the notification and the channel log.
 */
package com.bratezo.mediaapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The app as Android joins it: MainActivity takes the UI's calls, and its intents reach one MediaService. */
class TestApp : AutoCloseable {
    /**
     * setup runs onCreate, which creates MainActivity.methodChannel that call relies on.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    var service: ServiceController<MediaService>? = null

    fun call(method: String, arguments: HashMap<String, Any>? = null) {
        MainActivity.methodChannel!!.handler.onMethodCall(method, arguments)
        // Takes the intent the activity just started; if the handler started nothing, this is null
        // and deliver fails.
        deliver(shadowOf(activity.application).nextStartedService)
    }

    fun deliver(intent: Intent) {
        // One service is created lazily and reused, so state carries from one call to the next
        // until close or a test clears this field.
        if (service == null) service = Robolectric.buildService(MediaService::class.java).create()
        service!!.withIntent(intent).startCommand(0, 0)
    }

    /** The notification that the user sees, if any. */
    val notification: Notification?
        get() = shadowOf(activity.getSystemService(NotificationManager::class.java)!!).allNotifications.firstOrNull()

    /** What the app reported to the UI through the channel. */
    fun reports(): List<String> = ShadowLog.getLogsForTag(MainActivity.channelName).map { it.msg }

    override fun close() {
        // Does nothing when no intent was ever delivered.
        service?.destroy()
    }
}

/** Lets the main looper's clock run, with ExoPlayer's threads beside it, until done or a bound. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    // With the default 20 seconds this is 200 rounds, each advancing 100 ms of looper time plus 10
    // ms of real sleep for other threads.
    repeat(seconds * 10) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    // One more check after the last round, so a condition met during the final step still counts.
    return done()
}

/** Silent MP3 frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono): no decoder takes them here. */
fun mp3(seconds: Int) = ByteArray(417 * 39 * seconds).also {
    // Only the first four bytes of every 417-byte frame are set and the rest stay zero; 30 seconds
    // gives 417 * 39 * 30 = 487890 bytes.
    for (at in it.indices step 417) "fffb90c4".chunked(2).forEachIndexed { i, hex -> it[at + i] = hex.toInt(16).toByte() }
}

/** A station on a raw socket of this machine: each path gets its headers and body; request heads are kept. */
class TestRadio(private val streams: Map<String, Pair<String, ByteArray>>) : AutoCloseable {
    /**
     * Port 0 takes any free port; binding to loopback keeps it off other machines.
     */
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val requests = CopyOnWriteArrayList<List<String>>()

    init {
        thread(isDaemon = true) {
            // accept throws once close shuts the socket, which ends the loop; each client is
            // served on its own daemon thread.
            while (true) socket.runCatching { accept() }.getOrNull()?.let { thread(isDaemon = true) { serve(it) } } ?: break
        }
    }

    fun url(path: String) = "http://127.0.0.1:${socket.localPort}$path"

    /**
     * The path is the second word of the request line, as in "GET /a.mp3 HTTP/1.1".
     */
    fun paths() = requests.map { it[0].split(" ")[1] }

    private fun serve(client: Socket) = client.use {
        it.runCatching {
            val input = getInputStream().bufferedReader(Charsets.ISO_8859_1)
            // Reads the head up to the blank line that ends it.
            val head = generateSequence { input.readLine() }.takeWhile { line -> line.isNotEmpty() }.toList()
            requests += head
            // For an unknown path nothing is written and the connection is simply closed.
            val (headers, body) = streams[head[0].split(" ")[1]] ?: return@use
            // A headers string must end in its own \r\n, as the icy entry does; the final \r\n
            // closes the head.
            getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n$headers\r\n".toByteArray() + body)
        }
    }

    override fun close() = socket.close()
}
