// Stand-in for a library class of the published build (not served here): the holder of a
// deferred call that DelayedTask kind 1 dispatches to its target b.
package P;

public final class a_2 {
    public interface Target {
        void H(int count, Object payload);
    }

    public final Target b;

    public a_2(Target b) {
        this.b = b;
    }
}
