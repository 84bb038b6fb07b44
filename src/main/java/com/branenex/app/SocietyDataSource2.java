package com.branenex.app;

import androidx.collection.LongSparseArray;

import com.branenex.model.BillSettings;
import com.branenex.model.Ledger;
import com.branenex.model.SocietyPaymentImportConfig;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;

import app.api.BillDataProvider;

import java.util.List;

/**
 * Read access to ledger data, society settings and tags. Ledgers can be looked up by id through
 * getLedgerCount, or by position through getLedger.
 */
interface SocietyDataSource2 {
    int getLedgerVersion();
    BillDataProvider getDataSource();
    LongSparseArray<Ledger> getLedgers();
    int getLedgerCount(long id);
    Ledger getLedger(int position);

    List<String> getRoleNames();
    void setRoleNames(List<String> roleNames);
    List<String> getSocietyTagNames();
    LongSparseArray<SocietyTag> getSocietyTags();
    SocietyPaymentImportConfig getPaymentImportConfig();
    ErrorHandler getSettingsPanel();
    BillSettings getBillSettings();
    SocietySettings getSocietySettings();
    boolean isSyncEnabled();
}
