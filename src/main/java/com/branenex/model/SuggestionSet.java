/*
 * A category of suggestions with shared order and height; entries starts empty.
 */
package com.branenex.model;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSet {

	public int itemOrder, height;
	public String category;
	public List<Suggestion> entries = new ArrayList<Suggestion>();
	
}
