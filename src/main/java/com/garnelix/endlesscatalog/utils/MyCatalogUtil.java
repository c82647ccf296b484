/*
 * Keeps a per-user list of saved items and a list of recently viewed items for categories
 * (ontology nodes), store catalogs and products, through ORMLite DAOs from MainApp.dbHelper. Each
 * public add method copies the id, name, colour and image of the model object into a fresh
 * MySavedItem or MyRecentsItem, then passes it to mysavedAdd or myrecentAdd. Those two methods
 * either reuse the stored row for the same id, type and user, or insert a new one. Saved items are
 * ordered by a rising position, and recents by a time stamp with a per-user cap. The lookup
 * methods turn a stored item back into a node, catalog or product, and openProduct posts a delayed
 * message that shows product details.
 */
package com.garnelix.endlesscatalog.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.garnelix.endlesscatalog.Constants;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.MyItem;
import com.garnelix.endlesscatalog.model.MyItemType;
import com.garnelix.endlesscatalog.model.MyRecentsItem;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.OntologyNodeImage;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogImage;
import com.garnelix.endlesscatalog.views.holder.ProductDetailsViewHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that store saved and recent items for the current user (Settings uid) and notify
 * a Handler: REFRESH_MYSAVED_CMD after saved items change, REFRESH_MYRECENTS_CMD after recents
 * change. SQLExceptions are swallowed, so callers get no failure signal.
 */
public class MyCatalogUtil {

	private static final String TAG = MyCatalogUtil.class.getSimpleName();
	
	/**
	 * Upper bound on recents rows per user. myrecentAdd trims a full list to one below this before
	 * inserting a new row.
	 */
	private static final int MAX_RECENTS_CAPACITY = 70;
	
	/**
	 * Matches on item id, type and user id. Returns null if the DAO lookup throws; otherwise it
	 * returns whatever MySavedItem.getItem yields.
	 */
	private static MySavedItem findMysaved(MySavedItem item) {
		MySavedItem result = null;
		try {
			Dao<MySavedItem, Integer> mySavedItemDao = MainApp.dbHelper
					.getDao(MySavedItem.class);
		    result = MySavedItem.getItem(item.getItemId(), 
		    		item.getItemType(), item.getUserId(), mySavedItemDao);
		} catch (SQLException e) {
			
		}
		return result;
	}
	
	private static void mysavedAdd(MySavedItem item, boolean send_sync, Handler handler) {
		
		try {
			Dao<MySavedItem, Integer> mySavedItemDao = MainApp.dbHelper
					.getDao(MySavedItem.class);
			// Sorting by position descending makes the first row the highest position, and the new
			// item goes one above it. For example, a highest position of 4 gives 5, and an empty
			// table gives 0. The query has no user filter, so the maximum is taken over every
			// user's rows.
			PreparedQuery<MySavedItem> preparedQuery = mySavedItemDao.queryBuilder()
					.orderBy("position", false).prepare();
			MySavedItem first = mySavedItemDao.queryForFirst(preparedQuery);
			int newPosition = 0;
			if (first != null) {
				newPosition = first.getPosition()+1;
			}
			
			// Saving an item that is already stored only moves the old row to the top. The name
			// and image of the new item are not written in that case.
			MySavedItem oldItem = findMysaved(item);
			if (oldItem != null) {
				oldItem.setPosition(newPosition);
				oldItem.update();
			} else {
				// The placeholder position set by the callers is replaced here, which is why a
				// second write follows the save.
				MySavedItem savedItem = MainApp.dbHelper.save(mySavedItemDao, item);
				savedItem.setPosition(newPosition);
				savedItem.update();
			}
			
			// Batch callers pass false so that they can send a single REFRESH_MYSAVED_CMD after the
			// whole list.
			if (send_sync && handler!=null) {
				handler.obtainMessage(MainActivity.REFRESH_MYSAVED_CMD).sendToTarget();
			}
		} catch (SQLException e) {
			
		}
	}

