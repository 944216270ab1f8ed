package app.sms2

import com.telvirtuel.mobile_app.GatewaySmsService

/**
 * Exécute un appel unique (one-shot) à runPolling().
 */
suspend fun smsHeartbeatOnce(service: GatewaySmsService) {
    // A single runPolling() call. Errors propagate to the caller, with nothing caught here.
    service.runPolling()
}
