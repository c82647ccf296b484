/*
 * Advances a scroll position toward a limit. On each update, velocity is pulled toward the limit
 * by the snap factor, position moves by velocity scaled by an overshoot curve over 250 ms, and
 * velocity is then damped by the friction factor. setState restarts that curve.
 */
package com.garnelix.endlesscatalog.utils;

import android.view.animation.Interpolator;

public class OneScreenDynamicStrategy extends DynamicStrategy {

	private static final String TAG = OneScreenDynamicStrategy.class.getSimpleName();
	
    private float mFrictionFactor;
    private float mSnapToFactor;

	public OneScreenDynamicStrategy(float frictionFactor, float snapToFactor) {
		mFrictionFactor = frictionFactor;
        mSnapToFactor = snapToFactor;
        interpolator = new OvershootInterpolator();
	}
	
	/**
	 * Milliseconds gathered since the last setState.
	 */
	private int dt;
    private OvershootInterpolator interpolator;

    private static class OvershootInterpolator implements Interpolator {
        private static final float DEFAULT_TENSION = 1.3f;
        private float tension = DEFAULT_TENSION;

        public OvershootInterpolator() {
        }

        public void setDistance(int distance) {
            // For example, a distance of 13 gives a tension of 0.1, and a distance of 0 or less
            // keeps 1.3.
            tension = distance > 0 ? DEFAULT_TENSION / distance : DEFAULT_TENSION;
        }

        public void disableSettle() {
            tension = 0.f;
        }

        @Override
        public float getInterpolation(float t) {
            // _o(t) = t * t * ((tension + 1) * t + tension)
            // o(t) = _o(t - 1) + 1
            t -= 1.0f;
            // Maps 0 to 0 and 1 to 1. With a tension of 1.3, t = 0.5 gives 0.25 * 0.15 + 1 =
            // 1.0375, so the curve passes 1 before it settles.
            return t * t * ((tension + 1) * t + tension) + 1.0f;
        }
    }

    @Override
    public void setState(float p, float v, long timestamp) {
        super.setState(p, v, timestamp);
        dt = 0;
    }
    
	@Override
	protected void onUpdate(int dt) {
        
        this.dt += dt;
        int mDuration = 250;
        float mDurationReciprocal = 1.0f/mDuration;
        // Elapsed ms over a 250 ms duration, held at 1 once the duration has passed.
        float x = Math.min(this.dt * mDurationReciprocal, 1f);
        float interpolation = interpolator.getInterpolation(x);
        
        // For example, a snap factor of 0.1 and a distance of 50 add 5 to the velocity before the
        // move.
        mVelocity  +=  getDistanceToLimit() * mSnapToFactor;
        mPosition  +=  mVelocity * interpolation;
        mVelocity  *=  mFrictionFactor;

        dump();
	}

	@Override
	public void dump() {
	}
}
