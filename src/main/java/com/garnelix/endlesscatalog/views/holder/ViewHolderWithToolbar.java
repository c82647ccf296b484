/*
 * Base class for pages with a top toolbar. It wraps the page's toolbar view in a ToolbarHelper and
 * sets the title from getViewTitle. It labels the back button from the previous page and sends
 * gallery item clicks to the child widget under the touch point. toolbarHelper is null until
 * initializeToolbar runs, so that call must come before setPreviousViewHolder.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.views.ToolbarHelper;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;

public abstract class ViewHolderWithToolbar extends DefaultViewHolder
    implements AdapterView.OnItemClickListener
{
    private ToolbarHelper toolbarHelper;
    private String defaultBackBtnText;
    
    public ViewHolderWithToolbar(Handler handler, Activity context)
    {
        super(handler, context);
        
        // The default text is read from resources once, at construction.
        defaultBackBtnText = context.getResources().getString(R.string.back_btn);
    }
    
    protected void initializeToolbar(View rootView)
    {
        View topToolbar = rootView.findViewById(R.id.page_tollbar);
        toolbarHelper = new ToolbarHelper(topToolbar, handler);
        
        // updateToolbar can be overridden, so subclass logic runs here on the newly created
        // helper.
        updateToolbar(toolbarHelper);
    }
    
    public String getDefaultBackBtnText()
    {
        return defaultBackBtnText;
    }
    
    public String getBackBtnText()
    {
        // By default, the next page's back button shows this page's title.
        return getViewTitle();
    }
    
    protected abstract String getViewTitle();
    
    public ToolbarHelper getToolbarHelper()
    {
        return toolbarHelper;
    }
    
    @Override
    public void setPreviousViewHolder(IViewHolder previousViewHolder)
    {
        super.setPreviousViewHolder(previousViewHolder);
        
        String text = null;
        if (previousViewHolder instanceof ViewHolderWithToolbar)
        {
            text = ((ViewHolderWithToolbar)previousViewHolder).getBackBtnText();
        }
        
        // The default label is used when the previous holder has no toolbar or returns a null
        // label.
        if (text == null)
            text = getDefaultBackBtnText();
        
        toolbarHelper.getBackBtn().setText(text);
    }
    
    public void updateToolbar(ToolbarHelper toolbarHelper)
    {
        String title = getViewTitle();
        if (title != null)
            toolbarHelper.setTitle(title);
    }
    
    /**
     * Search is depth-first over children whose bounds contain the raw touch point. The first
     * OnPageItemClickListener found handles the event. If a nested group has no handler, the
     * search moves on to later siblings. It returns false when nothing is found.
     */
    @Override
    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, MotionEvent evt)
    {
        if (view != null && view instanceof ViewGroup && evt != null)
        {
            ViewGroup vg = (ViewGroup)view;
            
            int widgetCount = vg.getChildCount();
            
            for (int i = 0; i < widgetCount; i++)
            {
                View widget = vg.getChildAt(i);
                
                if (!Utils.isViewContains(widget, (int)evt.getRawX(), (int)evt.getRawY(), 0, 0))
                    continue;

                if (widget instanceof TemplateItemView.OnPageItemClickListener)
                {
                    ((TemplateItemView.OnPageItemClickListener)widget).onClick(evt);
                    return true;
                }
                else
                {
                    if (widget instanceof ViewGroup)
                    {
                        if (onItemClick(parent, widget, position, id, evt))
                            return true;
                    }
                }
            }
        }
        return false;
    }
}
