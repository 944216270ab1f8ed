package app.display;

import android.app.role.RoleManager;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.WindowInsets;

/**
 * Appels directs aux API d'affichage (SurfaceControl, WindowInsets,
 * ImageReader) et au role SMS.
 */
public abstract class DisplayHelpers {

    /**
     * Whether the SMS role exists depends on the device, so check this before building the request
     * intent.
     */
    public static boolean isSmsRoleAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable(RoleManager.ROLE_SMS);
    }

    public static Intent createSmsRoleIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
    }

    /**
     * The visibility change takes effect only once the caller applies the transaction.
     */
    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, true);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    /**
     * The layer is fixed at 1000. Sibling surfaces with a higher layer are drawn above this one.
     */
    public static void setSurfaceLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setLayer(surfaceControl, 1000);
    }

    /**
     * Only the bottom edge is inset. Left, top and right stay 0.
     */
    public static Insets insetsBottom(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    // Format 1 (RGBA_8888), 3 images, usage GPU (echantillonnage + sortie couleur).
    public static ImageReader createImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    // Format 34 (PRIVATE), 7 images, usage echantillonnage GPU.
    public static ImageReader createPrivateImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void doNothing() {
    }
}
