/*
 * Stand-in for the vendor sensor hub's SContextEvent: what a listener receives, naming the
 * context that changed.
 */
package android.hardware.scontext;

public class SContextEvent {

    public SContext scontext;

    public SContextEvent(SContext scontext) {
        this.scontext = scontext;
    }
}
