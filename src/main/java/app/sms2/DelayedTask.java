package app.sms2;

import P.a_2;
import h.i_2;
import i.q_2;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

import com.telvirtuel.mobile_app.SmsReceiver;

/**
 * Tâche différée dont le travail dépend de [kind] : timeout d'un SMS multipart,
 * appel différé, ou rappels camera2.
 */
public final class DelayedTask implements Runnable {

    public final Object target;
    public final Object payload;
    public final int count;
    public final int kind;

    /**
     * The kind decides how target, payload and count are cast. Pairing a constructor with the
     * wrong kind fails with ClassCastException.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String key = (String) target;
                String sender = (String) payload;
                // Both map entries are removed even when nothing is forwarded, so the key is
                // released either way.
                MultipartBuffer buffer = (MultipartBuffer) SmsReceiver.pendingParts.remove(key);
                SmsReceiver.pendingTimeouts.remove(key);
                // Message incomplet a l'expiration : on transmet les parties recues.
                if (buffer != null && !buffer.parts.isEmpty()) {
                    RemoteLogger.warning(buffer.appContext, "SmsReceiver", "Timeout multipart : " + buffer.parts.size() + "/" + count + " parties recues de " + sender + ", message transmis incomplet");
                    // Parts are joined with no separator, in TreeMap key order. Count is the
                    // expected total and is used only in the warning.
                    String body = String.join("", buffer.parts.values());
                    SmsReceiver.storeIncomingSms(buffer.appContext, sender, body, buffer.timestamp, buffer.simSlot, null);
                }
                return;
            }
            case 1: {
                ((a_2) target).b.H(count, payload);
                return;
            }
            case 2: {
                i_2 callbackWrapper = (i_2) target;
                ((CameraCaptureSession.CaptureCallback) callbackWrapper.b).onCaptureSequenceAborted((CameraCaptureSession) payload, count);
                return;
            }
            default: {
                q_2 stateCallbackWrapper = (q_2) target;
                stateCallbackWrapper.a.onError((CameraDevice) payload, count);
                return;
            }
        }
    }

    public DelayedTask(String key, int count, String sender, SmsReceiver receiver) {
        this.kind = 0;
        this.target = key;
        this.count = count;
        this.payload = sender;
    }

    public DelayedTask(a_2 target, int count, Object payload) {
        this.kind = 1;
        this.target = target;
        this.count = count;
        this.payload = payload;
    }

    /**
     * Kind 2 expects a CameraCaptureSession payload, and kind 3 or above expects a CameraDevice.
     * Count is passed on as the sequence id or error code.
     */
    public DelayedTask(Object target, AutoCloseable payload, int count, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.count = count;
    }
}
