/*
 * Stand-in for the vendor sensor hub's SContextManager, served as the "scontext" system service.
 * It keeps the registered listeners by context type. The device side, which has no sensor hub
 * here, is played by sendEvent: it delivers an event of a type to the listeners registered for it.
 */
package android.hardware.scontext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SContextManager {

    private final Map<SContextListener, List<Integer>> mListeners = new LinkedHashMap<>();

    public synchronized boolean registerListener(SContextListener listener, int type, int count) {
        List<Integer> types = mListeners.computeIfAbsent(listener, l -> new ArrayList<>());
        if (!types.contains(type)) {
            types.add(type);
        }
        return true;
    }

    public synchronized void unregisterListener(SContextListener listener, int type) {
        List<Integer> types = mListeners.get(listener);
        if (types != null) {
            types.remove(Integer.valueOf(type));
            if (types.isEmpty()) {
                mListeners.remove(listener);
            }
        }
    }

    /** Delivers an event of the given type; returns how many listeners received it. */
    public int sendEvent(int type) {
        List<SContextListener> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<SContextListener, List<Integer>> entry : mListeners.entrySet()) {
                if (entry.getValue().contains(type)) {
                    targets.add(entry.getKey());
                }
            }
        }
        SContextEvent event = new SContextEvent(new SContext(type));
        for (SContextListener listener : targets) {
            listener.onSContextChanged(event);
        }
        return targets.size();
    }
}
