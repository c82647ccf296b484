package com.garnelix.endlesscatalog.utils;

/**
 * Base of the fling physics: holds position and velocity, steps them through onUpdate on each
 * update, and knows the [min, max] limits that a snap-back pulls the position into.
 */
public abstract class DynamicStrategy {

	protected float mPosition;
	protected float mVelocity;
	/**
	 * Updates since the last setState.
	 */
	protected int mIteration;
	protected float mMaxPosition = Float.MAX_VALUE;
	protected float mMinPosition = -Float.MAX_VALUE;
	private long mLastTime;

	public void setState(float position, float velocity, long now) {
		mPosition = position;
		mVelocity = velocity;
		mLastTime = now;
		mIteration = 0;
	}

	public float getPosition() {
		return mPosition;
	}

	public float getVelocity() {
		return mVelocity;
	}

	public void setMaxPosition(float maxPosition) {
		mMaxPosition = maxPosition;
	}

	public void setMinPosition(float minPosition) {
		mMinPosition = minPosition;
	}

	public boolean isStandingStill(float velocityTolerance) {
		return Math.abs(mVelocity) < velocityTolerance;
	}

	/**
	 * Steps the motion by the milliseconds since the last update (or setState).
	 */
	public void update(long now) {
		int dt = (int) (now - mLastTime);
		mLastTime = now;
		onUpdate(dt);
		mIteration++;
	}

	/**
	 * How far the position lies outside [min, max], signed toward the limit: positive below min,
	 * negative above max, 0 inside.
	 */
	protected float getDistanceToLimit() {
		if (mPosition > mMaxPosition) {
			return mMaxPosition - mPosition;
		}
		if (mPosition < mMinPosition) {
			return mMinPosition - mPosition;
		}
		return 0;
	}

	protected abstract void onUpdate(int dt);

	public abstract void dump();
}
