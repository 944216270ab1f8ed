// Stand-in for a barcode library type (not served here): empty, so that BarcodeResult compiles.
package value;

public interface ResultValue {
}
