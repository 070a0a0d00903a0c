/*
 * Forwards each activity lifecycle callback to a set of bound components: each override calls
 * super, records the new currentState, then notifies every component. Components may bind only
 * before or during onCreate, and binding during onCreate replays the CREATE state to them at once.
 * Activity results are offered to components until one claims them. onDestroy notifies the
 * components and then drops them all.
 */
package com.seltarex.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.HashSet;

public class LifecycleActivity extends FragmentActivity {
    protected final String tag = getClass().getSimpleName();

    /**
     * A HashSet has no defined iteration order, so the order of notification is not defined, nor
     * is which component gets the first chance at a result. Components equal to one already bound
     * are added once.
     */
    private HashSet<LifecycleComponent> components = new HashSet<LifecycleComponent>();
    /**
     * Stays null until onCreate runs, which lets binding pass and makes callLifecycleListeners do
     * nothing.
     */
    private LifecycleState currentState;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        currentState = LifecycleState.CREATE;
        callLifecycleListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The loop stops at the first component that returns true. The superclass sees the result
        // only when no component claimed it.
        boolean processed = false;
        for (LifecycleComponent component : components) {
            if (component.onActivityResult(requestCode, resultCode, data)) {
                processed = true;
                break;
            }
        }
        if (!processed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        currentState = LifecycleState.START;
        callLifecycleListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentState = LifecycleState.RESUME;
        callLifecycleListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentState = LifecycleState.PAUSE;
        callLifecycleListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        currentState = LifecycleState.STOP;
        callLifecycleListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentState = LifecycleState.DESTROY;
        callLifecycleListeners();
        // The set is cleared only after the DESTROY notice, so every bound component still
        // receives it.
        components.clear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // hasFocus is not passed on, and currentState afterwards reads WINDOW_FOCUS_CHANGED
        // instead of RESUME.
        currentState = LifecycleState.WINDOW_FOCUS_CHANGED;
        callLifecycleListeners();
    }

    private void callLifecycleListeners() {
        if (null != currentState) {
            for (LifecycleComponent listener : components) {
                listener.onActivityStateChanged(this, currentState);
            }
        }
    }

    /**
     * Disallow components that request a state callback after the Activity is passed the onCreate event
     */
    public boolean bindComponentToLifecycle(LifecycleComponent component) {
        // Before onCreate (null) the component is bound silently. During onCreate (CREATE) it is
        // bound and notified at once. From onStart on, binding throws.
        if (null != currentState && currentState != LifecycleState.CREATE) {
            throw new IllegalStateException("adding lifecycle components is allowed during or before onCreate only");
        }

        // add returns false for a duplicate, so no callback is sent and false is returned.
        boolean ret = components.add(component);
        if (ret && null != currentState)
            component.onActivityStateChanged(this, currentState);
        return ret;
    }

    /**
     * Allowed in any state. It returns whether the component had been bound.
     */
    public boolean unbindComponentFromLifecycle(LifecycleComponent listener) {
        return components.remove(listener);
    }

}
