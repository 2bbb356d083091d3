/*
 * Opens MainActivity when one of two secret-code broadcast actions arrives, and ignores every
 * other action.
 */
package dev.oneoff.ytblock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Opens the main screen when a secret dialer code is broadcast.
 */
class SecretCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in ACTIONS) return
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an Activity.
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private companion object {
        val ACTIONS = setOf(
            "android.telephony.action.SECRET_CODE",
            "android.provider.Telephony.SECRET_CODE",
        )
    }
}
