package app.sms2;

import com.telvirtuel.mobile_app.GatewaySmsService;
import f2.b_2;

/**
 * Continuation de [GatewaySmsService.sendHeartbeat].
 */
public final class GatewayStartContinuation extends b_2 {
    public final GatewaySmsService service;
    public Object result;
    public int resultFlags;

    public GatewayStartContinuation(GatewaySmsService service, b_2 completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object i(Object result) {
        this.result = result;
        // sendHeartbeat is re-entered with this same object, so it sees the result and the flag
        // stored here.
        this.resultFlags |= Integer.MIN_VALUE;
        return GatewaySmsService.sendHeartbeat(this.service, this);
    }
}