	/**
	 * Only the first image in the node's collection is used. If that image has not been stored yet
	 * (no node-image id and an image-data id of 0), its ImageData is saved here so the saved or
	 * recents row can refer to it. node.getImages() must not be null, because isEmpty is called on
	 * it.
	 */
	private static ImageData getOntologyNodeImageData(OntologyNode node) {
		ImageData imageData = null;
		if (!node.getImages().isEmpty()) {
			Iterator<OntologyNodeImage> it = node.getImages().iterator();
			OntologyNodeImage nodeImage = it.next();
			imageData = nodeImage.getImageData();
			if (null!=imageData && nodeImage.getId()==null && imageData.getId()==0) {
				Dao<ImageData, Integer> imageDataDao = MainApp.dbHelper
						.getDao(ImageData.class);
				try {
					MainApp.dbHelper.save(imageDataDao, imageData);
				} catch (SQLException e) { }
			}
		}
		return imageData;
	}
	
	/**
	 * A null catalog id returns null without a query. Query failures also give null.
	 */
	private static StoreCatalogImage queryCatalogImage(Integer catalogId) {
		StoreCatalogImage image = null;
		if (null!=catalogId) {
			Dao<StoreCatalogImage, Integer> dao = MainApp.dbHelper.getDao(StoreCatalogImage.class);
			try {
				// first image that belongs to the given catalog
				PreparedQuery<StoreCatalogImage> preparedQuery = dao.queryBuilder()
						.where().eq("catalog_id", catalogId)
						.prepare();
				image = dao.queryForFirst(preparedQuery);
			} catch (SQLException e) { }
		}
		return image;
	}
 	
	/**
	 * A null images collection means the images were not loaded, so the first image row is looked
	 * up by catalog id. An empty collection gives null, and otherwise the first element is used.
	 */
	private static ImageData getStoreCatalogImageData(StoreCatalog catalog) {
		ImageData imageData = null;
		if (catalog.getImages() == null) {
			StoreCatalogImage catalogImage = queryCatalogImage(catalog.getId());
			if (catalogImage != null) {
				imageData = catalogImage.getImageData();
			}
		} else {
			if (!catalog.getImages().isEmpty()) {
				Iterator<StoreCatalogImage> it = catalog.getImages().iterator();
				StoreCatalogImage catalogImage = it.next();
				imageData = catalogImage.getImageData();
			}
		}
		return imageData;
	}
	
    /**
     * A null node is ignored. Position 1 is only a placeholder that mysavedAdd overwrites.
     */
    public static void mysavedAddNode(final OntologyNode node, final boolean send_sync, final Handler handler) {
    	
    	if (null!=node) {
    		Analitics.getInstance().trackEvent("mycatalog", 
    				"add", node.getName());
			MySavedItem item = MainApp.dbHelper.newObject(MySavedItem.class);
			item.setItemType(MyItemType.CATEGORY);
			// The item id is the node id as text, or the node name when the node has no id. For
			// example, id 12 gives "12", and a node with a null id named "Shoes" gives "Shoes".
			// getOntologyNode relies on this to rebuild a placeholder node from a non-numeric id.
			if (null==node.getId()) {
				item.setItemId(node.getName());
			} else {
				item.setItemId(String.valueOf(node.getId()));
			}
			item.setPosition(1);
			item.setUserId(Settings.INSTANCE.getUid());
			item.setName(node.getName());
			ImageData imageData = getOntologyNodeImageData(node);
			if (null!=imageData) {
				item.setImageFile(imageData.getFileUrl());
				item.setImageData(imageData);
			}
			mysavedAdd(item, send_sync, handler);
    	}
    }

    /**
     * Individual notifications are suppressed. One REFRESH_MYSAVED_CMD is sent after all nodes are
     * added.
     */
    public static void mysavedAddOntologyList(List<OntologyNode> list, final Handler handler) {
    	// Every call to mysavedAdd takes the current highest position plus one, so the last node
    	// in the list ends on top. Null entries are skipped by mysavedAddNode, but the list itself
    	// must not be null.
    	for (OntologyNode node : list) {
    		mysavedAddNode(node, false, null);
    	}
		if (handler!=null) {
			handler.obtainMessage(MainActivity.REFRESH_MYSAVED_CMD).sendToTarget();
		}
    }
    
