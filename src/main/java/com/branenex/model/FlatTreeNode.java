package com.branenex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Titled tree node with a child list started empty and index bounds that start at -1.
 */
public class FlatTreeNode {
	public String title;
	public String lcid;
	public boolean fullName;
	public int startIndex = -1;
	public int endIndex = -1;
	public List<FlatTreeNode> children = new ArrayList<>();
}
