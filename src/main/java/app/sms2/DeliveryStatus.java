package app.sms2;

/**
 * Issue possible d'un envoi : accepté, rejeté ou à réessayer.
 */
public enum DeliveryStatus {
    ACCEPTED,
    REJECTED,
    RETRY;
}
