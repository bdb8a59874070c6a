/*
 * One category from the capabilities XML: its id and name attributes, and its subcat elements,
 * which are read directly from inside the category element rather than from a wrapper element.
 */
package com.zalbevo.powernzb.NewznabAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class NewznabCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Attribute
	public String id;

	@Attribute
	public String name;
	
	@ElementList(inline=true)
	public List<NewznabSubCategory> subcats = new ArrayList<NewznabSubCategory>();
}
