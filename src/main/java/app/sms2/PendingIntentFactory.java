package app.sms2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvirtuel.mobile_app.GatewaySmsService;
import com.telvirtuel.mobile_app.HeartbeatReceiver;
import com.telvirtuel.mobile_app.PollingReceiver;

import kotlin.jvm.functions.Function0;

/**
 * Construit les PendingIntent des récepteurs (heartbeat et polling).
 */
public final class PendingIntentFactory implements Function0 {

    public final int kind;
    public final GatewaySmsService service;

    public PendingIntentFactory(GatewaySmsService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    /**
     * Kind 0 builds the heartbeat broadcast with request code 0. Any other kind builds the polling
     * broadcast with request code 1. The distinct codes and actions keep the two PendingIntents
     * from matching each other.
     */
    @Override
    public final Object invoke() {
        int flags;
        int requestCode;
        Context context;
        String action;
        Class<?> receiver;
        switch (this.kind) {
            case 0:
                context = this.service;
                receiver = HeartbeatReceiver.class;
                action = "com.telvirtuel.mobile_app.ACTION_HEARTBEAT";
                requestCode = 0;
                break;
            default:
                context = this.service;
                receiver = PollingReceiver.class;
                action = "com.telvirtuel.mobile_app.ACTION_POLLING";
                requestCode = 1;
                break;
        }
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent intent = new Intent(context, receiver).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
