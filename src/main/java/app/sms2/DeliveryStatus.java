package app.sms2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    private DeliveryStatus() {
    }
}
