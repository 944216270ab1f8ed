package app.sms2

import android.content.Context
import android.util.Log
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════════════════════
 *  RemoteLogger – Logging gateway-aware
 * ═══════════════════════════════════════════════════════════════════════════════
 *
 * Écrit systématiquement dans Logcat (Log.d/i/w/e...), et — en plus — envoie les
 * journaux vers la Gateway via :
 *
 *     POST {base_url}/api/v1/device/logs      (X-API-Key)
 *
 * Stratégie de buffer :
 *   1. Chaque appel à log() est formaté en une entrée JSON
 *      ({level, tag, source, message, logged_at} + context si exception).
 *   2. L'entrée est ajoutée à un buffer JSONArray persisté dans SharedPreferences
 *      (clé "log_buffer"), plafonné à PERSIST_CAP entrées.
 *   3. Un flush est déclenché quand :
 *      - le buffer atteint BATCH_THRESHOLD entrées
 *      - ou sur demande explicite (flushBuffer())
 *   4. L'envoi réel se fait en coroutine IO (jamais sur le main thread).
 *
 * Activation :
 *   - si la clé SharedPreferences "log_remote_enabled" vaut false, le logger
 *     n'écrit que dans Logcat. Absente, l'upload remote est actif.
 *   - seules les entrées d'un niveau au moins égal à "log_remote_level"
 *     (défaut "info") sont bufferisées.
 *
 * Usage :
 * ```
 * RemoteLogger.debug(context, "MonTag", "message")
 * RemoteLogger.info(context, "MonTag", "message")
 * RemoteLogger.warning(context, "MonTag", "message")
 * RemoteLogger.error(context, "MonTag", "message", exception)
 * ```
 * ═══════════════════════════════════════════════════════════════════════════════
 */
object RemoteLogger {

    // ─── Configuration ────────────────────────────────────────────────────────

    private const val TAG = "GatewayLogger"
    /**
     * Shared by the log buffer, the remote flags and the upload config (base_url, api_key,
     * device_id); every read and write in this object uses this file.
     */
    private const val PREFS_NAME = "telvirtuel_prefs"

    // Seuil d'entrées avant auto-flush
    private const val BATCH_THRESHOLD = 20

    // Limite dure du buffer persisté : on garde les 400 dernières entrées max
    private const val PERSIST_CAP = 400

    // ─── État public ──────────────────────────────────────────────────────────

    @JvmField
    @Volatile
    var uploading: Boolean = false

    // ─── État privé ───────────────────────────────────────────────────────────

    @JvmField
    val logScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guards the load-append-save of "log_buffer"; without it two concurrent log() calls could
     * read the same array and one entry would be lost on save.
     */
    @JvmField
    val bufferLock = Any()

    // ─── API publique ─────────────────────────────────────────────────────────

