package app.sms2;

import M0.X3;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Coroutine qui relaie les SMS entrants puis termine le PendingResult du
 * receiver, même en cas d'erreur.
 */
public final class BroadcastFinisher extends f2.f_2 implements m2.p_2 {
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    public BroadcastFinisher(Context context, BroadcastReceiver.PendingResult pendingResult, d2.d_2 continuation) {
        super(continuation);
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public final d2.d_2 a(d2.d_2 continuation, Object obj) {
        return new BroadcastFinisher(this.context, this.pendingResult, continuation);
    }

    @Override
    public final Object g(Object obj, Object obj2) {
        return ((BroadcastFinisher) a((d2.d_2) obj2, (v2.s_2) obj)).i(b2.h_2.a);
    }

    @Override
    public final Object i(Object obj) {
        BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        X3.b(obj);
        // finish() sits in the finally block, so the broadcast is released even when relaying
        // throws. Exceptions from finish itself are swallowed so they don't replace the relay's
        // outcome.
        try {
            IncomingSmsRelay.relayIncomingSms(this.context);
            return b2.h_2.a;
        } finally {
            if (pendingResult != null) {
                try {
                    pendingResult.finish();
                } catch (Exception e) {
                }
            }
        }
    }
}
