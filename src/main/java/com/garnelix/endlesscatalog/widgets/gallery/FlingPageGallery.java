/*
 * A gallery variant with large images turned on, so drags are not clamped at the ends. A fling
 * steps one page when no fling animation is running, the gallery itself owns the current scroll,
 * and the drag was more horizontal than vertical. After a successful step it sends ON_FLING_EVENT
 * to the handler.
 */
package com.garnelix.endlesscatalog.widgets.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class FlingPageGallery extends PageGallery
{

	public FlingPageGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		largeImages = true;
	}

	public FlingPageGallery(Context context)
	{
		this(context, null);
	}

	/**
	 * Moves to the neighbouring page on a mostly horizontal fling of the
	 * gallery itself.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{

		boolean result = false;
		if (isScrolling())
		{
			return false;
		}
		else if (currentScroll == this)
		{
			float distance = e2.getX() - e1.getX();
			float sd = Math.abs(e1.getX() - e2.getX());
			if (sd > 0 && sd > Math.abs(e1.getY() - e2.getY()))
			{
				View selectedView = getSelectedView();
				int childIndex = indexOfChild(selectedView);
				// A positive distance is a rightward drag, so it steps back one child; for
				// example, from index 2 a drag of +80 picks index 1, and from index 0 it picks -1,
				// which is rejected below.
				int nextChildIdx = distance > 0 ? childIndex - 1 : childIndex + 1;

				if (nextChildIdx >= 0 && getChildAt(nextChildIdx) != null)
				{
					result = nextChildIdx > childIndex ? moveNext() : movePrevious();
					if (handler != null && result)
						handler.sendEmptyMessage(ON_FLING_EVENT);
				}
			}
		}
		Log.e("onFling", "Result - " + result);
		return result;
	}
}
