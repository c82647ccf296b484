/*
 * Abstract base for item views: subclasses build their content in init, which both constructors
 * call before subclass field initializers run, and clear it in reset. It holds the bound data, a
 * nullable position and an untyped extra object, all set by whoever binds the view, and declares a
 * click callback that receives the raw MotionEvent.
 */
package com.garnelix.endlesscatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public abstract class TemplateItemView<T> extends FrameLayout {
    private T data;
    private Integer itemPosition;
    private Object extendedData;

    abstract protected void init();

    abstract public void reset();

    public Integer getItemPosition() {
        return itemPosition;
    }

    public void setItemPosition(Integer itemPosition) {
        this.itemPosition = itemPosition;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return this.data;
    }

    public Object getExtendedData() {
        return extendedData;
    }

    public void setExtendedData(Object extendedData) {
        this.extendedData = extendedData;
    }

    public TemplateItemView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    public TemplateItemView(Context ctx) {
        super(ctx);
        init();
    }

    public interface OnPageItemClickListener {
        public void onClick(MotionEvent event);
    }

}
