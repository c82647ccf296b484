/*
 * Abstract base for DAO-enabled saved items. Each exposes an item id, type, name, background
 * color, image file and image data, and Columns gives the matching column names.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

public abstract class MyItem<T, ID> extends BaseDaoEnabled<T, ID> implements IEntity, IImageDataProvider {

	public static interface Columns extends IEntity.Columns {
		public static final String ITEM_ID = "item_id";
		public static final String ITEM_TYPE = "item_type";
		public static final String ITEM_NAME = "name";
		public static final String BG_COLOR = "bg_color";
		public static final String ITEM_IMAGE = "image_data";
		public static final String USER_ID = "user_id";
		public static final String ITEM_FILE = "image_file";
	}
	
	public static <T extends MyItem<T, Integer>> T getItem(String itemId, MyItemType itemType, String userId, Dao<T, Integer> dao) throws SQLException  {
		// ANDs three equality tests, on item_id, item_type and user_id, and returns the first row
		// the database yields, or null when none matches. An SQLException propagates to the
		// caller.
		PreparedQuery<T>  preparedQuery = dao.queryBuilder().where().eq(Columns.ITEM_ID, itemId).and().eq(Columns.ITEM_TYPE, itemType).and().eq(Columns.USER_ID, userId).prepare();
		return dao.queryForFirst(preparedQuery);
	}
	
	//ItemId of primitive saved type of item
	public abstract String getItemId();
	public abstract void setItemId(String itemId);
	
	//from MyItemType
	public abstract MyItemType getItemType();
	public abstract void setItemType(MyItemType itemType);
	
	public abstract String getName();
	public abstract void setName(String name);
	
	public abstract String getBgColor();
	public abstract void setBgColor(String bgColor);
	
    public abstract String getImageFile();
	public abstract void setImageFile(String imageFile);
	
   /**
    * Redeclared abstract so every subclass must supply its own image data.
    */
   @Override
   public abstract ImageData getImageData();

}
