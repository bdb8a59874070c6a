/*
 * Maps the id and name attributes of one subcat element; it is Serializable so it can be cached
 * together with its parent category.
 */
package com.zalbevo.powernzb.NewznabAPI;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="subcat")
public class NewznabSubCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Attribute
	public String id;
	
	@Attribute
	public String name;
}
