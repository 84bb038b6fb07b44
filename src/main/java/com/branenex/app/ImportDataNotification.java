/*
 * Builds a fixed tile with code 6 that invites the user to import society data. Its timestamp is
 * the creation time, and the count field carries a drawable resource id.
 */
package com.branenex.app;

import java.util.Date;

class ImportDataNotification extends RequestState {

    ImportDataNotification(long societyId) {
        this.code = 6;
        this.timestamp = new Date().getTime();
        this.count = R.drawable.import_data;
        this.message = "Import Society Data";
        this.label = "You can easily import members, apartments and other society data using excel sheet. Click this tile to know more";
    }
}
