/*
 * The contract for one society's data source. It exposes the society id, an admin flag and a
 * loading flag; settings and billing configuration; and tags, ledgers, service connections,
 * apartments and buildings. Ledgers come both as a list and as a long-keyed sparse array. reload,
 * refresh and setTagNames are the only members that change its state.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.BillSettings;
import com.branenex.model.Ledger;
import com.branenex.model.ServiceConnection;
import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;

import app.api.BillDataProvider;

import java.util.List;

interface SocietyDataSource3 {
    boolean isLoading();

    long getSocietyId();

    boolean isAdmin();


    ErrorHandler getSocietyInfo();

    List<String> getTagNames();

    SocietySettings getSettings();

    List<Ledger> getLedgerList();

    LongSparseArray<Ledger> getLedgers();

    LongSparseArray<SocietyTag> getTags();

    LongSparseArray<ServiceConnection> getServiceConnections();

    List<Apartment> getApartments();

    LongSparseArray<SocietyBuilding> getBuildings();

    BillSettings getBillSettings();

    SocietyBillSchedule getBillSchedule();

    BillDataProvider getLedgerSource();

    void reload();

    void setTagNames(List<String> tagNames);

    void refresh();

}
