/*
 * Runs one polling pass of the SMS gateway. It first tries to flush any queued incoming SMS, then
 * fetches the server's pending outgoing SMS with the device API key. The HTTP code is recorded
 * through handleHeartbeatResult into the service's lastPollingStatus and pollingStreak. On a 200,
 * each listed SMS is sent through the service's smsHelper, one at a time. Each outcome is then
 * confirmed to the server on the IO dispatcher. Any exception sets status -2 and streak 0.
 */
package app.sms2

import com.telvirtuel.mobile_app.GatewaySmsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object PendingSmsPoller {
    suspend fun poll(service: GatewaySmsService) {
        // The relay runs synchronously before the poll. It returns at once if another relay pass
        // is active and stops at the first message to retry, so SMS can still be queued
        // afterwards.
        val queued = IncomingSmsRelay.queuedIncomingCount(service)
        if (queued > 0) {
            RemoteLogger.info(service, "GatewaySmsService", "$queued SMS entrant(s) en attente de " +
                "transmission : reprise")
            IncomingSmsRelay.relayIncomingSms(service)
        }

        var connection: HttpURLConnection? = null
        try {
            connection = (URL("${service.baseUrl}/api/v1/sms/pending")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 20000
                setRequestProperty("X-API-Key", service.apiKey)
            }

            val responseCode = connection.responseCode
            val auditTitle = "Interrogation de la file d'envoi OK"
            val auditProblem = "File d'envoi REFUSEE par le serveur : HTTP $responseCode" +
                (if (responseCode == 401) " — cle API invalide ou revoquee." else "")
            // The status is recorded before the body is parsed. A 200 with an unreadable body is
            // therefore first stored as success, then overwritten with -2 by the catch.
            GatewaySmsService.handleHeartbeatResult(service,
                responseCode, service.lastPollingStatus, service.pollingStreak,
                auditTitle, auditProblem, { status, streak ->
                    service.lastPollingStatus = status
                    service.pollingStreak = streak
                })

            if (responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                // Le serveur peut retenir les SMS : la reponse le signale par
                // "throttled", avec une raison facultative.
                if (json.optBoolean("throttled", false)) {
                    RemoteLogger.warning(service, "GatewaySmsService", "Aucun SMS libere par le serveur : " +
                        json.optString("reason", "raison inconnue"))
                }

                // A missing or non-boolean "success" throws and ends the pass in the catch; an
                // absent or null "sms" sends nothing.
                if (json.getBoolean("success") && json.has("sms") && !json.isNull("sms")) {
                    val smsArray = json.getJSONArray("sms")
                    if (smsArray.length() > 0) {
                        RemoteLogger.info(service, "GatewaySmsService", "${smsArray.length()} SMS a " +
                            "envoyer recupere(s)")
                    }

                    // Messages are sent in array order. A missing id, recipient or message throws
                    // and abandons the rest of the batch, while earlier ones have already been
                    // sent and confirmed.
                    for (i in 0 until smsArray.length()) {
                        val smsObj = smsArray.getJSONObject(i)
                        val id = smsObj.getInt("id")
                        val recipient = smsObj.getString("recipient")
                        val message = smsObj.getString("message")
                        // Optional SIM fields become null when absent or JSON null, and are passed
                        // that way to sendSms.
                        val simSlot = if (smsObj.has("sim_slot") && !smsObj.isNull("sim_slot"))
                            smsObj.getInt("sim_slot") else null
                        val simPhone = if (smsObj.has("sim_phone_number") && !smsObj.isNull("sim_phone_number"))
                            smsObj.getString("sim_phone_number") else null

                        // The send runs in the caller's coroutine context; only the confirmation
                        // switches to Dispatchers.IO.
                        val success = service.smsHelper.sendSms(recipient, message, simSlot, simPhone)

                        if (success) {
                            RemoteLogger.info(service, "GatewaySmsService", "SMS #$id envoye a $recipient via " +
                                "SIM slot=$simSlot ($simPhone)")
                            withContext(Dispatchers.IO) {
                                sendSmsConfirmation(service, "sent", id, simSlot, null)
                            }
                        } else {
                            RemoteLogger.error(service, "GatewaySmsService", "SMS #$id NON envoye a $recipient via " +
                                "SIM slot=$simSlot : refus de l'API SmsManager Android (SIM absente, " +
                                "credit epuise ou permission manquante ?)", null)
                            withContext(Dispatchers.IO) {
                                // A failed send is reported with the status "failed" and a fixed
                                // error text, whatever the cause on the device.
                                sendSmsConfirmation(service, "failed", id, simSlot, "Échec d'envoi Android")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            RemoteLogger.error(service, "GatewaySmsService", "Exception pendant l'interrogation de la file " +
                "d'envoi", e)
            service.lastPollingStatus = -2
            service.pollingStreak = 0
        } finally {
            connection?.disconnect()
        }
    }
}
