package app.sms2;

import M0.X3;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Envoie le buffer de logs par lots de 100 entrees ; un lot n'est retire du
 * buffer qu'apres un envoi reussi.
 */
public final class LogUploader extends f2.f_2 implements m2.p_2 {

    public final Context context;

    public LogUploader(Context context, d2.d_2 continuation) {
        super(continuation);
        this.context = context;
    }

    @Override
    public final d2.d_2 a(d2.d_2 continuation, Object obj) {
        return new LogUploader(this.context, continuation);
    }

    @Override
    public final Object g(Object obj, Object obj2) {
        return ((LogUploader) a((d2.d_2) obj2, (v2.s_2) obj)).i(b2.h_2.a);
    }

    @Override
    public final Object i(Object obj) {
        X3.b(obj);
        A2.e_2 logger = AppLog.logScope;
        final Context context = this.context;
        n2.g_2.b(context);
        // AppLog.enabled acts as a run guard. If a pass is already running, this call returns at
        // once, and the finally block clears the flag even on error.
        int i = 1;
        if (AppLog.enabled) {
            i = 0;
        }
        if (i != 0) {
            AppLog.enabled = true;
            try {
                if (!AppLog.isRemoteEnabled(context)) {
                    return b2.h_2.a;
                }
                // Mode 0 is MODE_PRIVATE.
                SharedPreferences prefs = context.getSharedPreferences("telvirtuel_prefs", 0);
                String savedUrl = prefs.getString("base_url", "https://sms-gateway.example");
                if (savedUrl == null) {
                    savedUrl = "https://sms-gateway.example";
                }
                final String baseUrl = u2.h_2.g(savedUrl, '/');
                String apiKey = prefs.getString("api_key", null);
                String deviceId = prefs.getString("device_id", null);
                // Uploading needs api_key or device_id to pass the check. When only deviceId
                // qualifies, apiKey can still be null here.
                if ((apiKey != null && !u2.h_2.d(apiKey)) || (deviceId != null && !u2.h_2.d(deviceId))) {
                    while (true) {
                        final JSONArray batch;
                        synchronized (AppLog.bufferLock) {
                            A2.e_2 logger2 = AppLog.logScope;
                            final JSONArray buffer = AppLog.loadBuffer(context);
                            if (buffer.length() == 0) {
                                break;
                            }
                            // At most 100 entries are copied under the lock, so the network call
                            // below runs without holding it. For example, 250 buffered entries go
                            // out as 100, 100, then 50.
                            int min = Math.min(buffer.length(), 100);
                            final JSONArray batchArray = new JSONArray();
                            for (int index = 0; index < min; index++) {
                                batchArray.put(buffer.get(index));
                            }
                            batch = batchArray;
                        }
                        if (batch.length() == 0) {
                            break;
                        }
                        final JSONObject payload = new JSONObject();
                        payload.put("logs", batch);
                        if (deviceId != null && !u2.h_2.d(deviceId)) {
                            payload.put("device_id", deviceId);
                        }
                        // If the post fails, the loop stops and the batch stays buffered for the
                        // next pass.
                        if (!AppLog.postLogs(baseUrl, apiKey, payload)) {
                            break;
                        }
                        // Retire du buffer les entrees envoyees, en gardant celles ajoutees entre-temps.
                        synchronized (AppLog.bufferLock) {
                            A2.e_2 logger3 = AppLog.logScope;
                            JSONArray buffer2 = AppLog.loadBuffer(context);
                            final JSONArray remaining = new JSONArray();
                            // The first batch.length() entries are dropped by position. This
                            // relies on the buffer only growing at its end between the two locked
                            // sections.
                            for (int index = batch.length(), length = buffer2.length(); index < length; index++) {
                                remaining.put(buffer2.get(index));
                            }
                            A2.e_2 logger4 = AppLog.logScope;
                            AppLog.saveBuffer(context, remaining);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including JSON errors, is logged and ends the pass. Unsent entries
                // stay buffered.
                Log.e("GatewayLogger", "Envoi des logs impossible", e);
            } finally {
                AppLog.enabled = false;
            }
        }
        return b2.h_2.a;
    }
}
