/*
 * Lifecycle events that LifecycleActivity reports to its components.
 */
package com.seltarex.lifecycle;

public enum LifecycleState {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY,
    WINDOW_FOCUS_CHANGED
}
