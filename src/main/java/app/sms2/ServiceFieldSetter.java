package app.sms2;

import com.telvirtuel.mobile_app.GatewaySmsService;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Mémorise dans les champs du service les deux valeurs reçues, pour le
 * polling ou pour le heartbeat selon [kind].
 */
public final class ServiceFieldSetter implements Function2 {

    public final int kind;
    public final GatewaySmsService service;

    public ServiceFieldSetter(GatewaySmsService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    /**
     * Both arguments must be Integers. Kind 0 writes the polling status and streak, and any other
     * kind writes the heartbeat pair. The other pair is left unchanged.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        int first = ((Integer) obj).intValue();
        int second = ((Integer) obj2).intValue();
        switch (this.kind) {
            case 0:
                service.lastPollingStatus = first;
                service.pollingStreak = second;
                break;
            default:
                service.lastHeartbeatStatus = first;
                service.heartbeatStreak = second;
                break;
        }
        return Unit.INSTANCE;
    }
}
