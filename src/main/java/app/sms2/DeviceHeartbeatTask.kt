/*
 * Sends one heartbeat to the gateway API with the device's SIM cards and passes the outcome back
 * to the service. The SIM list comes from the service's smsHelper and is posted as JSON with the
 * device API key. The HTTP code, together with the service's lastHeartbeatStatus and
 * heartbeatStreak, is handed to handleHeartbeatResult, whose callback writes the new pair back. A
 * 200 body also goes to applyRemoteLogSetting. Any exception sets status -2 and streak 0 instead.
 */
package app.sms2

import com.telvirtuel.mobile_app.GatewaySmsService
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object DeviceHeartbeatTask {
    fun run(service: GatewaySmsService) {
        var connection: HttpURLConnection? = null
        try {
            val cards = service.smsHelper.listSimCards()
            val json = JSONObject()
            val array = JSONArray()
            for (card in cards) {
                val cardObj = JSONObject()
                cardObj.put("sim_slot", card["sim_slot"])
                cardObj.put("phone_number", card["phone_number"])
                cardObj.put("carrier_name", card["carrier_name"])
                array.put(cardObj)
            }
            // Body shape is {"phone_numbers":[{sim_slot, phone_number, carrier_name}, ...]} in the
            // helper's order; with no SIM the array is empty and the heartbeat is still sent.
            json.put("phone_numbers", array)

            connection = (URL("${service.baseUrl}/api/v1/device/heartbeat")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Times are in milliseconds (10 s to connect, 20 s to read); a timeout throws and
                // ends in the catch below.
                connectTimeout = 10000
                readTimeout = 20000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-API-Key", service.apiKey)
                doOutput = true
            }

            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(json.toString())
                writer.flush()
            }

            // Reading the code sends the request and waits for the answer, so it must come after
            // the body is written and closed.
            val responseCode = connection.responseCode

            // Seule une reponse 200 est lue et transmise au service ; une
            // reponse illisible est seulement journalisee.
            if (responseCode == 200) {
                try {
                    val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                    GatewaySmsService.applyRemoteLogSetting(service, JSONObject(responseBody))
                } catch (e: Exception) {
                    RemoteLogger.debug(service, "GatewaySmsService", "Reponse de heartbeat illisible : " +
                        e.javaClass.simpleName)
                }
            }

            // With two SIMs the title reads "Heartbeat accepte (2 SIM detectee(s))".
            val successTitle = "Heartbeat accepte (${cards.size} SIM detectee(s))"
            // Only a 401 appends the revoked-key and re-enrolment hint; a 500, for example, gives
            // just "HTTP 500".
            val failureProblem = "Heartbeat REFUSE par le serveur : HTTP $responseCode" +
                (if (responseCode == 401) " — la cle API de cet appareil n'est plus valide " +
                    "(revoquee ?). Le telephone doit etre re-enrole avec un nouveau token " +
                    "d'activation." else "")
            // Every HTTP code reaches this call, not only 200, with the saved code.
            GatewaySmsService.handleHeartbeatResult(service,
                responseCode, service.lastHeartbeatStatus, service.heartbeatStreak,
                successTitle, failureProblem, { status, streak ->
                    service.lastHeartbeatStatus = status
                    service.heartbeatStreak = streak
                })
        } catch (e: Exception) {
            RemoteLogger.error(service, "GatewaySmsService", "Erreur reseau pendant le heartbeat", e)
            // The value -2 marks a failure with no HTTP answer, kept apart from the codes stored
            // through the callback.
            service.lastHeartbeatStatus = -2
            service.heartbeatStreak = 0
        } finally {
            // connection stays null when the failure happens before it is opened, hence the safe
            // call.
            connection?.disconnect()
        }
    }
}