    /**
     * Log principal. Écrit dans Logcat + bufferise pour upload remote si activé.
     *
     * @param context  Contexte requis pour persister le buffer (applicationContext conseillé)
     * @param level    "debug" | "info" | "warning" | "error" — toute autre valeur est loggée en "info" dans Logcat
     * @param tag      Identifiant source (ex: "GatewayPolling")
     * @param message  Message lisible humain
     * @param throwable Optionnel — si fourni, sa stack trace est ajoutée au contexte JSON
     */
    fun log(context: Context, level: String, tag: String?, message: String, throwable: Throwable? = null) {
        // 1) Toujours écrire dans Logcat
        when (level) {
            "debug" -> Log.d(tag, message)
            "warning" -> Log.w(tag, message)
            "error" -> if (throwable != null) Log.e(tag, message, throwable) else Log.e(tag, message)
            else -> Log.i(tag, message)
        }

        // 2) Bufferiser pour upload remote si activé + si le niveau atteint
        //    le seuil "log_remote_level".
        if (!isRemoteEnabled(context)) return
        // When the key is absent the threshold is "info". It is normalized below, so "WARN" or "e"
        // also work.
        val minLevel = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("log_remote_level", null)
        // With "log_remote_level" = "warning" (rank 2), an "info" call (rank 1) reaches Logcat
        // only. Any unknown level ranks as info.
        if (levelRank(level) < levelRank(normalizeLevel(minLevel ?: "info"))) return

        // The exception class and message are kept inline, so the entry stays readable even if the
        // context trace is cut short.
        val fullMessage = if (throwable != null) {
            "$message | ${throwable.javaClass.simpleName}: ${throwable.message}"
        } else message

        val entry = JSONObject().apply {
            put("level", level)
            put("tag", tag)
            put("source", "android")
            put("message", fullMessage)
            // Timestamp epoch-seconds du device
            put("logged_at", System.currentTimeMillis() / 1000)
            if (throwable != null) {
                put("context", JSONObject().apply {
                    put("exception", throwable.javaClass.name)
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    throwable.printStackTrace(pw)
                    pw.flush()
                    put("trace", sw.toString().take(1500)) // tronque à 1500 caractères
                })
            }
        }

        val bufferSize = synchronized(bufferLock) {
            var buffer = loadBuffer(context)
            buffer.put(entry)
            // Cap dur : si le buffer dépasse PERSIST_CAP, on garde les plus récents
            if (buffer.length() > PERSIST_CAP) {
                val kept = JSONArray()
                // For a length of 401, this copies indexes 1..400: the oldest entry is dropped and
                // the newest 400 are kept in order.
                for (i in (buffer.length() - PERSIST_CAP) until buffer.length()) {
                    kept.put(buffer.get(i))
                }
                buffer = kept
            }
            // apply() updates the in-memory prefs at once, so the next loadBuffer under the lock
            // already sees this entry.
            saveBuffer(context, buffer)
            buffer.length()
        }

        // 3) Déclenche un flush si on a atteint le seuil
        if (bufferSize >= BATCH_THRESHOLD) {
            // This fires on every call while 20 or more entries are waiting. If uploads keep
            // failing or no base_url is set, each later log() starts another upload.
            flushBuffer(context)
        }
    }

    /**
     * Normalise un niveau libre ("info", "DEBUG", "verbose"…) vers
     * debug/info/warning/error. Tout niveau inconnu tombe sur "info".
     */
    fun normalizeLevel(level: String?): String {
        // A null level falls through to "info".
        return when (level?.lowercase()?.trim()) {
            "d", "debug", "verbose", "v" -> "debug"
            "w", "warning", "warn" -> "warning"
            "e", "error", "err" -> "error"
            else -> "info"
        }
    }

    /** Rang ordinal d'un niveau normalisé (debug=0 .. error=3). */
    fun levelRank(level: String): Int = when (level) {
        "debug" -> 0
        "warning" -> 2
        "error" -> 3
        else -> 1 // info + fallback
    }

    /**
     * Raccourcis par niveau (debug/info/warning/error).
     */
    @JvmStatic
    fun debug(context: Context, tag: String?, message: String) = log(context, "debug", tag, message, null)
    /**
     * Only error() takes an exception; these three shortcuts never attach a trace.
     */
    @JvmStatic
    fun info(context: Context, tag: String?, message: String) = log(context, "info", tag, message, null)
    @JvmStatic
    fun warning(context: Context, tag: String?, message: String) = log(context, "warning", tag, message, null)
    @JvmStatic
    fun error(context: Context, tag: String?, message: String, throwable: Exception? = null) = log(context, "error", tag, message, throwable)

