/*
 * Declares what a provider of one society's data offers: id-keyed ledgers, buildings and tags,
 * settings, refresh, sync and clear actions, and message display.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;

import com.branenex.model.Ledger;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;

interface SocietyDataSource {
    LongSparseArray<Ledger> getLedgers();
    LongSparseArray<SocietyBuilding> getBuildings();
    LongSparseArray<SocietyTag> getTags();
    SocietySettings getSettings();
    void refresh();
    void sync();
    void clear();
    void showMessage(String message);
}
