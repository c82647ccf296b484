/*
 * Persisted placement of a Product on a StoreCatalogPage, identified by a long ddkey. It refers to
 * both its page and its catalog. Equality and hash use only ddkey and page, so the same ddkey on
 * two different pages gives two distinct entries.
 */
package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;

public class StoreCatalogPageProduct extends BaseDaoEnabled<StoreCatalogPageProduct, Integer> implements Serializable, IEntity {

	public static final String TABLE_NAME = "store_catalog_page_product";
	private static final long serialVersionUID = -5862238756013985676L;

	/**
	 * Declares ID itself, since this interface does not extend IEntity.Columns.
	 */
	public interface Columns {
		String ID = "_id";
		String PAGE_ID = "page_id";
		String PRODUCT = "product";
        String DDKEY = "ddkey";
        String CATALOG_ID = "catalog_id";

    }

	private Integer id;

	private StoreCatalogPage page;

	private StoreCatalog catalog;

    /**
     * A primitive long, so it defaults to 0 when not set.
     */
    private long ddkey;

	private Product product;

	public StoreCatalogPage getPage() {
		return page;
	}

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public void setPage(StoreCatalogPage page) {
		this.page = page;
	}

    public long getDdkey() {
        return ddkey;
    }

    public void setDdkey(long ddkey) {
        this.ddkey = ddkey;
    }

    public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public StoreCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(StoreCatalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit key into an int by XOR-ing its high and low halves. For ddkey 5 the
		// fold gives 5, so result becomes 31 + 5 = 36, and then 36 * 31 plus the page's hash,
		// which is 1116 when page is null.
		result = prime * result + (int) (ddkey ^ (ddkey >>> 32));
		result = prime * result + ((page == null) ? 0 : page.hashCode());
		return result;
	}

	/**
	 * Equal when ddkey matches and page is equal by StoreCatalogPage.equals. id, product and
	 * catalog are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StoreCatalogPageProduct other = (StoreCatalogPageProduct) obj;
		// Checking the cheap primitive key first avoids a call to the page's equals, which in turn
		// compares catalogs, whenever the keys differ.
		if (ddkey != other.ddkey)
			return false;
		if (page == null) {
			if (other.page != null)
				return false;
		} else if (!page.equals(other.page))
			return false;
		return true;
	}

}