    /**
     * A null product is ignored. This method always passes true to mysavedAdd, so a non-null
     * handler is notified after each product.
     */
    public static void mysavedAddProduct(final Product product, final Handler handler) {
    	
    	if (null!=product) {
    		Analitics.getInstance().trackEvent("mycatalog", 
    				"add", product.getTitle());
    		MySavedItem item = MainApp.dbHelper.newObject(MySavedItem.class);
    		item.setItemType(MyItemType.PRODUCT);
    		item.setItemId(String.valueOf(product.getDdkey()));
    		item.setPosition(1);
    		item.setUserId(Settings.INSTANCE.getUid());
    		item.setName(product.getTitle());
    		item.setImageFile(product.getImageUrl());
    		final ImageData imageData = product.getImageData();
    		if (null!=imageData) {
    			Dao<ImageData, Integer> imageDataDao = MainApp.dbHelper.getDao(ImageData.class);
    			try {
    				// The ImageData is stored before it is linked to the item, so the saved row
    				// can refer to it.
    				MainApp.dbHelper.save(imageDataDao, imageData);
    			} catch (SQLException e) {}
    			item.setImageData(imageData);
    		}
    		// The product row itself is stored so that getProductById can later find it by ddkey.
    		saveProduct(product);

    		mysavedAdd(item, true, handler);
    	}
    }

    /**
     * A product row is created only when the ddkey query succeeded, found no rows, and the product
     * has no id yet. If the query throws, products stays null and nothing is created.
     */
    private static void saveProduct(Product product) {
		Dao<Product, Integer> productDao = MainApp.dbHelper.getDao(Product.class);
		List<Product> products = null;
		try { products = productDao.queryForEq("ddkey", product.getDdkey()); }
		catch (SQLException ignored ) { }

		// if product not found in the DB, then save it
		if ((null != products) && products.isEmpty() && (null == product.getId())) {
			product.setDao(productDao);
			try { product.create(); }
			catch (SQLException ignored) { }
		}
    }

    /**
     * Works like mysavedAddOntologyList: one REFRESH_MYSAVED_CMD is sent after all catalogs are
     * added, and each catalog lands one position above the one before.
     */
    public static void mysavedAddCatalogList(List<StoreCatalog> list, final Handler handler) {
    	for (StoreCatalog catalog : list) {
    		mysavedAddCatalog(catalog, false, null);
    	}
    	if (handler!=null) {
    		handler.obtainMessage(MainActivity.REFRESH_MYSAVED_CMD).sendToTarget();
    	}
    }
	
    public static void mysavedAddCatalog(final StoreCatalog catalog, final boolean send_sync, final Handler handler) {
    	
    	if (null!=catalog) {
    		Analitics.getInstance().trackEvent("mycatalog", 
    				"add", catalog.getCatalogName());
    		MySavedItem item = MainApp.dbHelper.newObject(MySavedItem.class);
    		item.setItemType(MyItemType.CATALOG);
    		item.setItemId(String.valueOf(catalog.getId()));
    		item.setPosition(1);
    		// The background colour is copied so that a saved tile can be drawn without loading
    		// the catalog.
    		item.setBgColor(catalog.getBackgroundColor());
    		item.setUserId(Settings.INSTANCE.getUid());
    		item.setName(catalog.getCatalogName());
    		final ImageData imageData = getStoreCatalogImageData(catalog);
    		if (null!=imageData) {
    			item.setImageFile(imageData.getFileUrl());
    			item.setImageData(imageData);
    		}
    		mysavedAdd(item, send_sync, handler);
    	}
    }
    
    /**
     * item must not be null, because delete is called on it directly.
     */
    public static void mysavedDelete(final MySavedItem item, final Handler handler) {
    	
    	try {
    		item.delete();
    		// REFRESH_MYSAVED_CMD is sent only after the delete succeeded.
    		if (handler!=null) {
    			handler.obtainMessage(MainActivity.REFRESH_MYSAVED_CMD).sendToTarget();
    		}
    	} catch (SQLException e) {
    	}
    }
    
    /**
     * Returns null for a null item, for any type other than CATEGORY, or when any exception
     * occurs.
     */
    public static OntologyNode getOntologyNode(MyItem<?, Integer> item) {
    	OntologyNode node = null;
		if (item!=null) {
			try {
				if (item.getItemType()==MyItemType.CATEGORY) {
					Dao<OntologyNode, Integer> ontologyNodeDao = MainApp.dbHelper
							.getDao(OntologyNode.class);
					// An id that does not parse as an integer (a node name stored by
					// mysavedAddNode) leaves nodeId at 0. For example, "Shoes" leads to a
					// placeholder node, while "12" leads to queryForId(12).
					Integer nodeId = 0;
					try {
						nodeId = Integer.valueOf(item.getItemId());
					} catch(Exception e) {
					}
					if (nodeId==0) {
						// Dummy node
						node = new OntologyNode();
						node.setName(item.getItemId());
						Collection<OntologyNodeImage> images = 
								new ArrayList<OntologyNodeImage>();
						node.setImages(images);
						OntologyNodeImage nodeImage = new OntologyNodeImage();
						ImageData ontologyImageData = 
								item.getImageData();
						nodeImage.setImageData(ontologyImageData);
						nodeImage.setNode(node);
						images.add(nodeImage);
					} else {
						node = ontologyNodeDao.queryForId(Integer.valueOf(item.getItemId()));
					}
				}
			} catch (Exception e) {
				
			}
			
		}
		return node;
    }
    
