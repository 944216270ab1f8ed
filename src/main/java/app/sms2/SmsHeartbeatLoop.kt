package app.sms2

import com.telvirtuel.mobile_app.GatewaySmsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Boucle périodique : appelle runPolling() toutes les 30 s
 * tant que le job est actif.
 */
suspend fun CoroutineScope.smsHeartbeatLoop(service: GatewaySmsService) {
    // This loops even with no Job in the context. Cancellation stops it at delay().
    while (coroutineContext[Job]?.isActive != false) {
        service.runPolling()
        // The 30 s count starts after runPolling() returns, not on a fixed schedule.
        delay(30_000L)
    }
}
