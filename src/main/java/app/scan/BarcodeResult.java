/*
 * Declares the read-only accessors that a scanned barcode result exposes: decoded text and raw
 * bytes, format and rotation as plain ints, Android Rect and Point geometry, and metadata, source,
 * position and error objects.
 */
package app.scan;

import value.ResultValue;

import android.graphics.Point;
import android.graphics.Rect;

import result.ResultError;
import result.ResultMetadata;
import result.ResultPosition;
import result.ResultSource;
import result.ResultPoint;

public interface BarcodeResult {
    ResultMetadata getMetadata();

    ResultPosition getPosition();

    ResultPoint getStartPoint();

    ResultPoint getEndPoint();


    location.ResultLocation getLocation();


    ResultValue getTimestamp();

    int getFormat();

    ResultSource getSource();

    ResultError getErrorInfo();

    String getText();

    /**
     * Returns android.graphics.Rect, so any implementation depends on the Android framework
     * classes.
     */
    Rect getBoundingBox();


    byte[] getRawBytes();


    String getDisplayValue();

    ResultValue getOptions();

    int getRotation();

    Point[] getCornerPoints();


}
