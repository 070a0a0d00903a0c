package com.seltarex.lifecycle;

import android.content.Intent;

/**
 * Part of a screen that follows its LifecycleActivity's states and may consume activity results.
 */
public interface LifecycleComponent {
    void onActivityStateChanged(LifecycleActivity activity, LifecycleState state);

    /**
     * @return true when the result was consumed, so no other component nor the activity gets it
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
