/*
 * Fades a single view in and out with alpha animations, and can hide it again after a display
 * interval. A four-state field tracks the view. show moves it from hidden or fadingOut to
 * fadingIn, and the end of the fade-in moves it to visible and may schedule hide on the
 * main-thread timer. hide moves fadingIn or visible to fadingOut, and the end of the fade-out
 * moves it to hidden and sets the view GONE. A reversal mid-fade starts the new animation from the
 * current alpha, and hideInstantly skips animation and resets every field.
 */
package io.qualetor.otgcamera.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class FadeAnimator {
    private View mView;
    private long mFadeInterval;
    /**
     * How long the view stays fully shown before hide runs; Long.MAX_VALUE means until hide is
     * called.
     */
    private long mDisplayInterval = 0;
    private FadeState mState;
    private MainThreadTimer mHideTimer = new MainThreadTimer();
    /**
     * The running animation or null; end listeners compare against it, so a replaced or cancelled
     * animation leaves the state untouched.
     */
    private Animation mAnimation;

    private enum FadeState {hidden, fadingIn, visible, fadingOut}

    public FadeAnimator(View view, long fadeInterval) {
        mView = view;
        mFadeInterval = fadeInterval;
        mView.setVisibility(View.GONE);
        mState = FadeState.hidden;
    }

    public void show() {
        show(Long.MAX_VALUE);
    }

    public boolean isVisible() {
        return mState != FadeState.hidden;
    }

    public void show(long displayInterval) {
        // Stored before the switch so that a fade-in already running uses the new interval when it
        // ends.
        mDisplayInterval = displayInterval;
        float alpha = 0;
        switch (mState) {
            case hidden:
                break;
            case fadingIn:
                return;
            // Already shown, so only the auto-hide changes: Long.MAX_VALUE cancels it, and any
            // other value restarts its countdown.
            case visible:
                if (mDisplayInterval == Long.MAX_VALUE)
                    mHideTimer.cancel();
                else
                    mHideTimer.schedule(this::hide, mDisplayInterval);
                return;
            case fadingOut:
                Animation oldAnimation = mAnimation;
                mAnimation = null;
                if (oldAnimation != null) {
                    Transformation t = new Transformation();
                    // getTransformation returns false once the fade-out has ended; alpha then
                    // stays 0 and a full fade-in follows.
                    if (oldAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t))
                        alpha = t.getAlpha();
                    oldAnimation.cancel();
                }
                break;
        }
        mAnimation = new AlphaAnimation(alpha, 1);
        mAnimation.setFillAfter(true);
        // The duration scales with the distance left: with a 300 ms fade interval and a fade-out
        // caught at alpha 0.4, the fade-in runs 300 × 0.6 = 180 ms.
        mAnimation.setDuration((int) (mFadeInterval * (1 - alpha)));
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted to the view's queue, and applied only if this animation is still the
                // current one.
                mView.post(() -> {
                    if (animation == mAnimation) {
                        mState = FadeState.visible;
                        mAnimation = null;
                        if (mDisplayInterval != Long.MAX_VALUE)
                            mHideTimer.schedule(() -> hide(), mDisplayInterval);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mState = FadeState.fadingIn;
        mView.setVisibility(View.VISIBLE);
        mView.startAnimation(mAnimation);
    }

    public void hideInstantly() {
        if (mAnimation != null) {
            Animation oldAnimation = mAnimation;
            mAnimation = null;
            oldAnimation.cancel();
        }
        mHideTimer.cancel();
        mState = FadeState.hidden;
        mDisplayInterval = 0;
        mView.clearAnimation();
        mView.setVisibility(View.GONE);
    }

    public void hide() {
        float alpha = 1;
        switch (mState) {
            case hidden:
                return;
            // No break: after capturing the alpha, this case falls through to also cancel the
            // pending auto-hide.
            case fadingIn:
                Animation oldAnimation = mAnimation;
                mAnimation = null;
                if (oldAnimation != null) {
                    Transformation t = new Transformation();
                    if (oldAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t))
                        alpha = t.getAlpha();
                    oldAnimation.cancel();
                }
            case visible:
                // A tap may hide the view before its auto-hide is due, which must not fire later.
                mHideTimer.cancel();
                break;
            case fadingOut:
                return;
        }
        mAnimation = new AlphaAnimation(alpha, 0);
        mAnimation.setFillAfter(true);
        // A fade-out caught at alpha 0.5 with a 300 ms interval lasts 150 ms, so the fade keeps
        // the same speed.
        mAnimation.setDuration((int) (mFadeInterval * alpha));
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mView.post(() -> {
                    if (animation == mAnimation) {
                        mState = FadeState.hidden;
                        mView.setVisibility(View.GONE);
                        mAnimation = null;
                        mDisplayInterval = 0;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mState = FadeState.fadingOut;
        mView.startAnimation(mAnimation);
    }
}
