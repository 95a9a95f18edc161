/*
 * Stand-in for androidx.car.app's ScreenManager: the session's stack of screens. The top screen follows the
 * session's lifecycle (up to RESUMED); a covered screen is stopped (CREATED); a popped or removed screen is
 * destroyed, and all are destroyed with the session. After each change of the stack the host fetches the new top's
 * template (AppManager.invalidate).
 */
package androidx.car.app;

import androidx.car.app.utils.ThreadUtils;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

public class ScreenManager {
    private final CarContext carContext;
    private final Lifecycle appLifecycle;
    private final Deque<Screen> stack = new ArrayDeque<>();

    ScreenManager(CarContext carContext, Lifecycle appLifecycle) {
        this.carContext = carContext;
        this.appLifecycle = appLifecycle;
        appLifecycle.addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                for (Screen screen : new ArrayList<>(stack)) {
                    screen.moveTo(Lifecycle.State.DESTROYED);
                }
                stack.clear();
                return;
            }
            Screen top = stack.peek();
            if (top != null) {
                top.moveTo(appLifecycle.getCurrentState());
                if (event == Lifecycle.Event.ON_START) {
                    carContext.getCarService(AppManager.class).invalidate();
                }
            }
        });
    }

    public void push(Screen screen) {
        ThreadUtils.checkMainThread();
        if (appLifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        if (screen == stack.peek()) {
            return;
        }
        Screen covered = stack.peek();
        stack.remove(screen);
        if (covered != null) {
            covered.moveTo(Lifecycle.State.CREATED);
        }
        stack.push(screen);
        showTop();
    }

    /** Pops the top screen; the root screen stays. */
    public void pop() {
        ThreadUtils.checkMainThread();
        if (stack.size() > 1) {
            stack.pop().moveTo(Lifecycle.State.DESTROYED);
            showTop();
        }
    }

    /** Pops screens until the top one carries the marker (or only the root is left). */
    public void popTo(String marker) {
        ThreadUtils.checkMainThread();
        List<Screen> popped = new ArrayList<>();
        while (stack.size() > 1 && !marker.equals(stack.peek().getMarker())) {
            popped.add(stack.pop());
        }
        destroy(popped);
    }

    public void popToRoot() {
        ThreadUtils.checkMainThread();
        List<Screen> popped = new ArrayList<>();
        while (stack.size() > 1) {
            popped.add(stack.pop());
        }
        destroy(popped);
    }

    public void remove(Screen screen) {
        ThreadUtils.checkMainThread();
        if (screen == stack.peek()) {
            pop();
        } else if (stack.size() > 1 && stack.remove(screen)) {
            screen.moveTo(Lifecycle.State.DESTROYED);
        }
    }

    public Screen getTop() {
        Screen top = stack.peek();
        if (top == null) {
            throw new IllegalStateException("Screen stack was empty");
        }
        return top;
    }

    public int getStackSize() {
        return stack.size();
    }

    public Collection<Screen> getScreenStack() {
        return new ArrayList<>(stack);
    }

    private void destroy(List<Screen> popped) {
        if (popped.isEmpty()) {
            return;
        }
        for (Screen screen : popped) {
            screen.moveTo(Lifecycle.State.DESTROYED);
        }
        showTop();
    }

    /** Brings the top screen to the session's state and has the host show its template. */
    private void showTop() {
        Lifecycle.State state = appLifecycle.getCurrentState();
        stack.peek().moveTo(state.isAtLeast(Lifecycle.State.CREATED) ? state : Lifecycle.State.CREATED);
        carContext.getCarService(AppManager.class).invalidate();
    }
}
