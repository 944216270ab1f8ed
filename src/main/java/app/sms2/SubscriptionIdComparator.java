package app.sms2;

import android.telephony.SubscriptionInfo;

import java.util.Comparator;

/**
 * Orders subscriptions by ascending subscription id. Integer.compare avoids the overflow that
 * subtracting ids could cause.
 */
public final class SubscriptionIdComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return Integer.compare(((SubscriptionInfo) obj).getSubscriptionId(), ((SubscriptionInfo) obj2).getSubscriptionId());
    }
}
