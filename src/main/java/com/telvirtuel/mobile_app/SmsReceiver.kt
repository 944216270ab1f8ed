package com.telvirtuel.mobile_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.telephony.SubscriptionManager
import app.sms2.BroadcastFinisher
import app.sms2.DelayedTask
import app.sms2.IncomingSmsRelay
import app.sms2.MultipartBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Recoit les SMS entrants, les met en file (incoming_sms_queue) et lance leur relais au serveur.
 * Les parties d'un SMS multipart arrivees seules sont reunies avant d'etre mises en file.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return
        val appContext = context.applicationContext
        val sender = messages[0].originatingAddress ?: "?"
        val timestamp = messages[0].timestampMillis
        val simSlot = intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1)
        val header = concatHeader(messages[0].pdu)
        if (header == null || messages.size >= header[1]) {
            storeIncomingSms(appContext, sender, messages.joinToString("") { it.messageBody ?: "" }, timestamp, simSlot, goAsync())
            return
        }
        for (message in messages) {
            val (reference, total, sequence) = concatHeader(message.pdu) ?: continue
            val key = "$sender#$reference"
            val buffer = pendingParts.getOrPut(key) {
                val timeout = DelayedTask(key, total, sender, this)
                pendingTimeouts[key] = timeout
                handler.postDelayed(timeout, MULTIPART_TIMEOUT_MS)
                MultipartBuffer(sender, timestamp, simSlot, total, appContext)
            }
            buffer.parts[sequence] = message.messageBody ?: ""
            if (buffer.parts.size >= buffer.totalParts) {
                pendingParts.remove(key)
                pendingTimeouts.remove(key)?.let { handler.removeCallbacks(it) }
                storeIncomingSms(appContext, sender, buffer.parts.values.joinToString(""), buffer.timestamp, buffer.simSlot, null)
            }
        }
    }

    companion object {
        private const val MULTIPART_TIMEOUT_MS = 60_000L
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        /** Parties recues des SMS multipart en cours, par cle "expediteur#reference". */
        @JvmField
        val pendingParts = mutableMapOf<String, MultipartBuffer>()

        /** Timeout d'assemblage (DelayedTask) de chaque SMS multipart en cours. */
        @JvmField
        val pendingTimeouts = mutableMapOf<String, DelayedTask>()

        /**
         * Ajoute le SMS a la file incoming_sms_queue puis le relaie au serveur sur Dispatchers.IO ;
         * BroadcastFinisher termine ensuite pendingResult.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        fun storeIncomingSms(context: Context, sender: String, body: String, timestamp: Long, simSlot: Int,
                             pendingResult: PendingResult?) {
            synchronized(IncomingSmsRelay.queueLock) {
                val queue = IncomingSmsRelay.loadIncomingQueue(context)
                queue.put(JSONObject().put("sender", sender).put("message", body)
                    .put("received_at", timestamp).put("sim_slot", simSlot))
                context.getSharedPreferences("telvirtuel_prefs", Context.MODE_PRIVATE).edit()
                    .putString("incoming_sms_queue", queue.toString()).apply()
            }
            CoroutineScope(Dispatchers.IO).launch(block = BroadcastFinisher(context, pendingResult, null)
                as suspend CoroutineScope.() -> Unit)
        }

        /**
         * En-tete de concatenation (reference, total, sequence) d'un PDU SMS-DELIVER, lu dans
         * l'en-tete des donnees utilisateur ; null sans en-tete.
         */
        private fun concatHeader(pdu: ByteArray): IntArray? {
            fun at(index: Int) = pdu[index].toInt() and 0xff
            var index = at(0) + 1
            if (at(index) and 0x40 == 0) return null
            index += 3 + (at(index + 1) + 1) / 2 + 10
            val end = index + 1 + at(index)
            index++
            while (index + 1 < end) {
                val length = at(index + 1)
                if (at(index) == 0x00 && length == 3) return intArrayOf(at(index + 2), at(index + 3), at(index + 4))
                if (at(index) == 0x08 && length == 4) return intArrayOf(at(index + 2) shl 8 or at(index + 3), at(index + 4), at(index + 5))
                index += 2 + length
            }
            return null
        }
    }
}
