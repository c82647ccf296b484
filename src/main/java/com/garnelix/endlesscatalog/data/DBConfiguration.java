/*
 * Builds the ORMLite table mappings for the catalog model, one DatabaseTableConfig per entity
 * class, in code rather than from annotations on those classes. Each public getter builds its
 * config on the first call, caches it in the matching private field and returns that same instance
 * on later calls. Getters call one another to fill foreign fields and foreign collections, so
 * asking for any one config also builds every config it reaches through those links. Tables that
 * point at each other in a loop, such as a store catalog and its pages, end up holding references
 * to the single cached instance of each side.
 */
package com.garnelix.endlesscatalog.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.ManifestItem;
import com.garnelix.endlesscatalog.model.MyCatalogFilterItem;
import com.garnelix.endlesscatalog.model.MyRecentsItem;
import com.garnelix.endlesscatalog.model.MySavedItem;
import com.garnelix.endlesscatalog.model.OntologyNode;
import com.garnelix.endlesscatalog.model.OntologyNodeImage;
import com.garnelix.endlesscatalog.model.Product;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.RootItemImage;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogImage;
import com.garnelix.endlesscatalog.model.StoreCatalogPage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageImage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no state besides the fifteen cached configs, all starting out null, so two DBConfiguration
 * instances build and hand out separate config objects for the same table.
 */
public class DBConfiguration {
    /**
     * Each field below stays null until its getter first runs; the getter then sets it before
     * adding any columns, and from that point the getter only returns it.
     */
    private DatabaseTableConfig<Product> productTableConfig;
    private DatabaseTableConfig<RootItem> rootItemTableConfig;
    private DatabaseTableConfig<RootItemImage> rootItemImageTableConfig;
    private DatabaseTableConfig<OntologyNode> ontologyNodeTableConfig;
    /**
     * Backs getOntologyNodeImageTableConfig; the name differs from the getter's, and this getter
     * is the only place that reads or sets it.
     */
    private DatabaseTableConfig<OntologyNodeImage> nodeImageTableConfig;
    private DatabaseTableConfig<ImageData> imageDataTableConfig;
    private DatabaseTableConfig<MyRecentsItem> myRecentsItemTableConfig;
    private DatabaseTableConfig<MySavedItem> mySavedItemTableConfig;
    private DatabaseTableConfig<MyCatalogFilterItem> myCatalogFilterItemTableConfig;
    private DatabaseTableConfig<StoreCatalogPageProduct> storeCatalogPageProductTableConfig;
    private DatabaseTableConfig<StoreCatalogPage> storeCatalogPageTableConfig;
    private DatabaseTableConfig<StoreCatalog> storeCatalogTableConfig;
    private DatabaseTableConfig<StoreCatalogImage> storeCatalogImageTableConfig;
    private DatabaseTableConfig<ManifestItem> manifestItemTableConfig;
    private DatabaseTableConfig<StoreCatalogPageImage> storeCatalogPageImageTableConfig;

