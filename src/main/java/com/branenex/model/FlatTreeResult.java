package com.branenex.model;

import java.util.List;

/**
 * Tree nodes returned together with a list of apartments.
 */
public class FlatTreeResult {
	public List<FlatTreeNode> nodes;
	public List<Apartment> apartments;
}
