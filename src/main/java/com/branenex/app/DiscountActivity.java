/*
 * An Android screen that edits one Discount object in place. onCreate takes the discount from
 * saved state, then from the launching intent, and otherwise builds a default; it then binds each
 * form control to a listener that writes straight into the discount's fields. Every edit calls
 * refreshSummary, which renders describeDiscount only once the discount value, the tag map and the
 * society settings are all present; the map and settings arrive from two SocietyApi requests
 * started at the end of onCreate. Flat-status, tag and payment-target filters each pair a switch
 * with a picker. Saving, pausing, resuming and deleting go to the server and, on success,
 * broadcast an "action" intent with code 66 and close the screen.
 */
package com.branenex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.google.android.material.textfield.TextInputLayout;
import com.branenex.model.ApartmentAllocationStatus;
import com.branenex.model.Discount;
import com.branenex.model.PaymentFrequency;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;

import app.api.ApiCallback;
import app.api.PaymentsApi;
import app.api.SocietyApi;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import retrofit2.Call;

public class DiscountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Read from the "societyId" intent extra, 0 when absent; used for tag, settings and schedule
	 * lookups, while save and delete use discount.societyId instead.
	 */
	private long societyId;
	/**
	 * The single object all listeners mutate; it is what onSaveInstanceState serializes and what
	 * saveDiscount sends.
	 */
	private Discount discount;
	private TextInputLayout amountLayout;
	private TextView targetText, summaryView, tagFilterText, flatFilterText;
	private SwitchCompat targetSwitch, tagFilterSwitch, flatFilterSwitch;
	private View fixedTypeView, areaTypeView, targetLayout, monthsLayout;
	/**
	 * Stays null until the settings request succeeds, and refreshSummary shows an empty summary
	 * until then.
	 */
	private SocietySettings societySettings;
	/**
	 * Tags keyed by id; null until the tag list loads, unless pickTag creates it first to hold a
	 * freshly picked tag.
	 */
	private LongSparseArray<SocietyTag> tagMap;
	private ErrorHandler errorHandler;

	/**
	 * Builds the HTML summary shown through DialogUtils.fromHtml. discType 0 is shown as a percentage
	 * and any other value as a currency amount. For example, discType 0 with discount 10.50 and
	 * months 12 gives "<b>10.5%</b> discount on Annual payment ". The caller must pass non-null
	 * discount.discount, tagMap and societySettings.
	 */
	static String describeDiscount(Context context, Discount discount, LongSparseArray<SocietyTag> tagMap, SocietySettings societySettings) {
		StringBuilder sb = new StringBuilder();

		// Disabled discounts still get a full description, only prefixed with the marker.
		if(discount.disabled) {
			sb.append("[INACTIVE] ");
		}
		if(discount.discType == 0) {
			sb.append("<b>");
			// stripTrailingZeros plus toPlainString turns 10.50 into "10.5" and keeps 100 as "100"
			// rather than "1E+2".
			sb.append(discount.discount.stripTrailingZeros().toPlainString());
			sb.append("%").append("</b>");
		}
		else {
			sb.append(societySettings.currAbbrev).append(" <b>").append(discount.discount.stripTrailingZeros().toPlainString()).append("</b>");
		}

		// Only 12 and 6 months get fixed wording; other counts use the name when it is non-empty,
		// so name "Quarterly" with months 3 gives " on Quarterly(3 months) payment".
		if(discount.months == 12) {
			sb.append(" discount on Annual payment ");
		}
		else if(discount.months == 6) {
			sb.append(" on Half-Yearly payment");
		}
		else if(discount.name != null && !discount.name.isEmpty()) {
			sb.append(" on ").append(discount.name).append("(").append(discount.months).append(" months)").append(" payment");
		}
		else {
			sb.append(" on ").append(discount.months).append(" months ").append(" payment");
		}
		// A positive amount takes precedence, so the linked schedule or import config is described
		// only when amount is zero or less; amount must be non-null here.
		if(discount.amount.compareTo(BigDecimal.ZERO) > 0) {
			// calculationType 1 is a fixed bill amount; any other value is read as an area-based
			// unit price.
			if(discount.calculationType == 1) {
				sb.append(" of ").append(discount.amount.stripTrailingZeros().toPlainString());
			}
			else {
				sb.append(" based on area price ").append(discount.amount.stripTrailingZeros().toPlainString()).append(" per ").append(societySettings.areaUnit).append(" per month");
			}
			sb.append(" for ");
			if(discount.enableFlatStatus) {
				sb.append(DialogUtils.allocationStatusLabel(context, discount.flatStatus)).append(" flats");
			}
			else {
				sb.append(" all flats");
			}
		}
		else if(discount.targetId > 0 && discount.targetName != null && !discount.targetName.isEmpty()) {
			// targetCode 1 is a schedule; every other code is worded as an import config.
			if(discount.targetCode == (short) 1) {
				sb.append(" of schedule ").append(discount.targetName);
			}
			else {
				sb.append(" of import config ").append(discount.targetName);
			}

		}
		if(discount.tagId > 0) {
			SocietyTag tag = tagMap.get(discount.tagId);
			// A tag id missing from the map adds nothing, so the text can change once the tag list
			// loads.
			if(tag != null) {
				sb.append(" with tag '").append(tag.tag).append("'");
			}
		}

		return sb.toString();
	}

	private void refreshSummary() {
		// describeDiscount dereferences all three, and discount.discount becomes null whenever the
		// discount box is cleared.
		if(discount.discount == null || tagMap == null || societySettings == null) {
			summaryView.setText("");
		}
		else {
			summaryView.setText(DialogUtils.fromHtml(describeDiscount(this, discount, tagMap, societySettings)));
		}
	}

	private void saveDiscount() {
		PaymentsApi api = initState().retrofit.create(PaymentsApi.class);
		Call<Discount> call;
		// A positive id means the discount already exists on the server, so it is updated;
		// otherwise a new one is created.
		if(discount.id > 0) {
			call = api.updateDiscount(discount.societyId, discount);
		}
		else {
			call = api.createDiscount(discount.societyId, discount);
		}
		new ApiCallback<Discount>(call, initState(), this) {
			@Override
			public void onError(int code, String error) {
				errorHandler.showError(error);
			}

			@Override
			public void onSuccess(Discount data) {
				// Sent through LocalBroadcastManager, so only receivers inside this app registered
				// for "action" get it; the delete path sends the same code.
				Intent intent = new Intent("action");
				intent.putExtra("code", 66);
				LocalBroadcastManager.getInstance(DiscountActivity.this).sendBroadcast(intent);
				Toast.makeText(DiscountActivity.this, "Discount saved", Toast.LENGTH_SHORT).show();
				finish();
			}
		};
	}

	private void showFlatStatus() {
		flatFilterText.setVisibility(View.VISIBLE);
		flatFilterText.setText(DialogUtils.fromHtml("Applied to <font color='blue'>" + "<b>" + DialogUtils.allocationStatusLabel(this, discount.flatStatus) +
				"</b></font> apartments"));
	}

	/**
	 * Cancelling, by the back key or the Cancel button, turns the switch back off only when no
	 * status was chosen before; an existing status keeps the switch on.
	 */
	private void pickFlatStatus() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setTitle("Select Type");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(!discount.enableFlatStatus) {
					flatFilterSwitch.setChecked(false);
				}
				dialog.dismiss();
			}
		});
		// The order of these three labels must match cases 0 to 2 in the item listener below.
		ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, R.layout.select_dialog_item_normal);
		itemsAdapter.add("Self Occupied");
		itemsAdapter.add("Rented");
		itemsAdapter.add("Vacant");
		final ArrayAdapter<String> adapter = itemsAdapter;
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!discount.enableFlatStatus) {
					flatFilterSwitch.setChecked(false);
				}
				dialog.dismiss();
			}
		});
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Set before the status so the cancel handlers treat the filter as chosen from now
				// on.
				discount.enableFlatStatus = true;
				switch (item) {
					case 0:
						discount.flatStatus = ApartmentAllocationStatus.SelfOccupied;
						break;
					case 1:
						discount.flatStatus = ApartmentAllocationStatus.Rented;
						break;
					case 2:
						discount.flatStatus = ApartmentAllocationStatus.Vacant;
						break;
				}
				showFlatStatus();
				refreshSummary();
			}
		});
		builder.show();
	}

	private void pickTag() {
		TagPickerFragment fragment = TagPickerFragment.newInstance(societyId);
		fragment.setTagPickerListener(new TagPickerFragment.TagPickerListener() {
			@Override
			public void onTagPicked(SocietyTag tag) {
				discount.tagId = tag.id;
				// The tag list may not have loaded yet; the picked tag is stored so showTagSummary
				// can find it right away.
				if(tagMap == null) {
					tagMap = new LongSparseArray<>();
				}
				tagMap.put(tag.id, tag);
				showTagSummary();
				refreshSummary();
			}

			@Override
			public void onPickerCancelled() {
				// Turns the switch off only when no tag was held before the picker opened.
				if(discount.tagId <= 0) {
					tagFilterSwitch.setChecked(false);
				}
			}
		});
		fragment.show(getSupportFragmentManager(), "tagPicker");
	}

	private void showTagSummary() {
		// Does nothing while the tag is unknown, which is why the tag-list callback calls it again
		// once the map is filled.
		if(tagMap != null && discount.tagId > 0 && tagMap.get(discount.tagId) != null) {
			tagFilterText.setVisibility(View.VISIBLE);
			tagFilterText.setText(DialogUtils.fromHtml("Applied to <font color='blue'>" + "<b>" + tagMap.get(discount.tagId).tag + "</b></font> tag"));
		}
	}

	private void pickPaymentTarget() {
		// loadSchedules below passes the current target code and id, and the result arrives
		// through this listener.
		SchedulePickerDialog dialog = SchedulePickerDialog.newInstance(true, null);
		dialog.setListener(new SchedulePickerDialog.SchedulePickerListener() {
			@Override
			public void onCancelled() {
				if(discount.targetId <= 0) {
					targetSwitch.setChecked(false);
					targetLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScheduleSelected(long targetId, short targetType, PaymentFrequency frequency, String targetName) {
				discount.targetId = targetId;
				discount.targetCode = targetType;
				discount.targetName = targetName;
				showTargetSummary();
			}

			@Override
			public void onNoSchedulesFound() {
				// Clears the target, then unchecks the switch; if the switch was on, its own
				// listener also hides the text and resets targetId.
				discount.targetId = 0;
				discount.targetCode = 0;
				discount.targetName = "";
				targetSwitch.setChecked(false);
				targetLayout.setVisibility(View.GONE);
				Toast.makeText(DiscountActivity.this, "You don't have any payment schedule or import config", Toast.LENGTH_SHORT).show();
			}
		});
		dialog.loadSchedules(societyId, true, true, discount.targetCode, discount.targetId, getSocietyDataLoader(), this, errorHandler);
	}

	private void showTargetSummary() {
		// With no target there is nothing to show, and the views keep their current visibility.
		if(discount.targetId <= 0) {
			return;
		}
		targetText.setVisibility(View.VISIBLE);
		// The extra target layout is only shown for schedules (code 1) and hidden for import
		// configs.
		if(discount.targetCode == 1) {
			targetText.setText(DialogUtils.fromHtml("Linked to Schedule <font color='blue'>" + "<b>" + discount.targetName + "</b></font>"));
			targetLayout.setVisibility(View.VISIBLE);
		}
		else {
			targetText.setText(DialogUtils.fromHtml("Linked to Import Config <font color='blue'>" + "<b>" + discount.targetName + "</b></font>"));
			targetLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.fixedType: {
				fixedTypeView.setBackgroundResource(R.drawable.horizontal_selected_item_background);
				areaTypeView.setBackgroundResource(R.drawable.notify_background);
				// calculationType 1 means a fixed bill amount and 2 an area-based price;
				// describeDiscount and the amount hint both follow this value.
				discount.calculationType = 1;
				amountLayout.setHint("Bill Amount*");
				refreshSummary();
				break;
			}
			case R.id.areaType: {
				fixedTypeView.setBackgroundResource(R.drawable.notify_background);
				areaTypeView.setBackgroundResource(R.drawable.horizontal_selected_item_background);
				discount.calculationType = 2;
				// Without settings the area unit is unknown; the settings callback sets this hint
				// later when calculationType is 2.
				if(societySettings != null) {
					amountLayout.setHint("Unit price per " + societySettings.areaUnit + " per Month*");
				}
				refreshSummary();
				break;
			}
			case R.id.flatFilterText: {
				pickFlatStatus();
				break;
			}
			case R.id.tagFilterText: {
				pickTag();
				break;
			}
			case R.id.label1: {
				pickPaymentTarget();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		summaryView = findViewById(android.R.id.text1);
		fixedTypeView = findViewById(R.id.fixedType);
		areaTypeView = findViewById(R.id.areaType);
		amountLayout = findViewById(R.id.label3);
		EditText amountField = findViewById(R.id.amount);
		targetLayout = findViewById(R.id.label2);
		Spinner discountType = findViewById(R.id.discountType);
		EditText discountNameBox = findViewById(R.id.name);
		monthsLayout = findViewById(R.id.label5);
		EditText discountBox = findViewById(R.id.discount);
		EditText monthBox = findViewById(R.id.months);
		flatFilterSwitch = findViewById(R.id.flatFilter);
		flatFilterText = findViewById(R.id.flatFilterText);
		tagFilterSwitch = findViewById(R.id.tagFilter);
		tagFilterText = findViewById(R.id.tagFilterText);
		targetSwitch = findViewById(R.id.switch1);
		targetText = findViewById(R.id.label1);
		errorHandler = new ErrorHandler(this);

		Intent intent = getIntent();
		societyId = intent.getLongExtra("societyId", 0);
		// Saved state wins over the intent so edits survive recreation; a new default discount is
		// used only when both are absent.
		if(savedInstanceState != null) {
			discount = (Discount) savedInstanceState.getSerializable("discount");
		}
		if(discount == null) {
			discount = (Discount) intent.getSerializableExtra("discount");
		}
		if(discount == null) {
			discount = new Discount();
			discount.societyId = societyId;
			discount.name = "";
			discount.discount = BigDecimal.ZERO;
			discount.discType = 0;
			discount.months = 12;
			discount.calculationType = 1;
			// The default amount shares the ZERO instance with discount; BigDecimal is immutable,
			// so this is harmless.
			discount.amount = discount.discount;
			discount.disabled = false;
		}
		if(discount.discount != null) {
			discountBox.setText(NumberFormat.getInstance().format(discount.discount.doubleValue()));
		}

		// Checked state is set before the listener is attached, so restoring it does not open the
		// picker.
		flatFilterSwitch.setChecked(discount.enableFlatStatus);
		flatFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					pickFlatStatus();
				}
				else {
					flatFilterText.setVisibility(View.GONE);
					discount.enableFlatStatus = false;
					refreshSummary();
				}
			}
		});
		if(discount.enableFlatStatus) {
			showFlatStatus();
		}

		flatFilterText.setOnClickListener(this);

		if(discount.tagId > 0) {
			showTagSummary();
			// Checked before its listener is attached below, so restoring a saved tag does not
			// reopen the tag picker.
			tagFilterSwitch.setChecked(true);
		}
		tagFilterText.setOnClickListener(this);
		tagFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					pickTag();
				}
				else {
					tagFilterText.setVisibility(View.GONE);
					discount.tagId = 0;
					refreshSummary();
				}
			}
		});
		if(discount.targetId > 0) {
			showTargetSummary();
			// Likewise set before the listener so a restored target does not open the schedule
			// picker.
			targetSwitch.setChecked(true);
		}
		targetText.setOnClickListener(this);

		targetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					pickPaymentTarget();
				}
				else {
					targetText.setVisibility(View.GONE);
					discount.targetId = 0;
					refreshSummary();
				}
			}
		});

		fixedTypeView.setOnClickListener(this);
		areaTypeView.setOnClickListener(this);
		if(discount.calculationType == 1) {
			fixedTypeView.setBackgroundResource(R.drawable.horizontal_selected_item_background);
			areaTypeView.setBackgroundResource(R.drawable.notify_background);
		}
		else {
			fixedTypeView.setBackgroundResource(R.drawable.notify_background);
			areaTypeView.setBackgroundResource(R.drawable.horizontal_selected_item_background);
		}

		// Spinner positions: 0 annual currency, 1 half-yearly currency, 2 annual percent, 3
		// half-yearly percent, 4 custom-months currency, 5 custom-months percent, where discType 1
		// is currency and 0 is percent.
		if(discount.months == 12) {
			if(discount.discType == 1) {
				discountType.setSelection(0);
			}
			else {
				discountType.setSelection(2);
			}
		}
		else if(discount.months == 6) {
			if(discount.discType == 1) {
				discountType.setSelection(1);
			}
			else {
				discountType.setSelection(3);
			}
		}
		else {
			if(discount.discType == 1) {
				discountType.setSelection(4);
			}
			else {
				discountType.setSelection(5);
			}
			// Any month count other than 12 or 6 is shown as a custom period with its month box
			// visible.
			monthsLayout.setVisibility(View.VISIBLE);
		}
		discountNameBox.setText(discount.name);
		monthBox.setText(NumberFormat.getInstance().format(discount.months));
		discountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				switch (position) {
					case 0:
						discount.months = 12;
						discount.discType = 1;
						break;
					case 1:
						discount.months = 6;
						discount.discType = 1;
						break;
					case 2:
						discount.months = 12;
						discount.discType = 0;
						break;
					case 3:
						discount.months = 6;
						discount.discType = 0;
						break;
					// Custom positions leave months unchanged, so the count comes from the month
					// box.
					case 4:
						discount.discType = 1;
						break;
					case 5:
						discount.discType = 0;
						break;
				}
				if(position == 4 || position == 5) {
					monthsLayout.setVisibility(View.VISIBLE);
				}
				else {
					monthsLayout.setVisibility(View.GONE);
				}
				refreshSummary();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		if(discount.amount != null) {
			amountField.setText(NumberFormat.getInstance().format(discount.amount.doubleValue()));
		}
		amountField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String amountStr = editable.toString();
				// An empty box means zero; text that fails to parse leaves the previous amount in
				// place. NumberFormat parses a leading number, so "12abc" gives 12.
				if(amountStr.isEmpty()) {
					discount.amount = BigDecimal.ZERO;
				}
				else {
					try {
						double amount = NumberFormat.getInstance().parse(amountStr).doubleValue();
						// Parsed with the device locale, so "1,250.5" becomes 1250.5 where a comma
						// is the grouping separator.
						discount.amount = BigDecimal.valueOf(amount);
					}
					catch(Exception ignore) {

					}
				}
				refreshSummary();
			}
		});

		discountBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String amountStr = editable.toString();
				if(amountStr.isEmpty()) {
					// Null here, unlike the amount box, makes refreshSummary show an empty summary
					// until a value is typed.
					discount.discount = null;
				}
				else {
					try {
						double amount = NumberFormat.getInstance().parse(amountStr).doubleValue();
						discount.discount = BigDecimal.valueOf(amount);
					}
					catch(Exception ignore) {

					}
				}
				refreshSummary();
			}
		});

		discountNameBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				discount.name = editable.toString();
				refreshSummary();
			}
		});

		monthBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String amountStr = editable.toString();
				if(amountStr.isEmpty()) {
					// Zero months when empty; intValue truncates, so "2.7" becomes 2.
					discount.months = 0;
				}
				else {
					try {
						discount.months = NumberFormat.getInstance().parse(amountStr).intValue();
					}
					catch(ParseException ignore) {

					}
				}
				refreshSummary();
			}
		});

		// The tag and settings requests run independently and may finish in either order, so each
		// success callback refreshes the summary itself.
		SocietyApi api = initState().retrofit.create(SocietyApi.class);
		Call<List<SocietyTag>> call = api.listTags(societyId);
		new ApiCallback<List<SocietyTag>>(call, initState(), this) {
			@Override
			public void onError(int code, String error) {
				errorHandler.showError(error);
			}

			@Override
			public void onSuccess(List<SocietyTag> tagsList) {
				// Replaces any map pickTag built earlier; a tag picked before the list arrives
				// survives only if the list also contains it.
				tagMap = new LongSparseArray<>();
				for(SocietyTag tag : tagsList) {
					tagMap.put(tag.id, tag);
				}
				refreshSummary();
				if(discount.tagId > 0) {
					showTagSummary();
				}
			}
		};

		Call<SocietySettings> settingsCall = api.getSettings(societyId, societyId);
		new ApiCallback<SocietySettings>(settingsCall, initState(), this) {
			@Override
			public void onError(int code, String error) {
				errorHandler.showError(error);
			}

			@Override
			public void onSuccess(SocietySettings data) {
				societySettings = data;
				// Sets the area hint that the click handler could not set while the settings were
				// still missing.
				if(discount.calculationType == 2) {
					amountLayout.setHint("Unit price per " + societySettings.areaUnit + " per Month*");
				}
				refreshSummary();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_discount, menu);
		Discount discount = this.discount;
		// Only a discount already on the server shows delete and exactly one of resume or pause,
		// chosen by its disabled flag.
		if(discount.id > 0) {
			if(discount.disabled) {
				menu.findItem(R.id.action_start).setVisible(true);
			}
			else {
				menu.findItem(R.id.action_pause).setVisible(true);
			}
			menu.findItem(R.id.action_delete).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if(itemId == R.id.action_save) {
			saveDiscount();
			return true;
		}
		else if(itemId == R.id.action_pause) {
			// Pausing saves the whole discount, so unsaved form edits are sent along with the
			// flag.
			discount.disabled = true;
			saveDiscount();
			return true;
		}
		else if(itemId == R.id.action_start) {
			discount.disabled = false;
			saveDiscount();
			return true;
		}
		else if(itemId == R.id.action_delete) {
			DialogUtils.showMessageDialog(this, "Delete Discount", getString(R.string.are_you_sure), true, new DialogUtils.MessageListener() {
				@Override
				public void onAcknowledged() {
					// Deletion is addressed by society id and discount id in the path and runs
					// only after the user confirms.
					String apiPath = "rest/societies/" + discount.societyId + "/payment/discount/" + discount.id;
					new ApiTask(apiPath, initState(), DiscountActivity.this) {
						@Override
						protected void onError(int code, String error) {
							errorHandler.showError(error);
						}

						@Override
						protected void onSuccess() {
							Intent intent = new Intent("action");
							intent.putExtra("code", 66);
							LocalBroadcastManager.getInstance(DiscountActivity.this).sendBroadcast(intent);
							Toast.makeText(DiscountActivity.this, "Discount Deleted", Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					};
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the live discount with all unsaved edits; onCreate reads this first when the
		// activity is recreated.
		savedInstanceState.putSerializable("discount", discount);
		super.onSaveInstanceState(savedInstanceState);
	}
}
