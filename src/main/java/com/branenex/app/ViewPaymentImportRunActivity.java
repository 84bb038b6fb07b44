/*
 * Shows the payments created by one payment import run, identified by the society, config and run
 * ids taken from the launching intent. onCreate wires the list and adapter, then loads the
 * apartment map. Once that succeeds it fetches the run's bills and hands both to the adapter. The
 * menu offers two actions. One downloads the import file after the storage permission is granted.
 * The other cancels the run's pending payments after confirmation, then reloads the list and
 * broadcasts code 38. A broadcast of code 39 also triggers a reload.
 */
package com.branenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.branenex.model.Apartment;
import com.branenex.model.SocietyBill;

import app.callback.TaskCallback;

import app.api.PaymentsApi;
import app.api.ApiCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;

import java.util.List;

public class ViewPaymentImportRunActivity extends com.branenex.app.BaseActivity{

    /**
     * All three ids come from intent extras and together build every REST path here; a missing
     * extra leaves 0 in the path.
     */
    private long societyId, runId, configId;
    /**
     * Set only by loadApartments on success and passed to the adapter alongside every bill list.
     */
    private LongSparseArray<Apartment> apartments;
    private BillListAdapter ledgerAdapter;
    private ErrorHandler errorHandler;
    private String fileName;
    private ListView listView;
    private View emptyView;

    /**
     * cancelAllPayments runs only when the dialog is acknowledged; dismissing it does nothing.
     */
    private void confirmCancelPayments() {
        DialogUtils.showMessageDialog(this, "Cancel Pending Payments",
                "Are you sure to cancel all pending payments for this import?",
                true, new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        cancelAllPayments();
                    }
                });
    }

    private void downloadImportFile() {
        String path = "/rest/societies/" + societyId + "/payment/import-config/" + configId + "/imports/" + runId + "/file";
        DialogUtils.downloadFile(this, initState(), errorHandler, path,
                fileName, "Custom Bills Data File");
    }
    /**
     * Request code 8 ties this request to the check in onRequestPermissionsResult; if the
     * permission is already held, the download starts at once.
     */
    private void checkPermissionAndDownload() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    8);
        } else {
            downloadImportFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because only one permission is requested; 0 equals
        // PERMISSION_GRANTED. A denial, or an empty result from a cancelled request, leaves the
        // download unstarted.
        if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                downloadImportFile();
            }
        }
    }
    /**
     * Bills are loaded from onSuccess rather than in parallel, so the adapter always receives a
     * filled apartment map instead of null. On a warning the progress is dismissed, the message is
     * shown and no bills are fetched.
     */
    private void loadApartments() {
        showCurrentProgress();
        getSocietyDataLoader().getApartmentTable().loadApartmentMap(initState(),
                societyId, false, new TaskCallback<LongSparseArray<Apartment>>(){
                    @Override
                    protected void onWarn(int msgId, String msg) {
                        dismiss();
                        errorHandler.showError(msg);
                    }

                    @Override
                    protected void onSuccess(LongSparseArray<Apartment> result) {
                        apartments = result;
                        loadPaymentBills();
                        dismiss();
                    }
                });
    }

    /**
     * Targets the same payments path that loadPaymentBills reads. On success the list is reloaded
     * to reflect the cancellation, and other local receivers are notified with broadcast code 38.
     */
    private void cancelAllPayments() {
        showProgress("Cancelling all payment requests");
        String path = "rest/societies/" + societyId + "/payment/import-config/"
                + configId + "/imports/" + runId + "/payments";
        new com.branenex.app.ApiTask(path,initState(), null){

            @Override
            protected void onError(int httpStatus, String error) {
                dismiss();
                errorHandler.showError(error);
            }

            @Override
            protected void onSuccess() {
                loadPaymentBills();
                Intent intent = new Intent("action");
                intent.putExtra("code", 38);
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(intent);
                dismiss();
            }
        };
    }

    /**
     * Shows no progress of its own and only reports errors. It can be called repeatedly, from the
     * apartment load, after a cancel, or on a broadcast, and each call replaces the adapter's
     * bills.
     */
    private void loadPaymentBills(){

        String path = "rest/societies/" + societyId + "/payment/import-config/"
                + configId + "/imports/" + runId + "/payments";
        Call call = initState().retrofit.
                create(PaymentsApi.class)
                .fetchBills(path);
        new ApiCallback<List<SocietyBill>>(call, initState(), this) {
            @Override
            public void onError(int httpCode, String error) {
                errorHandler.showError(error);
            }

            @Override
            public void onSuccess(List<SocietyBill> result) {
                ledgerAdapter.setBills(result, apartments);
                // Attached only once a result arrives, so the empty view does not appear while the
                // first fetch is still pending.
                listView.setEmptyView(emptyView);
                ledgerAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Any other broadcast code is ignored here.
        if (code == 39) {
            loadPaymentBills();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_payment_import_run);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        runId = intent.getLongExtra("runId", 0);
        configId = intent.getLongExtra("configId", 0);
        fileName = intent.getStringExtra("fileName");
        emptyView = findViewById(android.R.id.empty);
        listView = (ListView)findViewById(R.id.payments);
        // Must exist before the row actions and loadApartments, since every error callback
        // reports through it.
        errorHandler = new ErrorHandler(listView);
        ledgerAdapter = new BillListAdapter(this,
                false,true,
                false, new ApartmentActions(this, errorHandler, this));
        listView.setAdapter(ledgerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are assumed to be BillDraft; the payment screen opens for the wrapped bill.
                BillDraft bill = (BillDraft)ledgerAdapter.getItem(position);
                SocietyBillActivity.startPaymentActivity(ViewPaymentImportRunActivity.this,
                        societyId, bill.bill);
            }
        });
        // Starts the chain of apartments first, then bills; the list stays empty until both
        // finish.
        loadApartments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_payment_import_run, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu actions go through a gate, the permission check for download and the
        // confirmation dialog for cancel, before any request is made.
        if (id == R.id.action_download) {
            checkPermissionAndDownload();
            return true;
        } else if (id == R.id.action_cancel) {
            confirmCancelPayments();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
