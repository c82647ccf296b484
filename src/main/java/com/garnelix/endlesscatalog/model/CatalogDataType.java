/*
 * Kinds of catalog data with fixed integer codes; code 2 is unassigned.
 */
package com.garnelix.endlesscatalog.model;

public enum CatalogDataType {
	ONTOLOGY(0), STORE_CATALOG(1), MANIFEST(3),
	ROOT(4);	

	private int type;

	CatalogDataType(int type){
		this.type = type;
	}
	
	public int getValue(){
		return type;
	}
}
