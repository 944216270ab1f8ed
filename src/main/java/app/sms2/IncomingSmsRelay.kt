package app.sms2

import android.content.Context
import android.content.ContentValues
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object IncomingSmsRelay {
    /**
     * While a pass is running, later calls return at once. The flag is tested and set under
     * queueLock, and the finally block always clears it.
     */
    @Volatile
    var relaying = false
    val queueLock = Any()

    /**
     * Livre a l'API les SMS entrants de la file, dans l'ordre de reception, un
     * par un, et ne retire chacun de la file qu'apres une reponse definitive
     * (2xx accepte, ou 422/404 rejete). Tout autre resultat (pas de reseau,
     * erreur serveur) conserve le SMS et interrompt le passage.
     */
    @JvmStatic
    fun relayIncomingSms(context: Context) {
        val ctx = context.applicationContext
        synchronized(queueLock) {
            if (relaying) return
            relaying = true
        }
        try {
            val prefs = ctx.getSharedPreferences("telvirtuel_prefs", Context.MODE_PRIVATE)
            // Without the trailing slash, the joined path "$baseUrl/api/..." has no doubled slash.
            val baseUrl = prefs.getString("base_url", null)?.trimEnd('/')
            val apiKey = prefs.getString("api_key", null)
            // Without an instance or API key, nothing is sent or removed, and the queue is kept
            // for a later pass.
            if (baseUrl.isNullOrBlank() || apiKey.isNullOrBlank()) {
                if (queuedIncomingCount(ctx) > 0) {
                    RemoteLogger.warning(ctx, "IncomingSmsRelay", "Instance ou cle API inconnue : " +
                        "${queuedIncomingCount(ctx)} SMS entrant(s) conserve(s) en file")
                }
                return
            }

            while (true) {
                // Lecture sous verrou du premier SMS de la file.
                val next = synchronized(queueLock) {
                    val queue = loadIncomingQueue(ctx)
                    // This return leaves the whole function, and finally still resets relaying.
                    if (queue.length() == 0) return
                    queue.getJSONObject(0)
                }
                val sender = next.optString("sender", "?")
                val delivery = postIncomingSms(baseUrl, apiKey, next)
                if (delivery == DeliveryStatus.RETRY) {
                    RemoteLogger.error(ctx, "IncomingSmsRelay", "SMS entrant de $sender non transmis : " +
                        "nouvelle tentative au prochain passage " +
                        "(${queuedIncomingCount(ctx)} en file)", null)
                    // Stopping here keeps the order: no later SMS overtakes the one that failed.
                    break
                }

                synchronized(queueLock) {
                    // The queue is reloaded because SMS added during the post must be kept. Only
                    // the first entry is dropped: with 3 entries, entries 1 and 2 remain.
                    val queue = loadIncomingQueue(ctx)
                    val remaining = JSONArray()
                    for (i in 1 until queue.length()) remaining.put(queue.get(i))
                    // apply() updates the in-memory preferences at once, so the next
                    // loadIncomingQueue already sees the shorter queue.
                    ctx.getSharedPreferences("telvirtuel_prefs", Context.MODE_PRIVATE).edit()
                        .putString("incoming_sms_queue", remaining.toString()).apply()
                }
                if (delivery == DeliveryStatus.ACCEPTED) {
                    RemoteLogger.info(ctx, "IncomingSmsRelay", "SMS entrant de $sender transmis au serveur")
                } else {
                    RemoteLogger.error(ctx, "IncomingSmsRelay", "SMS entrant de $sender REFUSE " +
                        "definitivement par le serveur : il est perdu cote SaaS", null)
                }
            }
        } catch (e: Exception) {
            // An exception ends the pass. The SMS at the head stays queued unless it was already
            // removed.
            RemoteLogger.error(context.applicationContext, "IncomingSmsRelay", "Erreur pendant la " +
                "transmission des SMS entrants", e)
        } finally {
            relaying = false
        }
    }

    /**
     * Nombre de SMS entrants encore en file d'attente.
     */
    fun queuedIncomingCount(context: Context): Int {
        synchronized(queueLock) {
            val ctx = context.applicationContext
            return loadIncomingQueue(ctx).length()
        }
    }

    /**
     * Miroir local des SMS envoyes : quand l'application est l'application SMS
     * par defaut, le SMS envoye est ecrit dans la boite "Envoyes" du
     * telephone. Si l'insertion echoue, l'evenement est journalise et
     * l'appelant continue.
     */
    fun writeSentSms(context: Context, recipient: String?, message: String?,
                     dateMs: Long, simSlot: Int?) {
        val defaultPackage = try {
            android.provider.Telephony.Sms.getDefaultSmsPackage(context)
        } catch (e: Exception) {
            RemoteLogger.warning(context, "SmsStore", "Etat du role SMS illisible : ${e.message}")
            null
        }
        // Nothing is written unless this app holds the default SMS role. A failed role lookup
        // gives null and also returns here.
        if (context.packageName != defaultPackage) return

        try {
            val values = ContentValues().apply {
                put(android.provider.Telephony.Sms.ADDRESS, recipient)
                put(android.provider.Telephony.Sms.BODY, message)
                put(android.provider.Telephony.Sms.DATE, dateMs)
                put(android.provider.Telephony.Sms.READ, 1)
                put(android.provider.Telephony.Sms.SEEN, 1)
                put(android.provider.Telephony.Sms.TYPE,
                    android.provider.Telephony.Sms.MESSAGE_TYPE_SENT)
                if (simSlot != null) put(android.provider.Telephony.Sms.SUBSCRIPTION_ID, simSlot)
            }
            context.contentResolver.insert(
                android.provider.Telephony.Sms.Sent.CONTENT_URI, values)
            RemoteLogger.debug(context, "SmsStore", "SMS sortant vers $recipient ecrit dans la " +
                "base du telephone")
        } catch (e: Exception) {
            RemoteLogger.warning(context, "SmsStore", "SMS sortant non ecrit dans la base du " +
                "telephone : ${e.message}")
        }
    }

    /** Verifie qu'une chaine ressemble bien a un numero de telephone. */
    fun isValidPhoneNumber(phone: String?): Boolean {
        if (phone == null) return false
        // Only digits count, so "+33 6 12 34 56 78" becomes "33612345678", which has 11 digits.
        val cleanPhone = phone.filter { it.isDigit() }
        if (cleanPhone.length !in 8..15) return false

        // Ecarte les numeros faits d'un seul chiffre repete, ou d'un court
        // prefixe suivi d'au moins six zeros.
        val isFakeNumber = cleanPhone.all { it == cleanPhone[0] } ||
                cleanPhone.matches(Regex("^\\d{1,4}0{6,}$"))
        if (isFakeNumber) return false

        return true
    }

    fun postIncomingSms(baseUrl: String, apiKey: String, sms: JSONObject): DeliveryStatus {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("$baseUrl/api/v1/sms/received").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // These timeouts are shorter than the poller's, because one slow request stops the
                // whole relay pass.
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-API-Key", apiKey)
                doOutput = true
            }
            OutputStreamWriter(connection.outputStream).use {
                it.write(sms.toString())
                it.flush()
            }
            val code = connection.responseCode
            // Only the status code matters, so the response body is never read.
            when {
                // Any 2xx code counts as delivered.
                code in 200..299 -> DeliveryStatus.ACCEPTED
                // Refus definitif du serveur : le SMS sort de la file locale.
                code == 422 || code == 404 -> DeliveryStatus.REJECTED
                else -> DeliveryStatus.RETRY
            }
        } catch (_: Exception) {
            // Echec de la requete : le SMS reste en file.
            DeliveryStatus.RETRY
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * This takes no lock itself. The callers above hold queueLock around it.
     */
    fun loadIncomingQueue(context: Context): JSONArray {
        val prefs = context.getSharedPreferences("telvirtuel_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("incoming_sms_queue", null)
        // A missing, blank or unparseable stored queue reads as empty, so a relay pass ends with
        // nothing sent.
        if (raw.isNullOrBlank()) return JSONArray()
        return try {
            JSONArray(raw)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * Disposition de la livraison d'un SMS entrant vers l'API SaaS.
     * - [ACCEPTED] : reponse 2xx — SMS retire de la file.
     * - [REJECTED] : reponse 422 ou 404 — SMS retire de la file.
     * - [RETRY]   : echec de la requete ou autre reponse — SMS conserve en file.
     */
    enum class DeliveryStatus { ACCEPTED, REJECTED, RETRY }
}
