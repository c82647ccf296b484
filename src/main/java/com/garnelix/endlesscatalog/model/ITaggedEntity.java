package com.garnelix.endlesscatalog.model;

/**
 * All tags are in one comma-separated string. Category.isApply matches a category tag against each of them.
 */
public interface ITaggedEntity extends IEntity {
	public String getTags();
	public void setTags(String tags);
}
