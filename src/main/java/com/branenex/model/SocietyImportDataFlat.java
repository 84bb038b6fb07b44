/*
 * Pairs one imported flat with its list of string tags.
 */
package com.branenex.model;

import java.util.List;

public class SocietyImportDataFlat {
	public Apartment flat;
	public List<String> tags;
}