    /**
     * Looks up products by ddkey and returns the first match. A null or empty id, no match, or any
     * exception gives null.
     */
    private static Product getProductById(String itemId) {
    	Product product = null;
    	if (null!=itemId) {
    		try {
    			if (StringUtils.isNotEmpty(itemId)) {
    				Dao<Product, Integer> productDao = MainApp.dbHelper
        					.getDao(Product.class);
    				List<Product> products = productDao.queryForEq("ddkey",
        			    		itemId);
        			if (null!=products && products.size()>0)
        				product = products.get(0);
        		}
    		} catch (Exception e) {}
    	}
    	return product;
    }
    
    public static void openProduct(MyItem<?, Integer> item, final Handler handler) throws SQLException {
		if (item!=null && item.getItemType()==MyItemType.PRODUCT) {
			ProductDetailsViewHolder.ProductDetailsDataWrapper dataWrapper = new ProductDetailsViewHolder.ProductDetailsDataWrapper();
			String source = "my_recents";
			if (item instanceof MySavedItem)
				source = "my_saved";
			dataWrapper.source = source;
			dataWrapper.productId = item.getItemId();
			// product is null when no row with this ddkey is stored, but productId is always set,
			// so the details view still receives the id.
			dataWrapper.product = getProductById(item.getItemId());
			if (handler!=null) {
				Message msg = handler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, 
						new MainActivity.DataWrapper(MainActivity.PRODUCT_DETAILS_VIEW, dataWrapper));
				// Drops any still-pending SELECT_VIEW_BY_ID_CMD message. Several opens within 100 ms
				// deliver only the last one.
				handler.removeMessages(MainActivity.SELECT_VIEW_BY_ID_CMD);
				handler.sendMessageDelayed(msg, Constants.SELECT_VIEW_BY_ID_CMD_DELAY);
			}
		}
    }
    
    /**
     * Parses the item id as an integer catalog id. A non-numeric id, a missing row or any
     * exception gives null.
     */
    public static StoreCatalog getStoreCatalog(MyItem<?, Integer> item) {
    	StoreCatalog catalog = null;
		if (item!=null) {
			try {
				if (item.getItemType()==MyItemType.CATALOG) {
					Dao<StoreCatalog, Integer> storeCatalogDao = MainApp.dbHelper
							.getDao(StoreCatalog.class);
					catalog = storeCatalogDao.queryForId(Integer.valueOf(item.getItemId()));
				}
			} catch (Exception e) {
				
			}
		}
		return catalog;
    }
    
	/**
	 * node must not be null, because there is no null check here. REFRESH_MYRECENTS_CMD is sent
	 * even when myrecentAdd fails, since that method swallows SQLException.
	 */
	public static void myrecentAddOntology(OntologyNode node, final Handler handler) {
		
		String userId = Settings.INSTANCE.getUid();
		MyRecentsItem item = MainApp.dbHelper.newObject(MyRecentsItem.class);
		item.setItemType(MyItemType.CATEGORY);
		if (null==node.getId()) {
			item.setItemId(node.getName());
		} else {
			item.setItemId(String.valueOf(node.getId()));
		}
		item.setUserId(userId);
		item.setName(node.getName());
		ImageData imageData = getOntologyNodeImageData(node);
		if (null!=imageData) {
			item.setImageFile(imageData.getFileUrl());
			item.setImageData(imageData);
		}
		// The time stamp orders the recents list. It also decides which rows myrecentAdd drops
		// once the cap is reached.
		item.setTime(System.currentTimeMillis());
		myrecentAdd(item);
		if (null!=handler) {
			handler.obtainMessage(MainActivity.REFRESH_MYRECENTS_CMD).sendToTarget();
		}
	}

	/**
	 * catalog must not be null. Apart from the background colour and the way the image is found,
	 * this follows the same steps as myrecentAddOntology.
	 */
	public static void myrecentAddCatalog(StoreCatalog catalog, final Handler handler) {
		
		String userId = Settings.INSTANCE.getUid();
		MyRecentsItem item = MainApp.dbHelper.newObject(MyRecentsItem.class);
		item.setItemType(MyItemType.CATALOG);
		item.setItemId(String.valueOf(catalog.getId()));
		item.setUserId(userId);
		item.setName(catalog.getCatalogName());
		item.setBgColor(catalog.getBackgroundColor());
		ImageData imageData = getStoreCatalogImageData(catalog);
		if (null!=imageData) {
			item.setImageFile(imageData.getFileUrl());
			item.setImageData(imageData);
		}
		item.setTime(System.currentTimeMillis());
		myrecentAdd(item);
		if (null!=handler) {
			handler.obtainMessage(MainActivity.REFRESH_MYRECENTS_CMD).sendToTarget();
		}
	}
	
	/**
	 * A repeat visit updates the existing row in place under its old id, so the new time moves it
	 * to the front without growing the list. Only new entries trigger trimming.
	 */
	private static void myrecentAdd(MyRecentsItem item) {
		try {
			Dao<MyRecentsItem, Integer> myRecentItemDao = MainApp.dbHelper
					.getDao(MyRecentsItem.class);
		    MyRecentsItem existItem = MyRecentsItem.getItem(item.getItemId(), 
		    		item.getItemType(), item.getUserId(), myRecentItemDao);
		    
		    if (null==existItem) {
		    	String userId = item.getUserId();
		    	Where<MyRecentsItem,?> whereResult = myRecentItemDao.queryBuilder().orderBy("time", false)
		    		.where().eq("user_id", userId);
		    	List<MyRecentsItem> list = myRecentItemDao.query(whereResult.prepare());
		    	// drop the oldest entries so that the new one keeps the list at the capacity
		    	if (list.size()>=MAX_RECENTS_CAPACITY) {
		    		// Rows are sorted newest first, so indices from 69 onward are the oldest. For
		    		// example, with 72 rows, indices 69, 70 and 71 are deleted, 69 rows remain,
		    		// and the insert brings the count back to 70.
		    		for (int index = MAX_RECENTS_CAPACITY - 1; index < list.size(); index++) {
		    			list.get(index).delete();
		    		}
		    	}
			    item.setDao(myRecentItemDao);
				item.create();
		    } else {
		    	item.setId(existItem.getId());
		    	item.update();
		    }
			
		} catch (SQLException e) {
			
		}
	}
	
	/**
	 * A null product is only logged, and no message is sent.
	 */
	public static void myrecentAddProduct(final Product product, final Handler handler) {
		if (product==null) {
			Log.e(TAG, "trying to add null product");
		} else {
			MyRecentsItem item = MainApp.dbHelper.newObject(MyRecentsItem.class);
			item.setItemType(MyItemType.PRODUCT);
			item.setItemId(String.valueOf(product.getDdkey()));
			item.setUserId(Settings.INSTANCE.getUid());
			item.setName(product.getTitle());
			item.setImageFile(product.getImageUrl());
			
			if (null!=product.getImageData()) {
				Dao<ImageData, Integer> imageDataDao = MainApp.dbHelper
						.getDao(ImageData.class);
				ImageData imageData = product.getImageData();
				imageData.setDao(imageDataDao);
				try {
					// A failure to create the image row is ignored, and the item still refers to
					// the image data.
					imageData.create();
				} catch (SQLException e) {}
				item.setImageData(imageData);
			}

			saveProduct(product);
			item.setTime(System.currentTimeMillis());
			myrecentAdd(item);

			if (null!=handler) {
				handler.obtainMessage(MainActivity.REFRESH_MYRECENTS_CMD).sendToTarget();
			}
		}
	}

	/**
	 * item must not be null, because delete is called on it directly.
	 */
	public static void myrecentDelete(final MyRecentsItem item, final Handler handler) {
		
		try {
			// REFRESH_MYRECENTS_CMD is sent only after the delete succeeded.
			item.delete();
			if (handler!=null) {
				handler.obtainMessage(MainActivity.REFRESH_MYRECENTS_CMD).sendToTarget();
			}
		} catch (SQLException e) {
		}
	}
}
