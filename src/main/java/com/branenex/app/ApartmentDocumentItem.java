/*
 * Plain holder pairing an apartment document with its display title and description.
 */
package com.branenex.app;

import com.branenex.model.ApartmentDocument;

class ApartmentDocumentItem {
    ApartmentDocument document;
    String title;
    String description;
}
