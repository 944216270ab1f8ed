package app.sms2;

import android.content.Context;

import java.util.Objects;
import java.util.TreeMap;

/**
 * Buffer d'assemblage d'un SMS multipart.
 *
 * Les parties sont indexées (TreeMap) pour rester dans l'ordre indépendamment
 * de l'arrivée.
 */
public final class MultipartBuffer {
    public final int simSlot;
    public final String sender;
    public final long timestamp;
    public final Context appContext;

    /**
     * Keys order the parts, so values() yields them in key order whatever order they arrived in.
     */
    public final TreeMap parts = new TreeMap();
    public final int totalParts;

    public MultipartBuffer(String sender, long timestamp, int simSlot, int totalParts, Context appContext) {
        this.sender = sender;
        this.timestamp = timestamp;
        this.simSlot = simSlot;
        this.totalParts = totalParts;
        this.appContext = appContext;
    }

    /**
     * Equality includes the mutable parts map, so adding a part changes equals and hashCode. Do
     * not use a buffer as a hash key while it is filling.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MultipartBuffer)) {
            return false;
        }
        MultipartBuffer other = (MultipartBuffer) o;
        if (!Objects.equals(sender, other.sender)) {
            return false;
        }
        if (timestamp != other.timestamp) {
            return false;
        }
        if (simSlot != other.simSlot) {
            return false;
        }
        if (totalParts != other.totalParts) {
            return false;
        }
        if (!Objects.equals(appContext, other.appContext)) {
            return false;
        }
        if (!Objects.equals(parts, other.parts)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Sender and appContext must be non-null, or this throws.
        int hash = sender.hashCode() * 31;
        hash = (Long.hashCode(timestamp) + hash) * 31;
        hash = (Integer.hashCode(simSlot) + hash) * 31;
        hash = (Integer.hashCode(totalParts) + hash) * 31;
        hash = (appContext.hashCode() + hash) * 31;
        return parts.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "MultipartBuffer(sender=" + sender + ", timestamp=" + timestamp + ", simSlot=" + simSlot + ", totalParts=" + totalParts
                + ", appContext=" + appContext + ", parts=" + parts + ")";
    }
}