    /**
     * Lance l'upload du buffer en cours. Ne bloque pas — l'envoi est
     * asynchrone (coroutine IO).
     */
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    fun flushBuffer(context: Context) {
        // Only the application context is captured, so the coroutine never holds on to an Activity
        // or Service.
        val contextCopy = context.applicationContext
        logScope.launch(block = LogUploader(contextCopy, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * Enregistre l'URL backend (sans '/' final), la clé API et l'identifiant du
     * device. Les valeurs nulles ou vides sont ignorées.
     */
    fun saveConfig(context: Context, baseUrl: String?, apiKey: String?, deviceId: String?) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            // The trailing '/' is stripped because the upload appends "/api/v1/device/logs". A
            // blank argument keeps the value already stored.
            if (!baseUrl.isNullOrBlank()) putString("base_url", baseUrl.trimEnd('/'))
            if (!apiKey.isNullOrBlank()) putString("api_key", apiKey)
            if (!deviceId.isNullOrBlank()) putString("device_id", deviceId)
            apply()
        }
    }

    @JvmStatic
    fun isRemoteEnabled(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Si la clé n'existe pas, on considère activé (opt-out plutôt que opt-in)
        return prefs.getBoolean("log_remote_enabled", true)
    }

    // ─── Internes ─────────────────────────────────────────────────────────────

    @JvmStatic
    fun loadBuffer(context: Context): JSONArray {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString("log_buffer", null)
        // A missing, blank or unparsable buffer yields an empty array. The old content is then
        // overwritten on the next save.
        if (raw.isNullOrBlank()) return JSONArray()
        return try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray() // buffer corrompu → on repart d'un buffer vide
        }
    }

    @JvmStatic
    fun saveBuffer(context: Context, buffer: JSONArray) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString("log_buffer", buffer.toString()).apply()
    }

    /**
     * Upload effectif. Si l'envoi réussit (2xx ou 404), les entrées envoyées sont retirées du buffer.
     * Sinon, les entrées restent (prochain flush retentera).
     */
    private suspend fun uploadBufferedLogs(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("base_url", null)?.trimEnd('/')
        val apiKey = prefs.getString("api_key", null)
        val deviceId = prefs.getString("device_id", null)

        // Pas d'URL → pas d'upload possible (on garde les entrées pour plus tard)
        if (baseUrl.isNullOrBlank()) return

        // The lock is held only for the read, so log() is not blocked during the network call.
        val bufferCopy = synchronized(bufferLock) { loadBuffer(context) }
        if (bufferCopy.length() == 0) return

        // A new id is made on each attempt, so a retry of the same entries carries a different id.
        val batchId = java.util.UUID.randomUUID().toString()
        val payload = JSONObject().apply {
            put("id", batchId)
            // The "device" object is left out entirely when no device id is stored.
            if (!deviceId.isNullOrBlank()) {
                put("device", JSONObject().put("id", deviceId))
            }
            put("entries", bufferCopy)
        }

        val success = postLogs(baseUrl, apiKey, payload)

        if (success) {
            // The sent entries leave the buffer only after postLogs reports success, and those
            // logged during the upload stay. On failure all entries stay for the next flush.
            synchronized(bufferLock) {
                val buffer = loadBuffer(context)
                val remaining = JSONArray()
                for (i in bufferCopy.length() until buffer.length()) remaining.put(buffer.get(i))
                saveBuffer(context, remaining)
            }
            Log.d(TAG, "Flush OK — ${bufferCopy.length()} entrées envoyées")
        } else {
            Log.w(TAG, "Flush échec — buffer conservé (${bufferCopy.length()} entrées en attente)")
        }
    }

    /**
     * POST /device/logs. Retourne true si le serveur répond 2xx ou 404,
     * false sur erreur réseau ou tout autre code HTTP.
     */
    @JvmStatic
    fun postLogs(baseUrl: String, apiKey: String?, payload: JSONObject): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // Connect and read are each capped at 10 s, so one attempt blocks an IO thread for at
            // most about 20 s.
            conn = (URL("$baseUrl/api/v1/device/logs").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (!apiKey.isNullOrBlank()) setRequestProperty("X-API-Key", apiKey)
                doOutput = true
            }
            OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()); it.flush() }
            // Reading responseCode waits for the server reply; any I/O failure lands in the catch.
            val status = conn.responseCode

            // A 404 counts as delivered, so the buffer is cleared instead of growing when the
            // server has no such endpoint.
            status in 200..299 || status == 404
        } catch (e: Exception) {
            // This writes straight to Logcat. Going through log() would add an entry to the buffer
            // that just failed and could trigger another flush.
            Log.e(TAG, "POST /device/logs en echec", e)
            false
        } finally {
            conn?.disconnect()
        }
    }
}
