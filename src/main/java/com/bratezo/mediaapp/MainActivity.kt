/*
 * Turns each method call on the mediaapp channel into a start request for MediaService, with the
 * method name as the ACTION extra and any arguments copied into a HashMap under data. onCreate
 * creates the channel and keeps it in the companion object, so it stays null until an activity has
 * been created.
 */
package com.bratezo.mediaapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each call from the UI becomes an intent to MediaService: the method is its action and
        // the arguments, when there are any, its data.
        methodChannel = MethodChannel(channelName)
        methodChannel!!.setMethodCallHandler { method, arguments ->
            val intent = Intent(this, MediaService::class.java)
            intent.putExtra("ACTION", method)
            if (arguments != null) {
                @Suppress("UNCHECKED_CAST")
                intent.putExtra("data", HashMap(arguments as Map<String, Any>))
            }
            startService(intent)
        }
    }

    companion object {
        const val channelName: String = "mediaapp"

        /**
         * Set again by every onCreate; TestApp and StartTest reach the handler through this field.
         */
        var methodChannel: MethodChannel? = null
    }
}
