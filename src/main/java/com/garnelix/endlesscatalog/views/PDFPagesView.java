/*
 * Builds a gallery of PDF pages from the pdf_gallery layout and reacts to touches on it. Only the
 * selected page shows its buttons: setCloseButton hides them on every child before showing them on
 * the active one. A single click is translated into either closing a page through its delete
 * button or calling IOnClose with the selected position, after any zoom has been reset. A double
 * tap is passed to the page view.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;
import com.garnelix.endlesscatalog.widgets.gallery.FlingPageGallery;
import com.garnelix.endlesscatalog.widgets.gallery.PageGallery;

/**
 * View for PDF pages
 * 
 */
public class PDFPagesView {

	private FlingPageGallery gallery;
	private View view;
	private Context context;
	private IOnClose onCloseCallback;

	public PDFPagesView(Context context) {
		this.context = context;
		// Inflates straight away, so getGallery and getView are ready as soon as the constructor
		// returns. Each further initializeView call builds a new view and replaces both fields.
		initializeView();
	}

	public void setOnCloseCallback(final IOnClose onCloseCallback) {
		this.onCloseCallback = onCloseCallback;
	}

	public View initializeView() {
		
		view = LayoutInflater.from(context).inflate(
				R.layout.pdf_gallery, null, false);

		gallery = (FlingPageGallery) view.findViewById(R.id.gallery);
		gallery.setEnableFling(true);
		gallery.setHorizontalFadingEdgeEnabled(true);
		gallery.setClearAdapterOnDetatch(false);
		gallery.setCenterSelected(true);

		// A click calls the close callback, except on a page whose buttons are hidden or whose
		// view mode is not IMAGE. Clicks on other views also call it. A zoomed page is reset first. A
		// click on a visible delete button closes that page instead.
		gallery.setHandler(new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);

				boolean shouldDoCallback = true;
				boolean shouldReset = false;

				// a view of the gallery has been clicked
				if (msg.what == PageGallery.CMD_PERFORM_CLICK) {
					// The clicked child arrives in msg.obj, with the tap coordinates relative to
					// the gallery in arg1 and arg2.
					final View clickedView = (View) msg.obj;

					if (clickedView != null
							&& clickedView instanceof StoreCatalogPageImageView) {
						final StoreCatalogPageImageView v = (StoreCatalogPageImageView) clickedView;

						if (!v.getButtonsVisible()) {
							shouldDoCallback = false;
						} else {
							if (v.getViewMode() == StoreCatalogPageImageView.IMAGE) {
								// checking if view is zoomed in
								if (v.getImage().getCurrentZoom() != 1.0f) {
									shouldReset = true;
								}
							} else {
								shouldDoCallback = false;
							}

							final View del = v.getDeleteBtn();
							if (del != null && del.getVisibility() == View.VISIBLE) {
								// When the tap falls on the visible delete button, that page is
								// closed and the close callback is skipped.
								if (isViewContains(del, msg.arg1, msg.arg2)) {
									shouldDoCallback = false;
									v.onClose();
								}
							}
						}
					}

					if (onCloseCallback != null && shouldDoCallback) {
						if (shouldReset) {
							// A zoomed page has its zoom reset and receives a double-click before
							// the callback runs.
							gallery.resetZoom();
							if (clickedView instanceof StoreCatalogPageImageView) {
								final StoreCatalogPageImageView v = (StoreCatalogPageImageView) clickedView;
								v.onDoubleClick();
							}
						}

						// Passes the gallery's selected position, not the position of the clicked
						// view.
						onCloseCallback.onClose(gallery.getSelectedItemPosition());
					}
				}
			}

		});
		
		gallery.setOnDoubleTapListener(new PageGallery.OnDoubleTapListener() {
			
			@Override
			public void onDoubleTap(int selecetedPos, View v) {
				if (v instanceof StoreCatalogPageImageView) {
					final StoreCatalogPageImageView view = (StoreCatalogPageImageView) v;
					view.onDoubleClick();
				}
			}
		});
		
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

                if (view instanceof StoreCatalogPageImageView) {
                    final StoreCatalogPageImageView activeView = (StoreCatalogPageImageView) view;
                    // Moving to a new page transfers the buttons to it.
                    setCloseButton(activeView);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
		
		return view;
	}

	/**
	 * Converts the gallery-relative tap into screen coordinates and tests it against the view's
	 * screen bounds, edges included. Example: gallery at (0,100) and tap (50,20) gives (50,120). A
	 * view at (40,110) sized 20 by 20 contains it, since 40≤50≤60 and 110≤120≤130.
	 */
	private boolean isViewContains(final View view, final int rx, final int ry) {
		final int[] l = new int[2];
		view.getLocationOnScreen(l);
		final int x = l[0];
		final int y = l[1];
		final int w = view.getWidth();
		final int h = view.getHeight();

		final int[] galleryLocation = new int[2];
		gallery.getLocationOnScreen(galleryLocation);

		final int screenX = rx + galleryLocation[0];
		final int screenY = ry + galleryLocation[1];

		return screenX >= x && screenX <= x + w && screenY >= y
				&& screenY <= y + h;
	}

	public FlingPageGallery getGallery() {
		return gallery;
	}

	public View getView() {
		return view;
	}
	
	
	public void setFirstCloseButton(){
		// Does nothing when the gallery has no children. Otherwise the child at index 0 gets the
		// buttons, and every child must be a StoreCatalogPageImageView or the cast throws.
		if(gallery.getChildCount() > 0){
			StoreCatalogPageImageView firstView = (StoreCatalogPageImageView) gallery.getChildAt(0);
			setCloseButton(firstView);
		}
	}
	
	public void setCloseButton(StoreCatalogPageImageView activeView){
		// Hides the buttons on every laid-out child first, so the only page left showing them is
		// activeView.
		for (int i=0; i < gallery.getChildCount(); i++) {
			StoreCatalogPageImageView v = (StoreCatalogPageImageView) gallery.getChildAt(i);
			v.setDisplayButtons(false);
		}
		activeView.setDisplayButtons(true);
	}

	/**
	 * Receives the gallery's selected position when a click should close the pages view.
	 */
	public interface IOnClose {
		void onClose(int position);
	}
}
