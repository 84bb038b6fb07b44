/*
 * Shows the discounts of one society, identified by the "societyId" intent extra, in a list and
 * opens DiscountActivity to add or edit one. Loading is chained: settings first, then tags, and
 * only after both succeed are the discounts fetched. That order means each row's getView can pass
 * non-null settings and a filled tag map to DiscountActivity.describeDiscount. A failure at any
 * step shows a toast and stops the chain.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Discount;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;

import app.api.ApiCallback;
import app.api.PaymentsApi;
import app.api.SocietyApi;

import java.io.Serializable;
import java.util.List;

/**
 * Lists the discounts of a society, with an add button. Tapping a discount
 * opens it for editing.
 */
public class DiscountsActivity extends BaseActivity {

    private ListView listView;
    private View emptyView;
    private ErrorHandler toaster;

    /**
     * Comes from the launching intent; 0 when the extra is missing. It is sent with every request
     * and passed to DiscountActivity.
     */
    private long societyId;
    /**
     * Replaced on each successful load. The adapter and the item click handler both index into
     * this list by position.
     */
    private List<Discount> discounts;
    private SocietySettings settings;
    /**
     * Tags keyed by id, built from the tag list and passed to describeDiscount when each row is
     * drawn.
     */
    private LongSparseArray<SocietyTag> tagsById;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        societyId = getIntent().getLongExtra("societyId", 0);
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);
        toaster = new ErrorHandler(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);
        // Starts DiscountActivity with only the society id and no "discount" extra.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DiscountsActivity.this, DiscountActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
        });

        // Settings and tags are needed to describe each discount, so they are
        // loaded before the discounts themselves.
        retrofit2.Call settingsCall = initState().retrofit.create(SocietyApi.class)
                .getSettings(societyId, societyId);
        new ApiCallback<SocietySettings>(settingsCall, initState(), this) {
            @Override
            public void onSuccess(SocietySettings loadedSettings) {
                // Saved before the tags are requested, so by the time discounts are loaded both
                // settings and tags are set.
                DiscountsActivity.this.settings = loadedSettings;

                retrofit2.Call tagsCall = DiscountsActivity.this.initState().retrofit
                        .create(SocietyApi.class).listTags(societyId);
                new ApiCallback<List<SocietyTag>>(tagsCall, DiscountsActivity.this.initState(),
                        DiscountsActivity.this) {
                    @Override
                    public void onSuccess(List<SocietyTag> tags) {
                        // Rebuilt from scratch on each success; if two tags share an id, the later
                        // one in the list wins.
                        DiscountsActivity.this.tagsById = new LongSparseArray<SocietyTag>();
                        for (SocietyTag tag : tags) {
                            DiscountsActivity.this.tagsById.put(tag.id, tag);
                        }
                        // Reached only after both the settings call and the tags call succeed.
                        loadDiscounts();
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        toaster.showError(message);
                    }
                };
            }

            @Override
            public void onError(int statusCode, String message) {
                toaster.showError(message);
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DiscountsActivity.this, DiscountActivity.class);
                intent.putExtra("societyId", societyId);
                // Passes the tapped discount itself, taken by the same position the adapter used
                // to draw it.
                intent.putExtra("discount", (Serializable) discounts.get(position));
                startActivity(intent);
            }
        });
    }

    private void loadDiscounts() {
        retrofit2.Call call = initState().retrofit.create(PaymentsApi.class)
                .listDiscounts(societyId);
        new ApiCallback<List<Discount>>(call, initState(), this) {

            @Override
            public void onSuccess(final List<Discount> result) {
                // The empty view is attached only once a result arrives, so it is not shown while
                // the first load is still pending.
                listView.setEmptyView(emptyView);
                discounts = result;
                final ArrayAdapter<Discount> adapter = new ArrayAdapter<Discount>(
                        DiscountsActivity.this.getActivity(), R.layout.simple_list_item_with_bg_1, discounts) {

                    @Override
                    public View getView(final int position, final View convertView,
                            final ViewGroup parent) {
                        final View view = super.getView(position, convertView, parent);

                        final TextView textView = (TextView) view.findViewById(android.R.id.text1);
                        // The default text is replaced by the HTML description of the discount at
                        // this position, rendered through DialogUtils.fromHtml.
                        textView.setText(DialogUtils.fromHtml(DiscountActivity
                                .describeDiscount(DiscountsActivity.this,
                                        DiscountsActivity.this.discounts.get(position),
                                        DiscountsActivity.this.tagsById,
                                        DiscountsActivity.this.settings)));

                        return view;
                    }
                };
                listView.setAdapter(adapter);
            }

            @Override
            public void onError(int statusCode, String message) {
                toaster.showError(message);
            }
        };
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Broadcast code 66 triggers a fresh discount load, posted with runOnUiThread. The
        // settings and tags already held are reused.
        if (code == 66) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadDiscounts();
                }
            });
        }
    }
}
