package app.sms2;

import com.telvirtuel.mobile_app.GatewaySmsService;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Continuation de [GatewaySmsService.runPolling].
 */
public final class GatewayStopContinuation extends ContinuationImpl {
    public final GatewaySmsService service;
    public Object result;
    public int resultFlags;

    public GatewayStopContinuation(GatewaySmsService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // runPolling is re-entered with this same object, so it sees the result and the flag
        // stored here.
        this.resultFlags |= Integer.MIN_VALUE;
        return GatewaySmsService.runPolling(this.service, this);
    }
}
