/*
 * Copies a FlatDirectoryItem field by field into a row object that adds display-only status,
 * extension and note text; the member and tag references are shared with the source, not copied.
 */
package com.branenex.app;

import com.branenex.model.FlatDirectoryItem;

class FlatListItem extends FlatDirectoryItem {
    String statusText;
    String extensionText;
    String noteText;

    FlatListItem(FlatDirectoryItem item) {
        members = item.members;
        apartment = item.apartment;
        ownerId = item.ownerId;
        ownerName = item.ownerName;
        photoTag = item.photoTag;
        tags = item.tags;
    }
}
