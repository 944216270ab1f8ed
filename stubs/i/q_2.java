// Stand-in for a library class of the published build (not served here): the wrapper of a
// camera2 device state callback, held in a, that DelayedTask kind 3 calls.
package i;

import android.hardware.camera2.CameraDevice;

public final class q_2 {
    public final CameraDevice.StateCallback a;

    public q_2(CameraDevice.StateCallback a) {
        this.a = a;
    }
}
