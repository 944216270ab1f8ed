package com.telvirtuel.mobile_app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import app.sms2.DeviceHeartbeatTask
import app.sms2.GatewayStartContinuation
import app.sms2.GatewayStopContinuation
import app.sms2.PendingIntentFactory
import app.sms2.PendingSmsPoller
import app.sms2.RemoteLogger
import app.sms2.smsHeartbeatLoop
import app.sms2.smsHeartbeatOnce
import app.sms2.smsPollLoop
import app.sms2.smsPollOnce
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Service de premier plan de la passerelle : heartbeat toutes les 30 s, interrogation de la file
 * d'envoi toutes les 10 s, et deux alarmes qui le reveillent quand le telephone dort.
 */
class GatewaySmsService : Service() {
    var baseUrl: String? = null
    var apiKey: String? = null
    val smsHelper = SmsHelper(this)
    @JvmField var lastHeartbeatStatus = 0
    @JvmField var heartbeatStreak = 0
    @JvmField var lastPollingStatus = 0
    @JvmField var pollingStreak = 0
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_HEARTBEAT -> scope.launch { smsHeartbeatOnce(this@GatewaySmsService) }.also { armAlarm(0) }
            ACTION_POLLING -> scope.launch { smsPollOnce(this@GatewaySmsService) }.also { armAlarm(1) }
            else -> start(intent)
        }
        return START_STICKY
    }

    private fun start(intent: Intent?) {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Passerelle SMS", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Passerelle SMS active")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build())
        // Sans extras (redemarrage sticky), la configuration enregistree est relue.
        RemoteLogger.saveConfig(this, intent?.getStringExtra("base_url"), intent?.getStringExtra("api_key"),
            intent?.getStringExtra("device_id"))
        val prefs = getSharedPreferences("telvirtuel_prefs", Context.MODE_PRIVATE)
        baseUrl = prefs.getString("base_url", null)
        apiKey = prefs.getString("api_key", null)
        if (running) return
        running = true
        RemoteLogger.info(this, TAG, "Service de passerelle demarre")
        scope.launch { smsHeartbeatLoop(this@GatewaySmsService) }
        scope.launch { smsPollLoop(this@GatewaySmsService) }
        armAlarm(0)
        armAlarm(1)
    }

    private fun armAlarm(kind: Int) {
        val interval = if (kind == 0) HEARTBEAT_INTERVAL_MS else POLLING_INTERVAL_MS
        getSystemService(AlarmManager::class.java)!!.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + interval, PendingIntentFactory(this, kind).invoke() as PendingIntent)
    }

    override fun onDestroy() {
        scope.cancel()
        val alarmManager = getSystemService(AlarmManager::class.java)!!
        alarmManager.cancel(PendingIntentFactory(this, 0).invoke() as PendingIntent)
        alarmManager.cancel(PendingIntentFactory(this, 1).invoke() as PendingIntent)
        running = false
        RemoteLogger.info(this, TAG, "Service de passerelle arrete")
        super.onDestroy()
    }

    suspend fun runPolling(): Any? = suspendCoroutineUninterceptedOrReturn { runPolling(this, it) }

    suspend fun pollForSms() = withContext(Dispatchers.IO) { PendingSmsPoller.poll(this@GatewaySmsService) }

    companion object {
        const val ACTION_HEARTBEAT = "com.telvirtuel.mobile_app.ACTION_HEARTBEAT"
        const val ACTION_POLLING = "com.telvirtuel.mobile_app.ACTION_POLLING"
        private const val TAG = "GatewaySmsService"
        private const val CHANNEL_ID = "gateway_service"
        private const val NOTIFICATION_ID = 1
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        private const val POLLING_INTERVAL_MS = 10_000L

        @JvmField
        @Volatile
        var running = false

        /**
         * Serie du meme code HTTP : un succes n'est journalise qu'au retour a 200, un refus
         * qu'au premier code different, puis store(code, serie) enregistre l'etat.
         */
        fun handleHeartbeatResult(service: GatewaySmsService, code: Int, lastStatus: Int, streak: Int,
                                  successTitle: String, failureProblem: String, store: (Int, Int) -> Unit) {
            val newStreak = if (code == lastStatus) streak + 1 else 1
            if (code == 200 && lastStatus != 200) {
                RemoteLogger.info(service, TAG, successTitle)
            } else if (code != 200 && code != lastStatus) {
                RemoteLogger.error(service, TAG, failureProblem, null)
            }
            store(code, newStreak)
        }

        /** Reglage du journal distant porte par la reponse du heartbeat, cle par cle. */
        fun applyRemoteLogSetting(service: GatewaySmsService, json: JSONObject) {
            val editor = service.getSharedPreferences("telvirtuel_prefs", Context.MODE_PRIVATE).edit()
            if (json.has("log_remote_enabled")) editor.putBoolean("log_remote_enabled", json.getBoolean("log_remote_enabled"))
            if (json.has("log_remote_level")) {
                editor.putString("log_remote_level", RemoteLogger.normalizeLevel(json.getString("log_remote_level")))
            }
            editor.apply()
        }

        /** Heartbeat sur Dispatchers.IO ; reprise par GatewayStartContinuation. */
        @JvmStatic
        fun sendHeartbeat(service: GatewaySmsService, continuation: Continuation<Any?>): Any? {
            if (continuation is GatewayStartContinuation && continuation.resultFlags and Int.MIN_VALUE != 0) {
                continuation.resultFlags -= Int.MIN_VALUE
                return resumed(continuation.result)
            }
            val heartbeat: suspend () -> Unit = { withContext(Dispatchers.IO) { DeviceHeartbeatTask.run(service) } }
            return heartbeat.startCoroutineUninterceptedOrReturn(GatewayStartContinuation(service, continuation))
        }

        /** Un heartbeat ; reprise par GatewayStopContinuation. */
        @JvmStatic
        fun runPolling(service: GatewaySmsService, continuation: Continuation<Any?>): Any? {
            if (continuation is GatewayStopContinuation && continuation.resultFlags and Int.MIN_VALUE != 0) {
                continuation.resultFlags -= Int.MIN_VALUE
                return resumed(continuation.result)
            }
            return sendHeartbeat(service, GatewayStopContinuation(service, continuation))
        }

        /** Le resultat stocke par la continuation : sa valeur, ou son exception relancee. */
        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
        private fun resumed(result: Any?): Any? = Result<Any?>(result).getOrThrow()
    }
}
