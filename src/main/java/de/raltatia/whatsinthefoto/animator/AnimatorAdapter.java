package de.raltatia.whatsinthefoto.animator;

import com.nineoldandroids.animation.Animator;

/**
 * Animator listener with empty methods; subclasses override what they need.
 */
public class AnimatorAdapter implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
