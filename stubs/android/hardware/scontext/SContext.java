/*
 * Stand-in for the vendor sensor hub's SContext: the kind of context that an event reports, such
 * as 3 for the step counter alert.
 */
package android.hardware.scontext;

public class SContext {

    private final int mType;

    public SContext(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
