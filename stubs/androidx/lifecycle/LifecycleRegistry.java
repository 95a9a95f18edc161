/*
 * Stand-in for androidx.lifecycle's LifecycleRegistry (lifecycle-runtime, an AAR no class path here takes): a
 * Lifecycle whose state its owner moves. Observers added later are brought up to the current state at once; each
 * state change walks every observer one event at a time, up in order or down in order. Observers of any kind
 * (DefaultLifecycleObserver, LifecycleEventObserver) are adapted by lifecycle-common's Lifecycling.
 */
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, Entry> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    private static final class Entry {
        final LifecycleEventObserver observer;
        State state;

        Entry(LifecycleEventObserver observer, State state) {
            this.observer = observer;
            this.state = state;
        }
    }

    public LifecycleRegistry(LifecycleOwner provider) {
        this.owner = provider;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.containsKey(observer)) {
            return;
        }
        Entry entry = new Entry(Lifecycling.lifecycleEventObserver(observer),
                state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        observers.put(observer, entry);
        sync(entry);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void setCurrentState(State next) {
        if (state == next) {
            return;
        }
        state = next;
        for (Entry entry : new ArrayList<>(observers.values())) {
            sync(entry);
        }
    }

    public void handleLifecycleEvent(Event event) {
        setCurrentState(event.getTargetState());
    }

    public int getObserverCount() {
        return observers.size();
    }

    /** Moves one observer to the registry's state, one event at a time. */
    private void sync(Entry entry) {
        while (entry.state.compareTo(state) < 0) {
            Event up = Event.upFrom(entry.state);
            if (up == null) {
                break;
            }
            entry.state = up.getTargetState();
            entry.observer.onStateChanged(owner, up);
        }
        while (entry.state.compareTo(state) > 0) {
            Event down = Event.downFrom(entry.state);
            if (down == null) {
                break;
            }
            entry.state = down.getTargetState();
            entry.observer.onStateChanged(owner, down);
        }
    }
}
