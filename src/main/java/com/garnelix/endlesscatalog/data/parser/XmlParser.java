/*
 * Loads a directory of catalog XML files into the database through ORMLite DAOs, using SAX
 * parsing. parseAll reads manifest.xml first, and each catalog or ontology element that has a file
 * attribute starts a nested parse of that file inside a DAO batch task. root.xml is then parsed,
 * and each root node is linked to rows written earlier by looking up a ManifestItem by file name.
 * Every parsed file gets a ManifestItem row first, and the rows parsed from it point to that row.
 * The cancel and pause flags are shared with the handlers, and a pause blocks the parsing thread
 * inside checkPauseMode.
 */
package com.garnelix.endlesscatalog.data.parser;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.garnelix.endlesscatalog.data.ConfiguredDatabaseHelper;
import com.garnelix.endlesscatalog.data.DatabaseHelper;
import com.garnelix.endlesscatalog.model.CatalogDataType;
import com.garnelix.endlesscatalog.model.IEntity;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.ManifestItem;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.OntologyNodeImage;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.RootItemImage;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogImage;
import com.garnelix.endlesscatalog.model.StoreCatalogPage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageImage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {
	
	/**
	 * Read only by createStoreCatalogProduct when a ddkey cannot be parsed.
	 */
	private static String LOG_TAG = XmlParser.class.getSimpleName();

	/**
	 * Set by cancel. It is checked by parseManifest, parseRootPage, manifestHandler and
	 * RootItemHandler, but not by the catalog or ontology handlers, so a file already being parsed
	 * runs to its end.
	 */
	private boolean canceled = false;
	private boolean paused = false;
	private File xmlDir;
	/**
	 * Created on the first getParser call and reused afterwards, while each file gets a new
	 * SAXParser.
	 */
	private SAXParserFactory parserFactory;
	
	private final ConfiguredDatabaseHelper dbHelper;
	
	private Dao<StoreCatalog, Integer> storeCatalogDao;
	private Dao<StoreCatalogPage, Integer> storeCatalogPageDao;
	private Dao<StoreCatalogPageProduct, Integer> storeCatalogPageProductDao;
	private Dao<OntologyNode, Integer> ontologyNodeDao;
	private Dao<ManifestItem, Integer> manifestItemDao;
	private Dao<RootItem, Integer> rootItemDao;
	private Dao<OntologyNodeImage, Integer> nodeImageDao;
	private Dao<StoreCatalogPageImage, Integer> storeCatalogPageImageDao;

	/**
	 * Each DAO is fetched once here and shared by all handlers and factory methods below.
	 */
	public XmlParser(File xmlDir, ConfiguredDatabaseHelper dbHelper) {
		this.xmlDir = xmlDir;
		this.dbHelper = dbHelper;
		
		storeCatalogDao = dbHelper.getDao(StoreCatalog.class);
		storeCatalogPageDao = dbHelper.getDao(StoreCatalogPage.class);
		storeCatalogPageProductDao = dbHelper.getDao(StoreCatalogPageProduct.class);
		ontologyNodeDao = dbHelper.getDao(OntologyNode.class);
		manifestItemDao = dbHelper.getDao(ManifestItem.class);
		rootItemDao = dbHelper.getDao(RootItem.class);
		nodeImageDao = dbHelper.getDao(OntologyNodeImage.class);
		storeCatalogPageImageDao = dbHelper.getDao(StoreCatalogPageImage.class);
	}

	/**
	 * The manifest must go first, because createRootItem resolves each root link through
	 * ManifestItem, StoreCatalog and OntologyNode rows that only manifest parsing creates.
	 */
	public void parseAll() throws IOException, ParserConfigurationException, SAXException, SQLException {
		parseManifest();
		parseRootPage();
	}
	
	/**
	 * rootHandler is a single instance whose position counter and catalog map are never reset, so
	 * a second call continues numbering from where the first stopped.
	 */
	public void parseRootPage() throws SAXException, IOException, ParserConfigurationException, SQLException {
		if (canceled)
			return;
		
		// File(File, String) joins the child under xmlDir even with its leading slash, giving
		// xmlDir/root.xml.
		final String fileName = "/root.xml";
		File file = new File(xmlDir, fileName);
		
		// The row is inserted before the file is opened, so it stays even if opening throws and
		// the IOException propagates.
		createManifestItem(file, CatalogDataType.ROOT);
		if (canceled) {
			return;
		}

		// The stream is closed in finally, and close errors are dropped so they cannot replace an
		// exception thrown by the parse.
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			SAXParser parser = getParser();
			parser.parse(in, rootHandler);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch(Exception ex) {
					// Just ignore
				}
			}
		}
	}
	
	/**
	 * Validation is turned off once, on the shared factory, before its first parser is made.
	 */
	private SAXParser getParser() throws ParserConfigurationException, SAXException {
		if (parserFactory == null) {
			parserFactory = SAXParserFactory.newInstance();
			parserFactory.setValidating(false);
		}
		return parserFactory.newSAXParser();
	}
	
	/**
	 * Only the bare file name is stored, which is the value createRootItem later matches against a
	 * root node's link. File.lastModified gives 0 for a missing file, and create() writes the row
	 * at once.
	 */
	private ManifestItem createManifestItem(File file, CatalogDataType dataType) throws SQLException {
		final ManifestItem manifestItem = dbHelper.newObject(ManifestItem.class);
		manifestItem.setFileName(file.getName());
		manifestItem.setItemType(dataType.getValue());
		manifestItem.setLastModified(file.lastModified());
		manifestItem.create();
		return manifestItem;
	}
	
	public void parseManifest() throws IOException, ParserConfigurationException, SAXException, SQLException {
		if (canceled)
			return;
		
		final String fileName = "/manifest.xml";
		final File file = new File(xmlDir, fileName);
		
		createManifestItem(file, CatalogDataType.MANIFEST);
		if (canceled) {
			return;
		}
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			SAXParser parser = getParser();
			parser.parse(in, manifestHandler);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch(Exception ex) {
					// Just ignore
				}
			}
		}
	}
	
	/**
	 * Not guarded by canceled. Each call gets a fresh StoreCatalogHandler bound to its own
	 * manifest row, and manifestHandler runs it inside storeCatalogDao.callBatchTasks.
	 */
	public void parseStoreCatalog(String fileName) throws IOException, SAXException, ParserConfigurationException, SQLException {
		File file = new File(xmlDir, fileName);
		final ManifestItem manifestItem = createManifestItem(file, CatalogDataType.STORE_CATALOG);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			SAXParser parser = getParser();
			parser.parse(in, new StoreCatalogHandler(manifestItem));
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch(Exception ex) {
					// Just ignore
				}
			}
		}
	}
	
	/**
	 * Same flow as parseStoreCatalog, but the handler builds the ontology node tree.
	 * manifestHandler runs it inside ontologyNodeDao.callBatchTasks.
	 */
	public void parseOntology(String fileName) throws SAXException, IOException, ParserConfigurationException, SQLException {
		File file = new File(xmlDir, fileName);
		final ManifestItem manifestItem = createManifestItem(file, CatalogDataType.ONTOLOGY);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			SAXParser parser = getParser();
			parser.parse(in, new OntologyHandler(manifestItem));
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch(Exception ex) {
					// Just ignore
				}
			}
		}
	}
	
	/**
	 * Each nested file is parsed synchronously while the manifest parse is paused on the current
	 * element. Any exception from that file is swallowed, so the remaining manifest entries are
	 * still processed.
	 */
	private DefaultHandler manifestHandler = new DefaultHandler() {
		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			if (canceled) {
				return;
			}
			
			final String fileName = attrs.getValue("file");
			if (fileName == null) {
				return;
			}
			
			try {
				// Elements with a file attribute but another name are skipped.
				if ("catalog".equals(localName)) {
					storeCatalogDao.callBatchTasks(new Callable<Void>() {
						
						@Override
						public Void call() throws Exception {
							parseStoreCatalog(fileName);
							return null;
						}
					});
				}
				else if ("ontology".equals(localName)) {
					ontologyNodeDao.callBatchTasks(new Callable<Void>() {
						
						@Override
						public Void call() throws Exception {
							parseOntology(fileName);
							return null;
						}
					});
				}
			}
			catch (Exception ex) {
				// Just ignore
			}
		}
	};
	
	/**
	 * Holds the current catalog and page as the document streams by. Products and page images
	 * attach to the most recent node element, because page is never cleared when an element ends.
	 */
	private class StoreCatalogHandler extends DefaultHandler {
		
		private StoreCatalog storeCatalog;
		private StoreCatalogPage page;
		private final ManifestItem manifestItem;
		
		public StoreCatalogHandler(ManifestItem manifestItem) {
			this.manifestItem = manifestItem;
		}
		
		/**
		 * Clears the state left by any earlier document.
		 */
		public void startDocument() throws SAXException {
			super.startDocument();
			storeCatalog = null;
			page = null;
		}

		public void endDocument() throws SAXException {
			super.endDocument();
		}

		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			try {
				if ("catalog".equals(localName)) {
					storeCatalog = createStoreCatalog(attrs);
					storeCatalog.setManifestItem(manifestItem);
					// The object returned by save is the one kept, and later pages, images and
					// products point to it.
					storeCatalog = dbHelper.save(storeCatalogDao, storeCatalog);
				}
				else if ("img".equals(localName)) {
					// An img with a preview or thumb becomes a page image, and page is null if no
					// node came before it. Any other img becomes a catalog-level image.
					if (attrs.getValue("preview") != null || attrs.getValue("thumb") != null) {
						StoreCatalogPageImage pageImage = createStoreCatalogPageImage(attrs);
						pageImage.setPage(page);
						pageImage.setCatalog(storeCatalog);
						dbHelper.save(storeCatalogPageImageDao, pageImage);
					}
					else {
						StoreCatalogImage catImg = createStoreCatalogImage(attrs);
						catImg.setCatalog(storeCatalog);
						catImg.create();
					}
				}
				else if ("node".equals(localName)) {
					// A node before any catalog element is ignored, which leaves page as it was.
					if (storeCatalog != null) {
						page = createStoreCatalogPage(attrs);
						page.setCatalog(storeCatalog);
						page = dbHelper.save(storeCatalogPageDao, page);
					}
				}
				else if ("product".equals(localName)) {
					if (page != null) {
						StoreCatalogPageProduct product = createStoreCatalogProduct(attrs);
						product.setPage(page);
						product.setCatalog(storeCatalog);
						dbHelper.save(storeCatalogPageProductDao, product);
					}
				}
				
				// Runs after every start element, so a pause takes hold between elements. An
				// SQLException drops only the current element.
				checkPauseMode();
			}
			catch(SQLException ex) {
				
			}
		}
	};
	
	/**
	 * The stack mirrors the open node elements: its top is the parent for new nodes and the owner
	 * for img elements. Rows are inserted on start and revised on end.
	 */
	private class OntologyHandler extends DefaultHandler {
		
		private Stack<OntologyNode> stack = new Stack<OntologyNode>();
		private OntologyNode topNode;
		private final ManifestItem manifestItem;
		
		public OntologyHandler(ManifestItem manifestItem) {
			this.manifestItem = manifestItem;
		}

		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			try {
				if ("node".equals(localName)) {
					final OntologyNode node = createOntologyNode(attrs);
					if (node != null) {
						node.setManifestItem(manifestItem);
						if (!stack.isEmpty()) {
							final OntologyNode parent = stack.peek();
							node.setParentId(parent.getId());
						}
						// Inserted before it is pushed, so the generated id exists when child
						// nodes read it through parent.getId().
						ontologyNodeDao.create(node);
						stack.push(node);
						if (topNode == null) {
							topNode = node;
						}
					}
				}
				else if ("img".equals(localName)) {
					OntologyNodeImage img = createNodeImage(attrs);
					// An img outside any open node gets no OntologyNodeImage row, although
					// createNodeImage has already inserted its ImageData row.
					if (img != null && !stack.isEmpty()) {
						img.setNode(stack.peek());
						dbHelper.save(nodeImageDao, img);
					}
				}
			}
			catch (SQLException ex) {
				
			}
		}

		/**
		 * All children are already stored by the time the closing tag arrives, so the parent_id
		 * query sees the whole child list.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if ("node".equals(localName) && !stack.isEmpty()) {
				final OntologyNode thisNode = stack.pop();
				try {
					List<OntologyNode> children = ontologyNodeDao.queryForEq("parent_id", thisNode.getId());
					// With nodes X > "" > A, node A ends up under X and the keyless node is
					// removed. A keyless node with no open parent is kept and handled as usual.
					if (thisNode.getNodeKey().equals("") && !stack.isEmpty()) {
						// A node with an empty key is dropped and its children move up to its parent
						final OntologyNode parent = stack.peek();
						for (OntologyNode child : children) {
							child.setParentId(parent.getId());
							child.update();
						}
						thisNode.delete();
					}
					else {
						// The empty flag marks nodes with no child rows. Children moved up from
						// keyless descendants count here.
						thisNode.setEmpty(children.size() == 0);
						thisNode.update();
					}
				} catch (SQLException e) {

				}
			}
			checkPauseMode();
		}

		public void endDocument() throws SAXException {
			super.endDocument();
		}
	};
	
	/**
	 * position gives saved root items their order, rootItem is the target for img elements, and
	 * rootCatalogs groups items by catalog number for the issue count set at endDocument.
	 */
	private class RootItemHandler extends DefaultHandler {
		private int position = 0;
		private RootItem rootItem;
		private Map<Integer, List<RootItem>> rootCatalogs = new HashMap<Integer, List<RootItem>>();
		
		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			if (canceled) {
				return;
			}
			
			try {
				if ("node".equals(localName)) {
					String nodeId = attrs.getValue("id");
					// The node whose id is "root" is skipped, and only its descendants become
					// items.
					if (!"root".equals(nodeId)) { // we do not need to parse root element
						rootItem = createRootItem(attrs);
						if (rootItem != null) {
							// The counter advances only for items that were built, so skipped
							// nodes leave no gaps in the order.
							rootItem.setPosition(position++);
							// The value returned by save replaces the item, so the linked entity
							// is read first and set again afterwards.
							IEntity data = rootItem.getData();
							rootItem = dbHelper.save(rootItemDao, rootItem);
							rootItem.setData(data);
							// Items whose catalog number was never set, such as ontology links,
							// share one group under that unset value.
							List<RootItem> catalogItems = rootCatalogs.get(rootItem.getCatalogNum());
							if (catalogItems == null) {
								catalogItems = new ArrayList<RootItem>();
								rootCatalogs.put(rootItem.getCatalogNum(), catalogItems);
							}
							catalogItems.add(rootItem);
						}
					}
				}
				else if ("img".equals(localName)) {
					// createRootItemImage has already inserted both image rows, so linking the
					// item needs this update. rootItem is null outside a node or under a node that
					// built no item.
					RootItemImage img = createRootItemImage(attrs);
					img.setRootItem(rootItem);
					img.update();
				}
			} 
			catch (SQLException ex) {
				
			}
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (canceled) {
				return;
			}
			
			if ("node".equals(localName)) {
				// Cleared so that an img after the node closes is not attached to it.
				rootItem = null;
			}
			checkPauseMode();
		}
		
		/**
		 * Each item gets the size of its group; for example, three items with catalog number 5
		 * each get an issue count of 3.
		 */
		public void endDocument() throws SAXException {
			try {
				for (List<RootItem> catalog : rootCatalogs.values()) {
					int count = catalog.size();
					for (RootItem item : catalog) {
						item.setCatalogIssueCount(count);
						item.update();
					}
				}
			}
			catch(SQLException ex) {
				
			}
		}
	};
	
	private DefaultHandler rootHandler = new RootItemHandler();
	
	/**
	 * Returns null unless link is present and exactly one ManifestItem has that file name. For
	 * other manifest types the item keeps only its type, with no item id or data.
	 */
	private RootItem createRootItem(Attributes attrs) throws SQLException {
		RootItem rootItem = null;
		String link = attrs.getValue("link");
		String sublink = attrs.getValue("sublink");
		if (sublink != null) {
			sublink = sublink.toLowerCase();
		}
		
		if (link != null) {
			rootItem = dbHelper.newObject(RootItem.class);
			rootItem.setName(attrs.getValue("dname"));
			rootItem.setDateTime(parseDate(attrs.getValue("date")));
			rootItem.setExpiresDate(parseDate(attrs.getValue("expires")));
			rootItem.setBackgroundColor(attrs.getValue("bgcolor"));
			rootItem.setTags(attrs.getValue("tags"));
			
			List<ManifestItem> manifests = manifestItemDao.queryForEq("file_name", link);
			if (manifests.size() == 1) {
				ManifestItem manifestItem = manifests.get(0);
				rootItem.setItemType(manifestItem.getItemType());
				
				if (manifestItem.getItemType() == CatalogDataType.ONTOLOGY.getValue()) {
				
					Map<String, Object> keys = new HashMap<String, Object>();
					keys.put("manifest_id", manifestItem);
					keys.put("parent_id", null);
					
					// By default the target is the single top-level node of that ontology file,
					// meaning a node with no parent.
					PreparedQuery<OntologyNode> preparedQuery = ontologyNodeDao.queryBuilder().
							where().
							eq("manifest_id", manifestItem).
							and().
							isNull("parent_id").
							prepare();
	
					// A sublink instead selects the node with that key. Both sides are lowercase,
					// because createOntologyNode lowercases node keys.
					if (sublink != null) {
						preparedQuery = ontologyNodeDao.queryBuilder().
								where().
								eq("manifest_id", manifestItem).
								and().
								eq("node_key", sublink).
								prepare();
					}
					
					List<OntologyNode> nodes = ontologyNodeDao.query(preparedQuery);
					// Zero or several matches drop the whole item.
					if (nodes.size() != 1) {
						rootItem = null;
					}
					else {
						OntologyNode node = nodes.get(0);
						// The root entry's tags are copied onto the target node and stored there.
						node.setTags(rootItem.getTags());
						ontologyNodeDao.update(node);
						rootItem.setItemId(node.getId());
						rootItem.setData(node);
					}
				}
				else {
					if (manifestItem.getItemType() == CatalogDataType.STORE_CATALOG.getValue()) {
						List<StoreCatalog> catalogs = storeCatalogDao.queryForEq("manifest_id", manifestItem);
						if (catalogs.size() != 1) {
							rootItem = null;
						}
						else {
							StoreCatalog catalog = catalogs.get(0);
							catalog.setTags(rootItem.getTags());
							storeCatalogDao.update(catalog);
							rootItem.setCatalogIssueName(attrs.getValue("issuename"));
							// An id of "12:3" gives catalog number 12 and issue number 3. An id
							// without a colon throws ArrayIndexOutOfBoundsException, which the
							// handler's SQLException catch does not stop.
							String catIds[] = attrs.getValue("id").split(":");
							rootItem.setCatalogNum(Integer.valueOf(catIds[0]));
							rootItem.setCatalogIssueNum(Integer.valueOf(catIds[1]));
							rootItem.setItemId(catalog.getId());
							rootItem.setData(catalog);
						}
					}
				}
			}
		}
		
		return rootItem;
	}
	
	/**
	 * templink wins over src. An absolute http src is split by DatabaseHelper.processImageUrl, and
	 * any other src is joined to the fixed base URL with a default 1200 by 1200 size. With neither
	 * attribute, the URL and file name stay null.
	 */
	private ImageData createImageData(Attributes attrs) {
		ImageData img = dbHelper.newObject(ImageData.class);
		final String height = attrs.getValue("height");
		final String width = attrs.getValue("width");
		
		String imageSource = null;
		String imageUrl = null;
		
		String tmpImageSource = attrs.getValue("templink");
		if (tmpImageSource != null) {
			imageSource = tmpImageSource;
			imageUrl = "res://" + tmpImageSource;
		}
		else {
			tmpImageSource = attrs.getValue("src");
			if (tmpImageSource != null) {
				if (tmpImageSource.startsWith("http://")) {
					DatabaseHelper.processImageUrl(img, tmpImageSource);
					imageSource = img.getFileName();
					imageUrl = img.getFileUrl();
				}
				else {
					imageSource = tmpImageSource;
					imageUrl = "http://images.example/browseimages/" + tmpImageSource;
					img.setCat("miscellaneous");
					img.setHeight(1200);
					img.setWidth(1200);
				}
			}
		}
		
		// height and width apply only where the size is still 0, so a relative src keeps 1200. A
		// non-numeric value throws NumberFormatException.
		if (height != null && img.getHeight() == 0) {
			img.setHeight(Integer.valueOf(height));
		}
		if (width != null && img.getWidth() == 0) {
			img.setWidth(Integer.valueOf(width));
		}
		img.setFileUrl(imageUrl);
		img.setFileName(imageSource);
		return img;
	}
	
	/**
	 * Same handling as the src branch of createImageData, but the value is passed directly and no
	 * size attributes are read. A null value gives an object with a null URL and file name.
	 */
	private ImageData createImageDataFromAttrVal(String val) {
		ImageData img = dbHelper.newObject(ImageData.class);
		
		String imageSource = null;
		String imageUrl = null;
		
		String tmpImageSource = val;
		if (tmpImageSource != null) {
			if (tmpImageSource.startsWith("http://")) {
				DatabaseHelper.processImageUrl(img, tmpImageSource);
				imageSource = img.getFileName();
				imageUrl = img.getFileUrl();
			}
			else {
				imageSource = tmpImageSource;
				imageUrl = "http://images.example/browseimages/" + tmpImageSource;
				img.setCat("miscellaneous");
				img.setHeight(1200);
				img.setWidth(1200);
			}
		}
		img.setFileUrl(imageUrl);
		img.setFileName(imageSource);
		return img;
	}
	
	/**
	 * Only the ImageData row is inserted here, and the caller saves the OntologyNodeImage once its
	 * node is set.
	 */
	private OntologyNodeImage createNodeImage(Attributes attrs) throws SQLException {
		OntologyNodeImage img = dbHelper.newObject(OntologyNodeImage.class);
		final ImageData imageData = createImageData(attrs);
		imageData.create();
		img.setImageData(imageData);
		return img;
	}
	
	/**
	 * Unlike the other image factories, this one inserts the link row too, which is why the
	 * handler follows with update rather than create.
	 */
	private RootItemImage createRootItemImage(Attributes attrs) throws SQLException {
		RootItemImage img = dbHelper.newObject(RootItemImage.class);
		final ImageData imageData = createImageData(attrs);
		imageData.create();
		img.setImageData(imageData);
		img.create();
		return img;
	}
	
	/**
	 * The caller sets the catalog and then calls create on the returned object.
	 */
	private StoreCatalogImage createStoreCatalogImage(Attributes attrs) throws SQLException {
		final StoreCatalogImage img = dbHelper.newObject(StoreCatalogImage.class);
		final ImageData imageData = createImageData(attrs);
		imageData.create();
		img.setImageData(imageData);
		return img;
	}
	
	private StoreCatalogPageImage createStoreCatalogPageImage(Attributes attrs) throws SQLException {
		final StoreCatalogPageImage img = dbHelper.newObject(StoreCatalogPageImage.class);
		
		// All three ImageData rows are inserted even when preview or thumb is missing, and those
		// rows then have null fields.
		final ImageData srcImageData = createImageDataFromAttrVal(attrs.getValue("src"));
		final ImageData previewImageData = createImageDataFromAttrVal(attrs.getValue("preview"));
		final ImageData thumbImageData = createImageDataFromAttrVal(attrs.getValue("thumb"));
		
		srcImageData.create();
		previewImageData.create();
		thumbImageData.create();
		
		img.setSource(srcImageData);
		img.setPreview(previewImageData);
		img.setThumb(thumbImageData);
		return img;
	}
	
	private OntologyNode createOntologyNode(Attributes attrs) {
		final OntologyNode node = dbHelper.newObject(OntologyNode.class);
		
		// Keys are lowercased so they match sublink lookups. A node without an id throws
		// NullPointerException, which is not an SQLException, so the parse stops.
		node.setNodeKey(attrs.getValue("id").toLowerCase());
		node.setName(attrs.getValue("dname"));
		node.setQuery(attrs.getValue("query"));
		node.setTags(attrs.getValue("tags"));
		
		final String wt = attrs.getValue("wt");
		// A missing wt leaves the weight at its default, while a non-numeric wt throws
		// NumberFormatException.
		if (wt != null) {
			node.setWt(Double.valueOf(wt));
		}

		return node;
	}
	
	private StoreCatalogPageProduct createStoreCatalogProduct(Attributes attrs) {
		final StoreCatalogPageProduct product = dbHelper.newObject(StoreCatalogPageProduct.class);
		
		final String ddkey = attrs.getValue("ddkey");
		// A bad ddkey is only logged, and the product is still saved without it.
		if (ddkey != null) {
			try {
				product.setDdkey(Long.valueOf(ddkey));
			}
			catch(Exception ex) {
				Log.e(LOG_TAG, "Cannot parse DDKEY for \"" + ddkey + "\"");
			}
		}
		return product;
	}
	
	private StoreCatalogPage createStoreCatalogPage(Attributes attrs) {
		final StoreCatalogPage page = dbHelper.newObject(StoreCatalogPage.class);
		// Page keys keep their case, unlike ontology node keys.
		page.setPageKey(attrs.getValue("id"));
		page.setName(attrs.getValue("dname"));
		return page;
	}
	
	private StoreCatalog createStoreCatalog(Attributes attrs) throws SQLException {
		final StoreCatalog catalog = dbHelper.newObject(StoreCatalog.class);
		catalog.setCatalogKey(attrs.getValue("id"));
		catalog.setStoreName(attrs.getValue("store"));
		catalog.setCatalogName(attrs.getValue("catname"));
		catalog.setIssueName(attrs.getValue("issuename"));
		catalog.setBackgroundColor(attrs.getValue("bgcolor"));
		catalog.setMerchantCatalogId(attrs.getValue("catid"));
		catalog.setPhone(attrs.getValue("phone"));
		catalog.setDate(parseDate(attrs.getValue("date")));
		catalog.setExpiresDate(parseDate(attrs.getValue("expires")));

		final String pillar = attrs.getValue("pillar");
		// The pillar image row is inserted before the catalog itself is saved.
		if (pillar != null) {
			final ImageData pillarImg = dbHelper.newObject(ImageData.class);
			DatabaseHelper.processImageUrl(pillarImg, pillar);
			pillarImg.create();
			catalog.setPillarImage(pillarImg);
		}
		
		return catalog;
	}
	
	/**
	 * Expects three dash-separated fields: year, month and day. A month field of 3 becomes index
	 * 2, and a month field of 0 or less becomes 0.
	 */
	private Date parseDate(String date) {
		if (date != null) {
			try {
				final String[] dateStr = date.split("-");
				if (dateStr.length == 3) {
					int month = Integer.parseInt(dateStr[1]) - 1;
					if (month < 0) {
						month = 0;
					}
					// Date takes the year less 1900.
					return new Date(Integer.parseInt(dateStr[0]) - 1900, month, Integer.parseInt(dateStr[2]));
				}
			}
			catch(Exception ex) {
				// Just ignore this and use defaults
			}
		}
		
		// Fallback date is in 1970, with the current month and day of month.
		Calendar calendar = Calendar.getInstance();
		// Used for null input, a value without exactly three fields, or any parse error.
		return new Date(1970 - 1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
	}
	
	/**
	 * Stops top-level parses and the manifest and root handlers, but not a catalog or ontology
	 * file that is already being parsed.
	 */
	public void cancel() {
		canceled = true;
	}
	
	/**
	 * Passing false lets a waiting checkPauseMode loop leave on its next check, within about 5
	 * seconds.
	 */
	public void pause(boolean value) {
		paused = value;
	}

	/**
	 * Blocks the parsing thread itself, checking every 5 seconds. An interrupt is ignored and the
	 * wait goes on while paused is true.
	 */
	protected void checkPauseMode() {
		while(paused) {
			try {
				Thread.sleep(5000);
			}
			catch(InterruptedException ex) {
				// Just ignore
			}
		}
	}
}
