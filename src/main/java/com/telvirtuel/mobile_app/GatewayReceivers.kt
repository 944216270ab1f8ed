package com.telvirtuel.mobile_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reveil par alarme : tant que le service tourne, lui transmet l'action (un heartbeat).
 */
open class HeartbeatReceiver(private val action: String = GatewaySmsService.ACTION_HEARTBEAT) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == action && GatewaySmsService.running) {
            context.startService(Intent(context, GatewaySmsService::class.java).setAction(action))
        }
    }
}

/** Reveil par alarme pour une interrogation de la file d'envoi. */
class PollingReceiver : HeartbeatReceiver(GatewaySmsService.ACTION_POLLING)
