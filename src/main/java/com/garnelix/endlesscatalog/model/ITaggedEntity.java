package com.garnelix.endlesscatalog.model;

/**
 * All tags are in one string. Category.isApply matches a category tag as a substring of it.
 */
public interface ITaggedEntity extends IEntity {
	public String getTags();
	public void setTags(String tags);
}
