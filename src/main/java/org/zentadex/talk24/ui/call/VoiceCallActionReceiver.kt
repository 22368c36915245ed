/*
 * Handles accept and decline broadcasts for a voice call by passing them to the application's
 * voice call coordinator. Accept goes straight through only when microphone permission is granted.
 * Otherwise the main activity is opened and the call is left unanswered here. Broadcasts are
 * dropped when the application is not Talk24App or has no coordinator.
 */
package org.zentadex.talk24.ui.call

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import org.zentadex.talk24.MainActivity
import org.zentadex.talk24.Talk24App

class VoiceCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as? Talk24App ?: return
        val coordinator = app.voiceCallCoordinator ?: return
        // Any other action is ignored.
        when (intent.action) {
            ACTION_ACCEPT -> {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    coordinator.accept()
                } else {
                    // Without microphone access, bring the app forward so the permission can be requested.
                    context.startActivity(
                        Intent(context, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        ),
                    )
                }
            }
            ACTION_DECLINE -> coordinator.decline()
        }
    }

    companion object {
        const val ACTION_ACCEPT = "org.zentadex.talk24.voicecall.ACCEPT"
        const val ACTION_DECLINE = "org.zentadex.talk24.voicecall.DECLINE"

        /**
         * Builds an explicit intent for this receiver, used with either action constant.
         */
        fun intent(context: Context, action: String): Intent =
            Intent(context, VoiceCallActionReceiver::class.java).setAction(action)
    }
}
