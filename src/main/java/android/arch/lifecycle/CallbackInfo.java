/*
 * Turns a map from callback handle to lifecycle event into lists of handles per event, so that
 * dispatch can find every handle for an event with one lookup.
 */
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groups the callbacks of the given map by the event each one handles, and invokes the
 * callbacks of a dispatched event followed by those registered for {@link Lifecycle.Event#ON_ANY}.
 */
class CallbackInfo {
    /**
     * The map passed to the constructor, keyed by handle with its event as the value; it is stored
     * as given, not copied here.
     */
    final Map handlerToEvent;
    /**
     * Built once in the constructor; an event with no handlers has no entry, so a lookup returns
     * null.
     */
    final Map eventToHandlers;

    CallbackInfo(Map callbacks) {
        this.handlerToEvent = callbacks;
        eventToHandlers = new HashMap();
        for (Iterator iterator = callbacks.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Lifecycle.Event event = (Lifecycle.Event) entry.getValue();
            List list = (List) eventToHandlers.get(event);
            if (list == null) {
                list = new ArrayList();
                eventToHandlers.put(event, list);
            }
            list.add(entry.getKey());
        }
    }

    private static void invokeMethodsForEvent(List list, LifecycleOwner eventSource,
            Lifecycle.Event event, Object obj) {
        if (list != null) {
            // Walks the list from last to first, so handles run in the reverse of the order in
            // which the constructor's iterator added them.
            for (int i = list.size() - 1; i >= 0; i--) {
                ((ClassesInfoCache.MethodReference) list.get(i)).invokeCallback(eventSource, event, obj);
            }
        }
    }

    void invokeCallbacks(LifecycleOwner eventSource, Lifecycle.Event event, Object obj) {
        invokeMethodsForEvent((List) eventToHandlers.get(event), eventSource, event, obj);
        // ON_ANY handlers run after the event's own handlers, and they receive the real event, not
        // ON_ANY.
        invokeMethodsForEvent((List) eventToHandlers.get(Lifecycle.Event.ON_ANY), eventSource, event, obj);
    }
}
