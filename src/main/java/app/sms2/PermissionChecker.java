package app.sms2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.text.StringsKt;

/**
 * Inspection des permissions nécessaires à la passerelle et du rôle SMS par défaut.
 */
public abstract class PermissionChecker {

    /** Permissions runtime vérifiées. */
    public static final List requiredPermissions = Arrays.asList(new String[]{
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS",
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_PHONE_NUMBERS",
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.CAMERA"});

    /**
     * POST_NOTIFICATIONS exists only from API 33, so older devices count it as granted. Below API
     * 26, READ_PHONE_NUMBERS falls back to READ_PHONE_STATE.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        if ("android.permission.POST_NOTIFICATIONS".equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if ("android.permission.READ_PHONE_NUMBERS".equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return isPermissionGranted(context, "android.permission.READ_PHONE_STATE");
        }
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Keys keep the order of requiredPermissions, so the description lists them in that same
     * order.
     */
    public static LinkedHashMap getPermissionStates(Context context) {
        LinkedHashMap states = new LinkedHashMap();
        for (Object permission : requiredPermissions) {
            states.put(permission, Boolean.valueOf(isPermissionGranted(context, (String) permission)));
        }
        return states;
    }

    /**
     * The output has the shape accordees=[...] refusees=[...] role_sms=true|false. Names are
     * joined by commas, and a list with no entries stays empty between its brackets.
     */
    public static String describePermissions(Context context) {
        LinkedHashMap states = getPermissionStates(context);
        LinkedHashMap grantedStates = new LinkedHashMap();
        Iterator it = states.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((Boolean) entry.getValue()).booleanValue()) {
                grantedStates.put(entry.getKey(), entry.getValue());
            }
        }
        Set grantedKeys = grantedStates.keySet();
        ArrayList grantedNames = new ArrayList(grantedKeys.size());
        for (Object key : grantedKeys) {
            grantedNames.add(StringsKt.substringAfterLast((String) key, '.', (String) key));
        }
        LinkedHashMap refusedStates = new LinkedHashMap();
        Iterator it2 = states.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry entry2 = (Map.Entry) it2.next();
            if (!((Boolean) entry2.getValue()).booleanValue()) {
                refusedStates.put(entry2.getKey(), entry2.getValue());
            }
        }
        Set refusedKeys = refusedStates.keySet();
        ArrayList refusedNames = new ArrayList(refusedKeys.size());
        for (Object key : refusedKeys) {
            refusedNames.add(StringsKt.substringAfterLast((String) key, '.', (String) key));
        }
        String granted = String.join(",", grantedNames);
        String refused = String.join(",", refusedNames);
        boolean isDefaultSms;
        // Reading the default SMS package can throw. The failure is logged and the role is
        // reported as not held, so the description still completes.
        try {
            isDefaultSms = context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        } catch (Exception e) {
            RemoteLogger.warning(context, "SmsStore", "Etat du role SMS illisible : " + e.getMessage());
            isDefaultSms = false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("accordees=[");
        sb.append(granted);
        sb.append("] refusees=[");
        sb.append(refused);
        sb.append("] role_sms=");
        sb.append(isDefaultSms);
        return sb.toString();
    }
}
