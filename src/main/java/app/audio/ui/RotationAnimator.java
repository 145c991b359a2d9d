/*
 * Spins a view without end, one full turn every five seconds at constant speed. Start, pause and
 * resume each check the animator's state first, so repeated calls do nothing.
 */
package app.audio.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class RotationAnimator {
    private ObjectAnimator rotationAnimator;

    public RotationAnimator(View target) {
        // Going from 0 to 360 degrees with linear timing makes each repeat seamless, because 360
        // degrees looks the same as 0.
        rotationAnimator = ObjectAnimator.ofFloat(target, "rotation", 0, 360);
        rotationAnimator.setDuration(5000);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
    }

    public void pause() {
        if (rotationAnimator != null && rotationAnimator.isStarted()) {
            rotationAnimator.pause();
        }
    }

    public void resume() {
        if (rotationAnimator != null && rotationAnimator.isPaused()) {
            rotationAnimator.resume();
        }
    }

    public void start() {
        // Skipped once the animator has started, so a repeated call never rewinds the spin to 0
        // degrees.
        if (rotationAnimator != null && !rotationAnimator.isStarted()) {
            rotationAnimator.start();
        }
    }
}
