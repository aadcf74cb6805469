/*
 * Stand-in for the vendor sensor hub's SContextListener, called when a registered context
 * changes.
 */
package android.hardware.scontext;

public interface SContextListener {

    void onSContextChanged(SContextEvent event);
}
