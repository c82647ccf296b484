/*
 * Moves a position by a velocity that is boosted over the first updates and then damped by the
 * friction factor on each update.
 */
package com.garnelix.endlesscatalog.utils;

public class SimpleDynamicStrategy extends DynamicStrategy {

    private static final String TAG = SimpleDynamicStrategy.class.getSimpleName();

    private float mFrictionFactor;
    private float mSnapToFactor;

    public SimpleDynamicStrategy(float frictionFactor, float snapToFactor) {
        mFrictionFactor = frictionFactor;
        mSnapToFactor = snapToFactor;
    }

    @Override
    protected void onUpdate(int dt) {
        if (mIteration < 5) {
            mVelocity *= 1.2;
        }
        // dt is divided by 1000, so velocity is units per second when dt is milliseconds.
        mPosition += mVelocity * dt / 1000.0f;
        mVelocity *= mFrictionFactor;
    }

    @Override
    public void dump() {
    }
}
