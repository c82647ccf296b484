package com.garnelix.endlesscatalog.model;

import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;
import java.util.Collection;

/**
 * A node of the browse tree. parentId is the parent's plain id, not a foreign reference; empty is
 * true when no stored node has this one as parent. images is null on a node not read from the
 * database.
 */
public class OntologyNode extends BaseDaoEnabled<OntologyNode, Integer> implements Serializable, ITaggedEntity {

	private static final long serialVersionUID = -6294856017618831353L;

	private Integer id;
	private ManifestItem manifestItem;
	private String nodeKey;
	private String name;
	private String query;
	private Double wt;
	private String tags;
	private Integer parentId;
	private boolean empty;
	private Collection<OntologyNodeImage> images;

	public OntologyNode() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public ManifestItem getManifestItem() {
		return manifestItem;
	}

	public void setManifestItem(ManifestItem manifestItem) {
		this.manifestItem = manifestItem;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Double getWt() {
		return wt;
	}

	public void setWt(Double wt) {
		this.wt = wt;
	}

	@Override
	public String getTags() {
		return tags;
	}

	@Override
	public void setTags(String tags) {
		this.tags = tags;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public boolean getEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public Collection<OntologyNodeImage> getImages() {
		return images;
	}

	public void setImages(Collection<OntologyNodeImage> images) {
		this.images = images;
	}

}
