// Stand-in for a library class of the published build (not served here): the wrapper of a
// camera2 capture callback, held in b, that DelayedTask kind 2 calls.
package h;

public final class i_2 {
    public final Object b;

    public i_2(Object b) {
        this.b = b;
    }
}
