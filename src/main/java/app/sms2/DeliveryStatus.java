package app.sms2;

import g2.a_2;
import g2.b_2;

/**
 * Issue possible d'un envoi : accepté, rejeté ou à réessayer.
 */
public enum DeliveryStatus {
    ACCEPTED,
    REJECTED,
    RETRY;

    /**
     * The list is built from values(), so entries follow declaration order.
     */
    private static final a_2 $ENTRIES = new b_2(values());

    private DeliveryStatus() {
    }
}
