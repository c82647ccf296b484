/*
 * A cell that shows a catalog issue's name and cover image. Clicking it asks the main activity to
 * open the store catalog view for that issue. init inflates the layout once and creates an
 * ImageLoader, and setData sets the title. Each layout pass calls loadImage, which starts a
 * background task while no bitmap is loaded and data is present. The task reads the first image
 * record from the issue's image collection and passes it to the loader. Clicks send delayed
 * messages to the activity's UI handler.
 */
package com.garnelix.endlesscatalog.views;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.CloseableIterator;
import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.RootItemImage;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;

import java.sql.SQLException;

public class CatalogIssueView extends TemplateItemView<RootItem> implements View.OnClickListener {
	@SuppressWarnings("unused")
	public static final String LOG_TAG = CatalogIssueView.class.getSimpleName();
	
	/**
	 * Cast to MainActivity in onClick, so the view must be created with that activity as its
	 * context.
	 */
	private final Context ctx;

	private TextView titleView;
	private ImageView image;
	private View view;
	private ImageLoader imageLoader;

	public CatalogIssueView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.ctx = ctx;
	}

	public CatalogIssueView(Context ctx) {
		super(ctx);
		this.ctx = ctx;
	}

	@Override
	protected void init() {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.catalog_issue_item, this, true);

			titleView = (TextView) view.findViewById(R.id.issue_title);
			image = (ImageView) view.findViewById(R.id.image);

			imageLoader = new ImageLoader(getContext(), image, true);
			imageLoader.setScaleMaxSide(true);

			setOnClickListener(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Runs on every layout; the checks inside loadImage decide whether a load starts.
		loadImage();
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setData(RootItem data) {
		super.setData(data);
		titleView.setText(data.getCatalogIssueName());
		// Colour 0 is fully transparent, which clears the image background.
		image.setBackgroundColor(0);
	}

  protected void loadImage() {
    // No task starts once a bitmap is loaded or while there is no data.
    if (imageLoader.getBitmap() == null && getData() != null) {
      UserTask<Object, Void, Void> loadImageTask = new UserTask<Object, Void, Void>() {
        @Override
        protected Void doInBackground(Object... params) {
          Object data = params[0];
          // An SQLException from reading the image collection is swallowed, and no image is passed
          // to the loader.
          try {
            ImageData imageData = null;
            if (data instanceof RootItem) {
              RootItem item = (RootItem) data;
              if (item.getImages() != null) {
                // only the first image of the issue is shown
                CloseableIterator<RootItemImage> iterator = item.getImages().closeableIterator();
                if (iterator.hasNext()) {
                  RootItemImage itemImage = iterator.next();
                  imageData = itemImage.getImageData();
                }

                // Closing releases the database iterator, which is opened even though only one
                // element is read.
                iterator.close();
              }
            }
            // imageData stays null when the item has no images, so the loader is called with null.
            imageLoader.loadImage(imageData, ImageLoader.SizeType.AUTO);
          } catch (SQLException e) {
          }

          return null;
        }
      };

      // The current item is handed to the task as params[0].
      loadImageTask.execute(getData());
    }
  }

	@Override
	public void reset() {

	}

	@Override
	public void onClick(View v) {
		if (getData() != null) {
			MainActivity.UIHandler uiHandler = ((MainActivity)ctx).uiHandler;
			Message msg = uiHandler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, new MainActivity.DataWrapper(MainActivity.STORE_CATALOG_VIEW, getData()));
			// Pending SELECT_VIEW_BY_ID_CMD messages are dropped, so fast repeated clicks leave only
			// the newest one. msg was obtained but not yet queued, so it survives.
			uiHandler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);

			// Constants.SELECT_VIEW_BY_ID_CMD_DELAY sets the delay before the view change; the
			// dialog-hide message follows with its own 100 ms delay.
			uiHandler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MainActivity.HIDE_SELECT_ISSUE_DIAOG_CMD), 100);
		}
	}
}
