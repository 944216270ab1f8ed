package app.sms2

import com.telvirtuel.mobile_app.GatewaySmsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Boucle de polling de SMS : appelle pollForSms() toutes les 10 s
 * tant que le job est actif.
 */
suspend fun CoroutineScope.smsPollLoop(service: GatewaySmsService) {
    // A null Job compares unequal to false, so the loop also runs without a Job. Cancellation ends
    // it via delay().
    while (coroutineContext[Job]?.isActive != false) {
        service.pollForSms()
        // The wait starts after pollForSms() returns, so the period is the poll time plus 10 s.
        delay(10_000L)
    }
}
