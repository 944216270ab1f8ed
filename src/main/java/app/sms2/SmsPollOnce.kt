package app.sms2

import com.telvirtuel.mobile_app.GatewaySmsService

/**
 * Exécute un polling unique (one-shot).
 */
suspend fun smsPollOnce(service: GatewaySmsService) {
    // One call with no delay and no loop; the caller decides when to run it.
    service.pollForSms()
}
