package org.talnotia.android.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's layout height: sliding down from 0 to the target height, sliding up from the
 * target height to 0.
 */
public class SlideUpDownAnimation extends Animation {

    private final View _view;
    private final boolean _down;
    private final int _targetHeight;

    public SlideUpDownAnimation(View view, boolean down, int targetHeight) {
        _view = view;
        _down = down;
        _targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        _view.getLayoutParams().height = (int) (_targetHeight * (_down ? interpolatedTime : 1 - interpolatedTime));
        _view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
