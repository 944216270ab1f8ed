package app.sms2;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Coroutine qui relaie les SMS entrants puis termine le PendingResult du
 * receiver, même en cas d'erreur.
 */
public final class BroadcastFinisher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    public BroadcastFinisher(Context context, BroadcastReceiver.PendingResult pendingResult, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new BroadcastFinisher(this.context, this.pendingResult, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((BroadcastFinisher) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // finish() sits in the finally block, so the broadcast is released even when relaying
        // throws. Exceptions from finish itself are swallowed so they don't replace the relay's
        // outcome.
        try {
            IncomingSmsRelay.relayIncomingSms(this.context);
            return Unit.INSTANCE;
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