    /**
     * Maps Product to the product table with seventeen columns. Every column is read and written
     * through the model's getters and setters (setUseGetSet), but fieldName still names the Java
     * field, so renaming a property in Product means changing the matching string here as well.
     */
    public DatabaseTableConfig<Product> getProductTableConfig() {
        if (productTableConfig == null) {
            // The list is handed to the table config below before any column is added and is then
            // filled in place, the same pattern every getter in this class follows.
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            productTableConfig= new DatabaseTableConfig<>(Product.class, "product", fieldConfigs); // assigned before the fields are added, so configs that refer to each other don't recurse endlessly

            DatabaseFieldConfig fieldConfig;

            // The id is an Integer object marked generatedId, so a Product that has not been saved
            // yet has a null id until the database assigns one on create; every table in this
            // class uses this same _id column.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // From url through type, each column repeats setCanBeNull(true), which is also the
            // library default; only isVisual, further down, turns it off for this table.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("url");
            fieldConfig.setColumnName("url");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageUrl");
            fieldConfig.setColumnName("image_url");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // The numeric price and the text priceString are separate columns, and nothing in this
            // mapping ties one to the other, so code that writes a Product must keep the two
            // consistent itself.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("price");
            fieldConfig.setColumnName("price");
            fieldConfig.setDataType(DataType.DOUBLE);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("priceString");
            fieldConfig.setColumnName("price_string");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // Stored as a LONG, the same type used for ddkey in store_catalog_page_product and for
            // last_visit_product_ddkey in store_catalog.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("ddkey");
            fieldConfig.setColumnName("ddkey");
            fieldConfig.setDataType(DataType.LONG);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("title");
            fieldConfig.setColumnName("title");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("description");
            fieldConfig.setColumnName("description");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("siteId");
            fieldConfig.setColumnName("site_id");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("siteName");
            fieldConfig.setColumnName("site_name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("onSale");
            fieldConfig.setColumnName("on_sale");
            fieldConfig.setDataType(DataType.BOOLEAN);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("hidePrice");
            fieldConfig.setColumnName("hide_price");
            fieldConfig.setDataType(DataType.BOOLEAN);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("ad");
            fieldConfig.setColumnName("ad");
            fieldConfig.setDataType(DataType.BOOLEAN);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // ENUM_INTEGER stores the enum constant's ordinal, so reordering or inserting
            // constants in the shipping field's enum type would change how rows already saved are
            // read back.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("shipping");
            fieldConfig.setColumnName("shipping");
            fieldConfig.setDataType(DataType.ENUM_INTEGER);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // type is a plain integer column, not an enum mapping like shipping, so any meaning
            // given to its values lives in the code that uses them.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("type");
            fieldConfig.setColumnName("type");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // image_data holds the _id of an image_data row. Because of setForeignAutoRefresh,
            // loading a product also runs a lookup that fills the whole ImageData; without it,
            // only the ImageData id would be set.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageData");
            fieldConfig.setColumnName("image_data");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // The only product column declared NOT NULL; setting canBeNull to false also adds that
            // constraint when the table is created from this config.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("isVisual");
            fieldConfig.setColumnName("is_visual");
            fieldConfig.setDataType(DataType.BOOLEAN);
            fieldConfig.setCanBeNull(false);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        // Later calls skip the block above and return the cached object, so edits to the column
        // list take effect only in a fresh DBConfiguration instance.
        return productTableConfig;
    }

    /**
     * Maps ImageData, which has no foreign fields and so never calls another getter. It is the
     * shared foreign target for Product, MyRecentsItem, MySavedItem, StoreCatalog,
     * StoreCatalogImage, OntologyNodeImage, RootItemImage and StoreCatalogPageImage, so changing
     * it affects how all eight of those load their images.
     */
    public DatabaseTableConfig<ImageData> getImageDataTableConfig() {
        if (imageDataTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            imageDataTableConfig= new DatabaseTableConfig<>(ImageData.class, "image_data", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // No column in this table calls setCanBeNull, so each keeps the library default, which
            // allows null.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("fileUrl");
            fieldConfig.setColumnName("file_url");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("width");
            fieldConfig.setColumnName("width");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("height");
            fieldConfig.setColumnName("height");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // site_id is a LONG in this table.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("siteId");
            fieldConfig.setColumnName("site_id");
            fieldConfig.setDataType(DataType.LONG);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("cat");
            fieldConfig.setColumnName("cat");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("fileName");
            fieldConfig.setColumnName("file_name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("grow");
            fieldConfig.setColumnName("grow");
            fieldConfig.setDataType(DataType.FLOAT);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("matting");
            fieldConfig.setColumnName("matting");
            fieldConfig.setDataType(DataType.BOOLEAN);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        return imageDataTableConfig;
    }

    /**
     * Maps a standalone table, mycatalog_filter, with no foreign fields; each row pairs an item
     * type with an integer value and has an optional user id.
     */
    public DatabaseTableConfig<MyCatalogFilterItem> getMyCatalogFilterItemTableConfig() {
        if (myCatalogFilterItemTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            myCatalogFilterItemTableConfig= new DatabaseTableConfig<>(MyCatalogFilterItem.class, "mycatalog_filter", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // user_id is nullable here and in my_recents and my_saved, so a row can exist with no
            // user attached.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("userId");
            fieldConfig.setColumnName("user_id");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            // Stored as the enum's ordinal, like item_type in my_recents and my_saved; reordering
            // the enum's constants would change how these rows are read.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemType");
            fieldConfig.setColumnName("item_type");
            fieldConfig.setDataType(DataType.ENUM_INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemValue");
            fieldConfig.setColumnName("item_value");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        return myCatalogFilterItemTableConfig;
    }

    /**
     * Maps my_recents. Its columns match getMySavedItemTableConfig one for one, except that time
     * takes the place of position, so a column added to one of the two does not appear in the
     * other unless it is added there too.
     */
    public DatabaseTableConfig<MyRecentsItem> getMyRecentsItemTableConfig() {
        if (myRecentsItemTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            myRecentsItemTableConfig= new DatabaseTableConfig<>(MyRecentsItem.class, "my_recents", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // time is a LONG column; it is not a date type, so the database sees only a number.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("time");
            fieldConfig.setColumnName("time");
            fieldConfig.setDataType(DataType.LONG);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemType");
            fieldConfig.setColumnName("item_type");
            fieldConfig.setDataType(DataType.ENUM_INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // item_id refers to an item by its string id and has no foreign config, so no join is
            // made on load and nothing here keeps it pointing at an existing row.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemId");
            fieldConfig.setColumnName("item_id");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("userId");
            fieldConfig.setColumnName("user_id");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("bgColor");
            fieldConfig.setColumnName("bg_color");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("name");
            fieldConfig.setColumnName("name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            // Besides the image_file text column below, each row can link a full ImageData through
            // image_data, and that link is filled automatically when the row is loaded.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageData");
            fieldConfig.setColumnName("image_data");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // image_file is plain text stored next to the image_data link; the two columns are set
            // independently.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageFile");
            fieldConfig.setColumnName("image_file");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);
        }
        return myRecentsItemTableConfig;
    }

    /**
     * Maps my_saved with the same layout as my_recents, except that position replaces time.
     */
    public DatabaseTableConfig<MySavedItem> getMySavedItemTableConfig() {
        if (mySavedItemTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            mySavedItemTableConfig= new DatabaseTableConfig<>(MySavedItem.class, "my_saved", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // position is a plain int column; nothing in this mapping keeps its values unique or
            // contiguous.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("position");
            fieldConfig.setColumnName("position");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemType");
            fieldConfig.setColumnName("item_type");
            fieldConfig.setDataType(DataType.ENUM_INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemId");
            fieldConfig.setColumnName("item_id");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("userId");
            fieldConfig.setColumnName("user_id");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("bgColor");
            fieldConfig.setColumnName("bg_color");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("name");
            fieldConfig.setColumnName("name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            // Auto-refreshed like the image link in my_recents, so reading a saved item also runs
            // a lookup for its image row.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageData");
            fieldConfig.setColumnName("image_data");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageFile");
            fieldConfig.setColumnName("image_file");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);
        }
        return mySavedItemTableConfig;
    }

    /**
     * Maps the rows that place a product on a catalog page. The catalog and page links are not
     * auto-refreshed, so a loaded row has only their ids set, while product is auto-refreshed and
     * comes back complete. StoreCatalogPage.products is filled from this table through the page
     * column.
     */
    public DatabaseTableConfig<StoreCatalogPageProduct> getStoreCatalogPageProductTableConfig() {
        if (storeCatalogPageProductTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            // Example, starting cold with this getter: the field is set here, id and ddkey are
            // added, then the catalog step builds the store catalog config. Its pages step builds
            // the page config, whose products step calls back into this method and receives this
            // instance, holding only those two entries, instead of starting a second build.
            storeCatalogPageProductTableConfig= new DatabaseTableConfig<>(StoreCatalogPageProduct.class, "store_catalog_page_product", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // ddkey is stored on the link row itself, so it can be read without loading the linked
            // Product.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("ddkey");
            fieldConfig.setColumnName("ddkey");
            fieldConfig.setDataType(DataType.LONG);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // catalog_id holds the _id of the store_catalog row. This link and page below have no
            // setCanBeNull call, so both keep the default and allow null.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalog");
            fieldConfig.setColumnName("catalog_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("page");
            fieldConfig.setColumnName("page_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogPageTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // Auto-refreshed, so loading a link row queries the product table, and that Product's
            // own auto-refreshed image_data link adds another lookup.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("product");
            fieldConfig.setColumnName("product");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getProductTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        return storeCatalogPageProductTableConfig;
    }

    /**
     * Maps a page of a store catalog. Both collections below are eager, so loading one page also
     * queries all of its product links and all of its page images, and each product link then
     * refreshes its Product.
     */
    public DatabaseTableConfig<StoreCatalogPage> getStoreCatalogPageTableConfig() {
        if (storeCatalogPageTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            storeCatalogPageTableConfig= new DatabaseTableConfig<>(StoreCatalogPage.class, "store_catalog_page", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // page_key and name are optional text columns.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("pageKey");
            fieldConfig.setColumnName("page_key");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("name");
            fieldConfig.setColumnName("name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // catalog_id points back at store_catalog and is not auto-refreshed, so a loaded page
            // has a StoreCatalog with only its id set. StoreCatalog.pages is filled by matching
            // this column.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalog");
            fieldConfig.setColumnName("catalog_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // products has no column name because a foreign collection is not stored in this
            // table; it is filled by querying store_catalog_page_product for rows whose page_id
            // equals this page's _id, and setting it to eager runs that query each time a page is
            // loaded.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("products");
            fieldConfig.setForeignCollection(true);
            fieldConfig.setForeignCollectionEager(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogPageProductTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // Filled from store_catalog_page_image rows through their page_id column, and also
            // loaded eagerly with the page.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("images");
            fieldConfig.setForeignCollection(true);
            fieldConfig.setForeignCollectionEager(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogPageImageTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        return storeCatalogPageTableConfig;
    }

    /**
     * Maps the images attached to a whole catalog. Its image link uses the column image_data_id,
     * not the image_data name used in product, my_recents and my_saved.
     */
    public DatabaseTableConfig<StoreCatalogImage> getStoreCatalogImageTableConfig() {
        if (storeCatalogImageTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            storeCatalogImageTableConfig= new DatabaseTableConfig<>(StoreCatalogImage.class, "store_catalog_image", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // Back-reference to the owning catalog; StoreCatalog.images is filled by matching this
            // column, and it is not auto-refreshed.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalog");
            fieldConfig.setColumnName("catalog_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // Auto-refreshed, so each catalog image row arrives with its full ImageData.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageData");
            fieldConfig.setColumnName("image_data_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        return storeCatalogImageTableConfig;
    }

    /**
     * Maps a store catalog, the largest and most connected table here. It links to a manifest item
     * and a pillar image, and through its two collections it is the parent of store_catalog_page
     * and store_catalog_image rows.
     */
    public DatabaseTableConfig<StoreCatalog> getStoreCatalogTableConfig() {
        if (storeCatalogTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            // Example, starting cold with this getter: the field is set here and id through tags
            // are added (fourteen entries). The pages step then calls
            // getStoreCatalogPageTableConfig, whose catalog step calls back into this method and
            // receives this same fourteen-entry instance. Its products step builds the
            // page-product config with both partly built instances, and the images steps complete
            // the loop.
            storeCatalogTableConfig= new DatabaseTableConfig<>(StoreCatalog.class, "store_catalog", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // manifest_id is not auto-refreshed, so a loaded catalog has a ManifestItem with only
            // its id set; getManifestItemTableConfig has no foreign fields, so this call ends the
            // chain at once.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("manifestItem");
            fieldConfig.setColumnName("manifest_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getManifestItemTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalogKey");
            fieldConfig.setColumnName("catalog_key");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // In this table catalog_id is a plain text column holding merchantCatalogId, while in
            // store_catalog_page, store_catalog_page_product, store_catalog_image and
            // store_catalog_page_image, a column of the same name is the integer foreign key to
            // this table's _id.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("merchantCatalogId");
            fieldConfig.setColumnName("catalog_id");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalogName");
            fieldConfig.setColumnName("catalog_name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("issueName");
            fieldConfig.setColumnName("issue_name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("phone");
            fieldConfig.setColumnName("phone");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // DATE_STRING stores the Date as formatted text rather than a number; expires_date
            // below is stored the same way.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("date");
            fieldConfig.setColumnName("date");
            fieldConfig.setDataType(DataType.DATE_STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // A LONG, matching the type of product.ddkey.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("lastVisitProductDdkey");
            fieldConfig.setColumnName("last_visit_product_ddkey");
            fieldConfig.setDataType(DataType.LONG);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("backgroundColor");
            fieldConfig.setColumnName("bg_color");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("expiresDate");
            fieldConfig.setColumnName("expires_date");
            fieldConfig.setDataType(DataType.DATE_STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("storeName");
            fieldConfig.setColumnName("store_name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // pillar_img holds an image_data _id and is auto-refreshed, so the full ImageData is
            // loaded with the catalog.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("pillarImage");
            fieldConfig.setColumnName("pillar_img");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("tags");
            fieldConfig.setColumnName("tags");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // This collection is not eager, unlike every other collection in this class, so the
            // pages are fetched from store_catalog_page when the collection is iterated rather
            // than when the catalog is loaded; each fetched page then loads its own eager products
            // and images.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("pages");
            fieldConfig.setForeignCollection(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogPageTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // Eager, so a loaded catalog already holds its catalog-level images, filled from
            // store_catalog_image through its catalog_id column.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("images");
            fieldConfig.setForeignCollection(true);
            fieldConfig.setForeignCollectionEager(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogImageTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        return storeCatalogTableConfig;
    }

    /**
     * Maps the images of an ontology node. This getter and getOntologyNodeTableConfig call each
     * other, and whichever runs first hands its partly built config to the other through the early
     * assignment.
     */
    public DatabaseTableConfig<OntologyNodeImage> getOntologyNodeImageTableConfig() {
        if (nodeImageTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            nodeImageTableConfig= new DatabaseTableConfig<>(OntologyNodeImage.class, "ontology_node_image", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // node_id links back to the owning node without auto-refresh; OntologyNode.images is
            // filled by matching this column.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("node");
            fieldConfig.setColumnName("node_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getOntologyNodeTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageData");
            fieldConfig.setColumnName("image_data_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);
        }
        return nodeImageTableConfig;
    }

    /**
     * Maps ontology_node; its only foreign links are the manifest item and the eager images
     * collection, so the node tree is not expressed as a foreign relation.
     */
    public DatabaseTableConfig<OntologyNode> getOntologyNodeTableConfig() {
        if (ontologyNodeTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            ontologyNodeTableConfig= new DatabaseTableConfig<>(OntologyNode.class, "ontology_node", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("manifestItem");
            fieldConfig.setColumnName("manifest_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getManifestItemTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("nodeKey");
            fieldConfig.setColumnName("node_key");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("name");
            fieldConfig.setColumnName("name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("query");
            fieldConfig.setColumnName("query");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // wt is a nullable Double object (DOUBLE_OBJ), so a missing weight reads back as null
            // rather than zero.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("wt");
            fieldConfig.setColumnName("wt");
            fieldConfig.setDataType(DataType.DOUBLE_OBJ);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("tags");
            fieldConfig.setColumnName("tags");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // parent_id is a plain Integer column rather than a foreign field, so loading a node
            // never loads its parent, and no children collection is configured; walking the tree
            // requires querying by this value.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("parentId");
            fieldConfig.setColumnName("parent_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("empty");
            fieldConfig.setColumnName("empty");
            fieldConfig.setDataType(DataType.BOOLEAN);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // Eager, so each loaded node also queries ontology_node_image for its images, and each
            // of those refreshes its ImageData.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("images");
            fieldConfig.setForeignCollection(true);
            fieldConfig.setForeignCollectionEager(true);
            fieldConfig.setForeignTableConfig(getOntologyNodeImageTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        return ontologyNodeTableConfig;
    }

    /**
     * Maps manifest_item, which has no foreign fields. store_catalog and ontology_node point to it
     * through manifest_id without auto-refresh, so those loads do not fill its columns.
     */
    public DatabaseTableConfig<ManifestItem> getManifestItemTableConfig() {
        if (manifestItemTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            manifestItemTableConfig= new DatabaseTableConfig<>(ManifestItem.class, "manifest_item", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("fileName");
            fieldConfig.setColumnName("file_name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // item_type is a plain integer here, not the ENUM_INTEGER mapping used in my_recents
            // and my_saved.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemType");
            fieldConfig.setColumnName("item_type");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("lastModified");
            fieldConfig.setColumnName("last_modified");
            fieldConfig.setDataType(DataType.LONG);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);
        }
        return manifestItemTableConfig;
    }

    /**
     * Maps the images of a root item; this getter and getRootItemTableConfig call each other, and
     * the early assignment in each breaks the loop.
     */
    public DatabaseTableConfig<RootItemImage> getRootItemImageTableConfig() {
        if (rootItemImageTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            rootItemImageTableConfig= new DatabaseTableConfig<>(RootItemImage.class, "root_item_image", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // root_item_id links back to the owning root item, and RootItem.images is filled by
            // matching it.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("rootItem");
            fieldConfig.setColumnName("root_item_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getRootItemTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("imageData");
            fieldConfig.setColumnName("image_data_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);
        }
        return rootItemImageTableConfig;
    }

    /**
     * Maps root_item with numeric catalog counters, descriptive text, two DATE_STRING dates and an
     * eager images collection; its only link to other tables is that collection.
     */
    public DatabaseTableConfig<RootItem> getRootItemTableConfig() {
        if (rootItemTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            rootItemTableConfig= new DatabaseTableConfig<>(RootItem.class, "root_item", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // item_id is an INTEGER here, unlike the string item_id in my_recents and my_saved.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemType");
            fieldConfig.setColumnName("item_type");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("itemId");
            fieldConfig.setColumnName("item_id");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("position");
            fieldConfig.setColumnName("position");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("tags");
            fieldConfig.setColumnName("tags");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("name");
            fieldConfig.setColumnName("name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalogNum");
            fieldConfig.setColumnName("catalog_num");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalogIssueCount");
            fieldConfig.setColumnName("catalog_issue_count");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalogIssueNum");
            fieldConfig.setColumnName("catalog_issue_num");
            fieldConfig.setDataType(DataType.INTEGER);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalogIssueName");
            fieldConfig.setColumnName("catalog_issue_name");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("backgroundColor");
            fieldConfig.setColumnName("bg_color");
            fieldConfig.setDataType(DataType.STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // The field dateTime maps to a column named data, so raw SQL against root_item has to
            // use that name.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("dateTime");
            fieldConfig.setColumnName("data");
            fieldConfig.setDataType(DataType.DATE_STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("expiresDate");
            fieldConfig.setColumnName("expires_date");
            fieldConfig.setDataType(DataType.DATE_STRING);
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // This is the only field in the class that does not call setUseGetSet(true), so the
            // library default applies and the collection is set on the RootItem field directly
            // rather than through accessors. The order of the setter calls in this block has no
            // effect.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("images");
            fieldConfig.setForeignTableConfig(getRootItemImageTableConfig());
            fieldConfig.setForeignCollection(true);
            fieldConfig.setForeignCollectionEager(true);
            fieldConfig.setCanBeNull(true);
            fieldConfigs.add(fieldConfig);
        }
        return rootItemTableConfig;
    }

    /**
     * Maps the images of a single catalog page, each row carrying up to three ImageData links
     * (source, preview, thumb) along with its catalog and page.
     */
    public DatabaseTableConfig<StoreCatalogPageImage> getStoreCatalogPageImageTableConfig() {
        if (storeCatalogPageImageTableConfig == null) {
            List<DatabaseFieldConfig> fieldConfigs = new ArrayList<>();
            storeCatalogPageImageTableConfig= new DatabaseTableConfig<>(StoreCatalogPageImage.class, "store_catalog_page_image", fieldConfigs);

            DatabaseFieldConfig fieldConfig;

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("id");
            fieldConfig.setColumnName("_id");
            fieldConfig.setDataType(DataType.INTEGER_OBJ);
            fieldConfig.setGeneratedId(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // Unlike the other back-references in this class, catalog and page are auto-refreshed
            // here, so loading one row also starts a lookup for its StoreCatalog and its
            // StoreCatalogPage.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("catalog");
            fieldConfig.setColumnName("catalog_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfigs.add(fieldConfig);

            // page_id is the column that StoreCatalogPage.images matches on; with no setCanBeNull
            // call, it keeps the default and allows null.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("page");
            fieldConfig.setColumnName("page_id");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignTableConfig(getStoreCatalogPageTableConfig());
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            // The three ImageData links need distinct columns, so each uses an image_data_id_
            // prefix with its own suffix; every non-null link is loaded by its own lookup when the
            // row is read.
            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("source");
            fieldConfig.setColumnName("image_data_id_src");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("preview");
            fieldConfig.setColumnName("image_data_id_preview");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);

            fieldConfig = new DatabaseFieldConfig();
            fieldConfig.setFieldName("thumb");
            fieldConfig.setColumnName("image_data_id_thumb");
            fieldConfig.setForeign(true);
            fieldConfig.setForeignAutoRefresh(true);
            fieldConfig.setForeignTableConfig(getImageDataTableConfig());
            fieldConfig.setCanBeNull(true);
            fieldConfig.setUseGetSet(true);
            fieldConfigs.add(fieldConfig);
        }
        // Returns the cached instance, which may still be partly built if the call came from a
        // getter already in the middle of its own construction.
        return storeCatalogPageImageTableConfig;
    }
}
