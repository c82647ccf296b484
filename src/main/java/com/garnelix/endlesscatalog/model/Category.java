/*
 * Defines named categories and the rule that decides whether a tagged entity belongs to one. A
 * plain category applies when its tag appears among the entity's comma-separated tags. Two
 * predefined categories override that rule: one matches store catalogs and catalog-type root
 * items, and one matches untagged entities. A static list holds six plain categories plus these
 * two, and getCategory looks a category up by its tag.
 */
package com.garnelix.endlesscatalog.model;

import com.garnelix.endlesscatalog.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Category {
	
	public static final String KEY_MANS = "mens";
	public static final String KEY_WOMANS = "womens";
	public static final String KEY_KIDS = "kids";
	public static final String KEY_HOME = "home";
	public static final String KEY_FASHION = "fashion";
	public static final String KEY_FOODANDWINE = "foodandwine";
	public static final String KEY_CATALOG = "catalog";
	public static final String KEY_OTHER = "other";
	public static final String KEY_TECHNOLOGY = "technology";

	/**
	 * The list is public and mutable; getCategory returns the first entry, in insertion order,
	 * whose tag matches.
	 */
	public static List<Category> ALL_CATEGORIES = new ArrayList<Category>();

	public static final Category CATALOG_CATEGORY = new Category(KEY_CATALOG, "Store Catalogs") {
		@Override
		public boolean isApply(final ITaggedEntity taggedEntity) {
			if(taggedEntity instanceof RootItem ) {
				RootItem rootItem = (RootItem) taggedEntity;
				// A root item counts when its item type equals the STORE_CATALOG code, 1.
				if (rootItem.getItemType() == CatalogDataType.STORE_CATALOG.getValue())
					return true;
			}
			return taggedEntity instanceof StoreCatalog;
		}
	};
	
	/* From the user's point of view the 'other' category holds everything
	that belongs to no other category, so the condition is inverted:
	it applies to entities without any tags.
	*/
	public static final Category OTHER_CATEGORY = new Category(KEY_OTHER, "Everything Else") {
		@Override
		public boolean isApply(final ITaggedEntity taggedEntity) {
			return !StringUtils.isNotEmpty(taggedEntity.getTags());
		}
	};

	static {
		// Static fields initialize in textual order before this block runs, so the two predefined
		// categories are already non-null when they are added last.
		ALL_CATEGORIES.add(new Category(KEY_MANS, "Men's Stuff"));
		ALL_CATEGORIES.add(new Category(KEY_WOMANS, "Women's"));
		ALL_CATEGORIES.add(new Category(KEY_KIDS, "Kid's"));
		ALL_CATEGORIES.add(new Category(KEY_HOME, "Home & Garden"));
		ALL_CATEGORIES.add(new Category(KEY_FASHION, "Fashion"));
		ALL_CATEGORIES.add(new Category(KEY_FOODANDWINE, "Food & Wine"));
		ALL_CATEGORIES.add(CATALOG_CATEGORY);
		ALL_CATEGORIES.add(OTHER_CATEGORY);
	}
	
	/**
	 * Linear scan; a null or unknown name gives null.
	 */
	public static Category getCategory(String name) {
		for(Category category : ALL_CATEGORIES) {
			if(category.getTag().equals(name))
				return category;
		}
		return null;
	}

	private final String tag;
	private final String label;
	
	public Category(String tag, String label) {
		this.tag = tag;
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getTag() {
		return tag;
	}
	
	/* Catalog and other categories override isApply,
	see CATALOG_CATEGORY and OTHER_CATEGORY as examples
	*/
	public boolean isApply(final ITaggedEntity entity) {
		// Whole tags of the comma-separated list match, so "womens" does not apply to KEY_MANS.
		List<String> tags = StringUtils.splitString(entity.getTags());
		// If splitting yields null, the category does not apply.
		return tags != null && tags.contains(getTag());
	}
	
	@Override
	public String toString() {
		return getLabel();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the tag feeds the hash: a null tag gives 31, and otherwise the result is 31 plus
		// the tag's hash.
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing runtime classes means CATALOG_CATEGORY, an anonymous subclass, does not equal
		// a plain Category built with the tag "catalog".
		if (getClass() != obj.getClass())
			return false;
		Category other = (Category) obj;
		if (tag == null) {
			if (other.tag != null)
				return false;
		} else if (!tag.equals(other.tag))
			return false;
		return true;
	}
}
