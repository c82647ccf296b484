/*
 * Lets a model object carry an ImageData through a getter and a setter.
 */
package com.garnelix.endlesscatalog.model;

public interface IImageDataProvider {	
	public void setImageData(ImageData i);	
	public ImageData getImageData();	
}
