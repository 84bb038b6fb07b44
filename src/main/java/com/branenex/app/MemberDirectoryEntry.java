/*
 * Copies apartments and member from a directory item and adds displayName and role fields, which
 * start null.
 */
package com.branenex.app;

import com.branenex.model.MemberDirectoryItem;

class MemberDirectoryEntry extends MemberDirectoryItem {
    String displayName;
    String role;

    MemberDirectoryEntry(MemberDirectoryItem item) {
        apartments = item.apartments;
        member = item.member;
    }
}
