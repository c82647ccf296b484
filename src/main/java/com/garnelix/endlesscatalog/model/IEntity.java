/*
 * Entities that expose an Integer id; Columns.ID names the matching key column.
 */
package com.garnelix.endlesscatalog.model;

public interface IEntity {
	public static interface Columns {
		public static final String ID = "_id";
	}
	public Integer getId();
	public void setId(Integer id);
}
