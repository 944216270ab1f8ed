package app.sms2;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Envoie le buffer de logs par lots de 100 entrees ; un lot n'est retire du
 * buffer qu'apres un envoi reussi.
 */
public final class LogUploader extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Context context;

    public LogUploader(Context context, Continuation continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new LogUploader(this.context, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((LogUploader) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        final Context context = this.context;
        // RemoteLogger.uploading acts as a run guard, tested and set under bufferLock. If a pass is
        // already running, this call returns at once, and the finally block clears the flag even on
        // error.
        boolean started = true;
        synchronized (RemoteLogger.bufferLock) {
            if (RemoteLogger.uploading) {
                started = false;
            } else {
                RemoteLogger.uploading = true;
            }
        }
        if (started) {
            try {
                if (!RemoteLogger.isRemoteEnabled(context)) {
                    return Unit.INSTANCE;
                }
                SharedPreferences prefs = context.getSharedPreferences("telvirtuel_prefs", Context.MODE_PRIVATE);
                String savedUrl = prefs.getString("base_url", "https://sms-gateway.example");
                if (savedUrl == null) {
                    savedUrl = "https://sms-gateway.example";
                }
                final String baseUrl = StringsKt.trimEnd(savedUrl, new char[]{'/'});
                String apiKey = prefs.getString("api_key", null);
                String deviceId = prefs.getString("device_id", null);
                // Uploading needs api_key or device_id to pass the check. When only deviceId
                // qualifies, apiKey can still be null here.
                if ((apiKey != null && !StringsKt.isBlank(apiKey)) || (deviceId != null && !StringsKt.isBlank(deviceId))) {
                    while (true) {
                        final JSONArray batch;
                        synchronized (RemoteLogger.bufferLock) {
                            final JSONArray buffer = RemoteLogger.loadBuffer(context);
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
                        if (deviceId != null && !StringsKt.isBlank(deviceId)) {
                            payload.put("device_id", deviceId);
                        }
                        // If the post fails, the loop stops and the batch stays buffered for the
                        // next pass.
                        if (!RemoteLogger.postLogs(baseUrl, apiKey, payload)) {
                            break;
                        }
                        // Retire du buffer les entrees envoyees, en gardant celles ajoutees entre-temps.
                        synchronized (RemoteLogger.bufferLock) {
                            JSONArray buffer2 = RemoteLogger.loadBuffer(context);
                            final JSONArray remaining = new JSONArray();
                            // The first batch.length() entries are dropped by position. This
                            // relies on the buffer only growing at its end between the two locked
                            // sections.
                            for (int index = batch.length(), length = buffer2.length(); index < length; index++) {
                                remaining.put(buffer2.get(index));
                            }
                            RemoteLogger.saveBuffer(context, remaining);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including JSON errors, is logged and ends the pass. Unsent entries
                // stay buffered.
                Log.e("GatewayLogger", "Envoi des logs impossible", e);
            } finally {
                RemoteLogger.uploading = false;
            }
        }
        return Unit.INSTANCE;
    }
}
