/*
 * Reports a sent SMS's outcome to the gateway by POSTing its id, status, SIM slot, the slot's
 * phone number when it passes validation, and any error text. The base URL and X-API-Key come from
 * the service. A 200 reply is logged at debug level, while any other code or exception goes
 * through RemoteLogger.error. The connection is closed in every case.
 */
package app.sms2

import com.telvirtuel.mobile_app.GatewaySmsService
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * POST /api/v1/sms/sent — confirmation au serveur du statut d'envoi d'un SMS.
 */
suspend fun CoroutineScope.sendSmsConfirmation(
    service: GatewaySmsService,
    status: String,
    smsId: Int,
    simSlot: Int?,
    errorMessage: String?
) {
    var connection: HttpURLConnection? = null
    try {
        val url = URL("${service.baseUrl}/api/v1/sms/sent")
        connection = url.openConnection() as HttpURLConnection

        connection.run {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-API-Key", service.apiKey)
            doOutput = true
        }

        val payload = JSONObject().apply {
            put("sms_id", smsId)
            put("status", status)
            put("sim_slot", simSlot)
            // sim_phone_number : numéro de la SIM du slot utilisé, null si absent ou invalide
            val simPhoneNumber = simSlot
                ?.let { service.smsHelper.findSimBySlot(it)?.number }
                ?.takeIf { IncomingSmsRelay.isValidPhoneNumber(it) }
            put("sim_phone_number", simPhoneNumber)
            if (errorMessage != null) put("error_message", errorMessage)
        }

        // The body must be written and flushed before responseCode is read, because reading
        // responseCode is what completes the request.
        OutputStreamWriter(connection.outputStream).use {
            it.write(payload.toString())
            it.flush()
        }

        val responseCode = connection.responseCode
        // Only exactly 200 counts as accepted, so a 201 or 204 reply is still logged as a refusal.
        if (responseCode == 200) {
            RemoteLogger.debug(service, "GatewaySmsService", "Confirmation '$status' transmise pour le SMS #$smsId")
        } else {
            RemoteLogger.error(service, "GatewaySmsService", "Confirmation du SMS #$smsId refusee : HTTP $responseCode (le SMS restera en attente cote serveur)")
        }
    } catch (exception: Exception) {
        RemoteLogger.error(service, "GatewaySmsService", "Erreur reseau pendant la confirmation du SMS #$smsId", exception)
    } finally {
        connection?.disconnect()
    }
}
