package com.bratezo.mediaapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The app as Android joins it: MainActivity's channel takes the UI's calls, and each intent that
 * reaches MediaService is started on one service, as the system would.
 */
class TestApp : AutoCloseable {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    var service: ServiceController<MediaService>? = null

    /** A call from the UI through the channel, which MainActivity hands on to MediaService. */
    fun call(method: String, arguments: HashMap<String, Any>? = null) {
        MainActivity.methodChannel!!.handler.onMethodCall(method, arguments)
        deliver(shadowOf(activity.application).nextStartedService)
    }

    fun deliver(intent: Intent) {
        if (service == null) service = Robolectric.buildService(MediaService::class.java).create()
        service!!.withIntent(intent).startCommand(0, 0)
    }

    /** The notification that the user sees, if any. */
    val notification: Notification?
        get() = shadowOf(activity.getSystemService(NotificationManager::class.java)!!).allNotifications.firstOrNull()

    /** What the app reported to the UI through the channel. */
    fun reports(): List<String> = ShadowLog.getLogsForTag(MainActivity.channelName).map { it.msg }

    override fun close() {
        service?.destroy()
    }
}

/** Lets the main looper's clock run, with ExoPlayer's threads beside it, until done or a bound. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    repeat(seconds * 10) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    return done()
}

/** Silence as a WAV file: 8 kHz, mono, 8-bit. */
fun wav(seconds: Int): ByteArray {
    val size = 8000 * seconds
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(size)
    return header.array() + ByteArray(size) { 0x80.toByte() }
}

/**
 * A station on a raw socket of this machine: each path gets its headers and body, and the head of
 * each request is kept.
 */
class TestRadio(private val streams: Map<String, Pair<String, ByteArray>>) : AutoCloseable {
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val requests = CopyOnWriteArrayList<List<String>>()

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                try {
                    val client = socket.accept()
                    thread(isDaemon = true) { serve(client) }
                } catch (e: IOException) {
                }
            }
        }
    }

    fun url(path: String) = "http://127.0.0.1:${socket.localPort}$path"

    fun paths() = requests.map { it[0].split(" ")[1] }

    private fun serve(client: Socket) = client.use {
        try {
            val input = it.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val head = generateSequence { input.readLine() }.takeWhile { line -> line.isNotEmpty() }.toList()
            requests += head
            val (headers, body) = streams[head[0].split(" ")[1]] ?: return@use
            it.getOutputStream().write(
                "HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n$headers\r\n".toByteArray() + body
            )
        } catch (e: IOException) {
        }
    }

    override fun close() = socket.close()
}
