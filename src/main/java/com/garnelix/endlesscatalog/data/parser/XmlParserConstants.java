/*
 * Holds the fixed names the XML data parser matches: the manifest and root file names, the data
 * directory name and the root node id. It also holds the element tags for ontology, catalog, node,
 * product and image, their attribute names, and the comma and slash separators. All fields are
 * public static final strings, so they are compile-time constants copied into the code that reads
 * them.
 */
package com.garnelix.endlesscatalog.data.parser;

public class XmlParserConstants {

    //xml manifest file
    public static final String MANIFEST_FILE = "manifest.xml";

    /**
     * Directory name only, with no path separator before or after it.
     */
    public static final String XML_DIR_NAME = "data-xml";

    /**
     * A single comma, one character long.
     */
    public static final String TAG_SEPARATOR = ",";

    //root file name
    public static final String ROOT_FILE = "root.xml";

    /**
     * An id value, not a file name; ROOT_FILE above names the file.
     */
    public static final String ROOT_NODE_ID = "root";

    //id attribute
    public static final String ATTR_ID = "id";

    public static final String ATTR_WT = "wt";

    /**
     * Element tag name; the TAG_ prefix marks tags and the ATTR_ prefix marks attributes.
     */
    public static final String TAG_ONTOLOGY = "ontology";


    public static final String ATTR_FILE = "file";

    //tag of catalog
    public static final String TAG_CATALOG = "catalog";

    public static final String ATTR_CATID = "catid";

    public static final String ATTR_CATNAME = "catname";

    public static final String ATTR_ISSUENAME = "issuename";

    public static final String ATTR_DATE = "date";

    public static final String ATTR_QUERY = "query";

    public static final String ATTR_BG_COLOR = "bgcolor";

    public static final String ATTR_DDKEY = "ddkey";

    public static final String ATTR_ENCRYPTED = "encrypted";

    public static final String ATTR_EXPIRES = "expires";

    public static final String ATTR_STORE = "store";

    public static final String ATTR_PREVIEW = "preview";

    public static final String ATTR_TAGS = "tags";

    public static final String ATTR_DNAME = "dname";

    public static final String ATTR_PHONE = "phone";

    public static final String ATTR_PILLAR_IMG = "pillar";
    //tag of ontology node
    public static final String TAG_NODE = "node";

    public static final String ATTR_LINK = "link";

    public static final String ATTR_SUBLINK = "sublink";

    public static final String ATTR_TMPLINK = "templink";
    //tag of product
    public static final String TAG_PRODUCT = "product";

    public static final String ATTR_HEIGHT = "height";

    public static final String ATTR_WIDTH = "width";
    //tag of image
    public static final String TAG_IMG = "img";

    public static final String ATTR_THUMB = "thumb";

    public static final String ATTR_SRC = "src";

    //path separator
    public static final String PATH_SEPARATOR = "/";

}
