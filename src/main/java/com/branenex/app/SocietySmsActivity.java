/*
 * Composes and sends an SMS to society recipients, filled in from a server-side template. On
 * create, the screen either restores a saved template or loads the template list; picking one
 * fetches its tokens and builds one input row per token. Token edits rewrite the message preview,
 * and recipient edits redraw the recipient chips. Both paths go through scheduleCostUpdate, which
 * debounces a server cost request. Sending sets sendPending and forces an immediate cost fetch,
 * and the cost response, not the click, triggers the actual send request.
 */
package com.branenex.app;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.Apartment;
import com.branenex.model.SmsRecipient;
import com.branenex.model.SmsTemplate;
import com.branenex.model.SmsTemplateToken;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietySmsCost;
import com.branenex.model.SocietySmsRequest;
import com.nex3z.flowlayout.FlowLayout;

import app.api.ApiCallback;
import app.api.SocietyApi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is the member-picker callback target and the single click handler for the recipient
 * buttons, the chip area, the remove button and the send button.
 */
public class SocietySmsActivity extends BaseActivity implements SocietyMemberPicker.MemberSelectionListener, View.OnClickListener {
	private long societyId;
	private ArrayList<SmsRecipient> recipients;

	/**
	 * Holds the chip position of the recipient shown in the detail panel, or -1 when no detail is
	 * shown; the remove button uses it as an index into recipients.
	 */
	private int selectedRecipientIndex;
	private TextView messageText;
	private EditText userInput;
	private FlowLayout recipientsLayout;
	private View contactDetailView, addRecipientToolbar, messageSection, hiddenFocusView;
	private ErrorHandler errorDisplay;
	private TextView contactNameView, contactNumberView, charCountView, smsCostView, availableSmsView;
	/**
	 * This one request object is reused: fetchSmsCost attaches it to the cost estimate and
	 * refreshes its recipients and message, and sendSms sends it.
	 */
	private SocietySmsRequest smsRequest;
	private SocietySmsCost smsCostEstimate;

	private View templateForm;
	private ListView templateList;
    private LinearLayout tokenContainer;

	/**
	 * Set by validateAndSend and cleared by sendSms, so at most one send follows each press even
	 * if several cost responses arrive.
	 */
	private boolean sendPending;
	private Runnable costUpdateTask;
	private Handler handler;
	/**
	 * Kept in the same order as the list adapter's strings, so a clicked row position indexes
	 * straight into it.
	 */
	private List<SmsTemplate> templates;
	private SmsTemplate selectedTemplate;

	/**
	 * Debounces cost lookups: each call cancels the pending one and restarts the 800 ms delay, so
	 * typing or adding several recipients quickly yields one request after the last change.
	 */
	private void scheduleCostUpdate() {
		handler.removeCallbacks(costUpdateTask);
		handler.postDelayed(costUpdateTask, 800);
	}

	/**
	 * Maps token name to the current text of its input row; a null or blank value blocks sending
	 * and leaves the placeholder unreplaced in the preview.
	 */
	private Map<String, String> tokenValues = new HashMap<>();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_sms);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Intent intent = getIntent();
        // A missing extra yields society id 0, which is then used in every API call below.
        societyId = intent.getLongExtra("societyId", 0);

		handler = new Handler();
		smsRequest = new SocietySmsRequest();
		smsRequest.message = "";
		smsRequest.societyId = societyId;

		smsCostEstimate = new SocietySmsCost();

		// No recipient detail is shown at start.
		selectedRecipientIndex = -1;
		userInput = (EditText) findViewById(R.id.userInput);
		messageSection = findViewById(R.id.messageSection);
		addRecipientToolbar = findViewById(R.id.addRecipientToolbar);
		hiddenFocusView = findViewById(R.id.hiddenFocus);
		messageText = (TextView) findViewById(R.id.message);
		recipientsLayout = (FlowLayout) findViewById(R.id.recipients);
		contactDetailView = findViewById(R.id.contactDetail);
		contactNameView = (TextView) findViewById(R.id.contactName);
		contactNumberView = (TextView) findViewById(R.id.contactNumber);
		charCountView = (TextView) findViewById(R.id.totalChars);
		smsCostView = (TextView) findViewById(R.id.smsCost);
		availableSmsView = (TextView) findViewById(R.id.availableSms);

		templateForm = findViewById(R.id.form1);
		templateList = (ListView) findViewById(android.R.id.list);
		tokenContainer = (LinearLayout) findViewById(android.R.id.text2);
		View contactRemoveView = findViewById(R.id.removeContact);
		errorDisplay = new ErrorHandler(this);

		// Runs on the main handler, so both the debounced and the forced cost fetches happen on
		// the UI thread.
		costUpdateTask = new Runnable() {
			@Override
			public void run() {
				fetchSmsCost();
			}
		};
		recipients = new ArrayList<>();
		// On recreation, recipients, message text and the chosen template come back from the
		// bundle written in onSaveInstanceState.
		if (savedInstanceState != null) {
			recipients = (ArrayList<SmsRecipient>) savedInstanceState.getSerializable("recipients");
			messageText.setText(savedInstanceState.getString("message"));
			if (selectedTemplate == null)
				selectedTemplate = (SmsTemplate) savedInstanceState.getSerializable("template");
		}
		// Guards against a bundle without the recipients key, which would leave the list null.
		if (recipients == null) {
			recipients = new ArrayList<>();
		}
		// Focusing the typing field opens the add-recipient toolbar.
		userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showAddRecipientPanel();
				}
			}
		});

		// Pressing Done turns the typed text into a recipient of type 0, with the text stored as
		// both name and mobile and the society id as targetId; no duplicate check is made here.
		userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String userInputText = userInput.getText().toString();
					SmsRecipient recipient = new SmsRecipient();
					recipient.targetType = 0;
					recipient.name = userInputText;
					recipient.mobile = userInputText;
					recipient.targetId = societyId;
					recipients.add(recipient);
					refreshRecipientViews();
					showMessageSection();

					// The input is cleared in a posted task rather than inline inside the
					// editor-action callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							userInput.setText("");
						}
					});

					handled = true;
				}
				return handled;
			}
		});

		recipientsLayout.setOnClickListener(this);
		findViewById(R.id.allMembers).setOnClickListener(this);
		findViewById(R.id.allManagers).setOnClickListener(this);
		findViewById(R.id.allAdmin).setOnClickListener(this);
		findViewById(R.id.flatOwners).setOnClickListener(this);
		findViewById(R.id.selectBlock).setOnClickListener(this);
		findViewById(R.id.selectFlat).setOnClickListener(this);
		findViewById(R.id.selectMember).setOnClickListener(this);
		contactRemoveView.setOnClickListener(this);
		// contactFocusView receives focus when a chip's detail opens; once focus moves anywhere
		// else the detail panel hides, so tapping away dismisses it.
		contactFocusView = findViewById(R.id.contactFocus);
		contactFocusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideRecipientDetail();
				}
			}
		});
		View sendMessageView = findViewById(R.id.sendMessage);
		sendMessageView.setOnClickListener(this);

		// Draws chips for restored recipients and schedules the first cost estimate.
		refreshRecipientViews();
		// A restored template skips the template list and goes straight to the token rows.
		if (selectedTemplate != null) {
			buildTokenFields();
		} else {
			templateForm.setVisibility(View.VISIBLE);
			// The template form stays visible until a template is chosen; onBackPressed treats
			// that state as a plain exit.
			retrofit2.Call<List<SmsTemplate>> call = initState().retrofit.create(SocietyApi.class).listSmsTemplates(societyId);

			new ApiCallback<List<SmsTemplate>>(call, initState(), this) {
				@Override
				public void onError(int code, String message) {
					errorDisplay.showError(message);
				}

				@Override
				public void onSuccess(List<SmsTemplate> result) {
					// Only the template text is shown in each row; the full template with its
					// tokens is fetched on click.
					templates = result;
					List<String> list = new ArrayList<>();
					for (SmsTemplate template : result)
						list.add(template.template);
					ArrayAdapter<String> templateAdapter = new ArrayAdapter<String>(SocietySmsActivity.this,
							R.layout.simple_list_item_black_with_margin, list);
					templateList.setAdapter(templateAdapter);
				}
			};

			templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// Fetches the chosen template by id to get its token definitions, then builds
					// the token rows from the response.
					retrofit2.Call<SmsTemplate> call = initState().retrofit.create(SocietyApi.class)
							.getSmsTemplate(societyId, templates.get(position).id);

					new ApiCallback<SmsTemplate>(call, initState(), SocietySmsActivity.this) {
						@Override
						public void onError(int code, String message) {
							errorDisplay.showError(message);
						}

						@Override
						public void onSuccess(SmsTemplate result) {
							selectedTemplate = result;
							buildTokenFields();
						}
					};
				}
			});
		}
    }

    /**
     * Cancels any pending cost fetch and nulls the handler; fetchSmsCost's response checks the
     * null handler to skip UI updates after destruction.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(costUpdateTask);
		handler = null;
	}

	/**
	 * Saves recipients, current message and chosen template so that onCreate can rebuild the chips
	 * and token rows; token values travel inside the template's tokens, which afterTextChanged
	 * keeps updated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("recipients", recipients);
		outState.putString("message", messageText.getText().toString());
		if (selectedTemplate != null)
			outState.putSerializable("template", selectedTemplate);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Adds a picked member as a type 0 recipient. It rejects members whose formatted mobile is
	 * empty and members whose user id already matches a type 0 entry.
	 */
	@Override
	public void onMemberSelected(SocietyMemberDetail memberDetail, String memberName , String memberType) {
		String mobile = PhoneNumbers.formatMobile(memberDetail.userInfo);
		if (mobile.isEmpty()) {
			Toast.makeText(SocietySmsActivity.this, "Select member doesn't have mobile number", Toast.LENGTH_LONG).show();
			return;
		}
		// Duplicate check compares only type 0 entries by user id.
		for (SmsRecipient rec : recipients) {
			if (rec.targetType == 0 && rec.targetId == memberDetail.userInfo.id) {
				Toast.makeText(SocietySmsActivity.this, "Already Added", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		SmsRecipient recipient = new SmsRecipient();
		recipient.targetType = 0;
		recipient.name = memberName;
		recipient.mobile = mobile;
		recipient.targetId = memberDetail.userInfo.id;
		recipients.add(recipient);
		refreshRecipientViews();
		showMessageSection();
	}

	/**
	 * Back first exits if no template is chosen yet. Otherwise it closes the add-recipient
	 * toolbar, then closes the recipient detail, and only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (templateForm.getVisibility() == View.VISIBLE && selectedTemplate == null)
			super.onBackPressed();
		else if (addRecipientToolbar.getVisibility() == View.VISIBLE) {
			showMessageSection();
		} else if (contactDetailView.getVisibility() == View.VISIBLE) {
			hideRecipientDetail();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Linear scan; true if any recipient has the given targetType, e.g. with recipients of types 5
	 * and 6, asking for 6 returns true and asking for 1 returns false.
	 */
	private boolean hasRecipientOfType(int targetType) {
		for (SmsRecipient smsRecipient : recipients) {
			if (smsRecipient.targetType == targetType) {
				return true;
			}
		}
		return false;
	}

    /**
     * Dispatches by view id. Group buttons enforce overlap rules: type 1 (all members) blocks
     * every other group and picker; type 2 (admins) is refused when type 2, 3 or 1 exists; types 3
     * and 4 are refused when their own type or type 1 exists.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the chip area moves focus to the input, which in turn opens the add-recipient
        // toolbar.
        if (id == R.id.recipients) {
			userInput.requestFocus();
		} else if (id == R.id.allMembers) {
			if (hasRecipientOfType(1)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added", Toast.LENGTH_SHORT).show();
			} else {
				SmsRecipient recipient = new SmsRecipient();
				recipient.targetType = 1;
				recipient.name = "All Society Members";
				recipient.targetId = societyId;
				recipients.add(recipient);
				refreshRecipientViews();
				showMessageSection();
			}
		} else if (id == R.id.allAdmin) {
			if (hasRecipientOfType(2)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added", Toast.LENGTH_SHORT).show();
			} else if (hasRecipientOfType(3)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added Admin & Managers", Toast.LENGTH_SHORT).show();
			} else if (hasRecipientOfType(1)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added All Society Members", Toast.LENGTH_SHORT).show();
			} else {
				SmsRecipient recipient = new SmsRecipient();
				recipient.targetType = 2;
				recipient.name = "Society Admins Only";
				recipient.targetId = societyId;
				recipients.add(recipient);
				refreshRecipientViews();
				showMessageSection();
			}
		} else if (id == R.id.allManagers) {
			if (hasRecipientOfType(3)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added", Toast.LENGTH_SHORT).show();
			} else if (hasRecipientOfType(1)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added All Society Members", Toast.LENGTH_SHORT).show();
			} else {
				SmsRecipient recipient = new SmsRecipient();
				recipient.targetType = 3;
				recipient.name = "Society Admin & Managers";
				recipient.targetId = societyId;
				recipients.add(recipient);
				refreshRecipientViews();
				showMessageSection();
			}
		} else if (id == R.id.flatOwners) {
			if (hasRecipientOfType(4)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added", Toast.LENGTH_SHORT).show();
			} else if (hasRecipientOfType(1)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added All Society Members", Toast.LENGTH_SHORT).show();
			} else {
				SmsRecipient recipient = new SmsRecipient();
				recipient.targetType = 4;
				recipient.name = "Flat Owners Only";
				recipient.targetId = societyId;
				recipients.add(recipient);
				refreshRecipientViews();
				showMessageSection();
			}
		} else if (id == R.id.selectBlock) {
			if (hasRecipientOfType(1)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added All Society Members", Toast.LENGTH_SHORT).show();
			} else {
				pickBlockRecipient();
			}
		} else if (id == R.id.selectFlat) {
			if (hasRecipientOfType(1)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added All Society Members", Toast.LENGTH_SHORT).show();
			} else {
				pickFlatRecipient();
			}
		} else if (id == R.id.selectMember) {
			if (hasRecipientOfType(1)) {
				Toast.makeText(SocietySmsActivity.this, "Already Added All Society Members", Toast.LENGTH_SHORT).show();
			} else {
				pickMemberRecipient();
			}
		} else if (id == R.id.removeContact) {
			// Removing relies on the chip order matching list order, since selectedRecipientIndex
			// comes from the chip's child position in recipientsLayout.
			if (selectedRecipientIndex >= 0) {
				recipients.remove(selectedRecipientIndex);
				refreshRecipientViews();
			}
			hideRecipientDetail();
		} else if (id == R.id.sendMessage) {
			validateAndSend();
		}
    }

	private void pickMemberRecipient() {
		// Member picker results arrive through onMemberSelected, which this activity implements.
		SocietyMemberPicker dialog = SocietyMemberPicker.newInstance(societyId, false, 0, false);
		dialog.show(getSupportFragmentManager(), "memberPicker");
	}

	/**
	 * Opens the flat picker; a chosen flat becomes a type 5 recipient keyed by apartment id.
	 */
	private void pickFlatRecipient() {
		ApartmentPickerFragment dialog = ApartmentPickerFragment.newInstance(societyId, 0, true, false);
		dialog.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
			@Override
			public void onError(String message) {
				errorDisplay.showError(message);
			}

			@Override
			public void onApartmentSelected(Apartment apartment) {
				// A flat is refused if the same flat is already a type 5 recipient, or if its
				// building is already added as a type 6 block.
				for (SmsRecipient rec : recipients) {
					if (rec.targetType == 5 && rec.targetId == apartment.id) {
						Toast.makeText(SocietySmsActivity.this, "Already Added", Toast.LENGTH_SHORT).show();
						return;
					} else if (rec.targetType == 6 && apartment.buildingId == rec.targetId) {
						Toast.makeText(SocietySmsActivity.this, "Already Added All Flats in Block " + rec.name, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				SmsRecipient r = new SmsRecipient();
				r.targetType = 5;
				r.name = apartment.shortName;
				r.targetId = apartment.id;
				recipients.add(r);
				refreshRecipientViews();
				showMessageSection();

			}
		});
		dialog.show(getSupportFragmentManager(), "flatPicker");
	}

	/**
	 * Opens the block picker; a chosen block becomes a type 6 recipient keyed by building id and
	 * named by the picker's display text.
	 */
	private void pickBlockRecipient() {
		BlockPickerDialog dialog = BlockPickerDialog.newInstance(societyId, true, false);
		dialog.setListener(new BlockPickerDialog.BlockPickerListener() {
			@Override
			public void onError(String error) {
				errorDisplay.showError(error);
			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onBlockSelected(SocietyBuilding building, String selectedBlockText) {
				// Only blocks are checked for duplicates here; flats already added inside this
				// block are not removed or refused.
				for (SmsRecipient rec : recipients) {
					if (rec.targetType == 6 && rec.targetId == building.id) {
						Toast.makeText(SocietySmsActivity.this, "Already Added", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				SmsRecipient recipient = new SmsRecipient();
				recipient.targetType = 6;
				recipient.name = selectedBlockText;
				recipient.targetId = building.id;
				recipients.add(recipient);
				refreshRecipientViews();
				showMessageSection();
			}
		});
		dialog.show(getSupportFragmentManager(), "blockPicker");
	}

    /**
     * Checks that there is at least one recipient and that every token has a non-blank value, then
     * requests a fresh cost. The send happens later, in fetchSmsCost's response, once sendPending
     * is seen.
     */
    private void validateAndSend() {
		if (recipients.isEmpty()) {
			errorDisplay.showError("Please add at-least one recipient");
			return;
		}
        // Reports only the first token found with a missing value, in map iteration order.
        for (Map.Entry<String, String> entry : tokenValues.entrySet()) {
            if (entry.getValue() == null || entry.getValue().trim().isEmpty()) {
				errorDisplay.showError("Please provide value for " + entry.getKey());
				return;
            }
        }
		sendPending = true;
		// Posts directly instead of through scheduleCostUpdate, so the cost is fetched at once
		// with no 800 ms delay.
		handler.post(costUpdateTask);
    }

    /**
     * Sends only when triggered by a cost response after validateAndSend, and only if that cost is
     * positive. On success it broadcasts locally and closes the screen.
     */
    @SuppressWarnings("unchecked")
	private void sendSms() {
		// A second cost response for the same press, from a debounced fetch still in flight, finds
		// the flag cleared and stops here.
		if(!sendPending){
			// already executed
			return;
		}
    	sendPending =false;
    	// A total cost of zero or less is treated as no mobile numbers reachable; the error lists
    	// every recipient, e.g. a block A and flat 101 give "Block: A, Flat: 101".
    	if (smsCostEstimate.totalCost <= 0) {
			StringBuilder recep = new StringBuilder();
			for (SmsRecipient r : recipients) {
				if (recep.length() > 0) recep.append(", ");
				switch (r.targetType) {
					case 6:
						recep.append("Block: ");
						break;
					case 5:
						recep.append("Flat: ");
						break;
				}
				recep.append(r.name);
			}
			errorDisplay.showError("\"" + recep.toString() + "\" doesn't have any mobile recipient. Please add item with at-least one recipient.");
			return;
		}
		String msg = messageText.getText().toString();
		// The request gets the live recipients list and the current preview text, with tokens
		// already substituted.
		smsRequest.recipients = recipients;
		smsRequest.message = msg;
		retrofit2.Call<SocietySmsRequest> serviceCall = initState().retrofit.create(SocietyApi.class).sendSms(societyId, smsRequest);
		new ApiCallback<SocietySmsRequest>(serviceCall, initState(), this) {
			@Override
			public void onError(int errorCode, String message) {
				errorDisplay.showError(message);
			}

			@Override
			public void onSuccess(SocietySmsRequest response) {
				// Local broadcast with action "action" and extra code 45, delivered only to
				// receivers registered in this app process.
				Intent refreshCreditsAndSmsLog = new Intent("action");
				refreshCreditsAndSmsLog.putExtra("code", 45);
				LocalBroadcastManager.getInstance(SocietySmsActivity.this).sendBroadcast(refreshCreditsAndSmsLog);
				Toast.makeText(SocietySmsActivity.this, "Message Queued", Toast.LENGTH_SHORT).show();
				// send queued
				finish();
			}
		};
    }

	/**
	 * Posts the current request inside the cost object and, on success, shows total cost and
	 * available SMS. If a send is pending, it then calls sendSms.
	 */
	private void fetchSmsCost() {
		// fetch cost
		smsCostEstimate.request = smsRequest;
		// These assignments write into smsRequest itself, since the estimate's request field
		// points to it.
		smsCostEstimate.request.recipients = recipients;
		smsCostEstimate.request.message = messageText.getText().toString();
		retrofit2.Call<SocietySmsCost> getCostCall = initState().retrofit.create(SocietyApi.class).addSmsCost(societyId, smsCostEstimate);
		// Errors are not reported here, so a failed estimate leaves the previous numbers shown and
		// any pending send unsent.
		new ApiCallback<SocietySmsCost>(getCostCall, initState(), null) {
			@Override
			public void onSuccess(SocietySmsCost result) {
				// Response may arrive after the activity is closing or destroyed; handler is null
				// after onDestroy.
				if (isFinishing() || handler == null || isDestroyed()) {
					return;
				}
				smsCostEstimate = result;
				// Stores the server's total cost on the request as its SMS count before any send
				// uses it.
				smsRequest.smsCount = smsCostEstimate.totalCost;
				smsCostView.setText("Total SMS Cost: " + smsCostEstimate.totalCost);
				availableSmsView.setVisibility(View.VISIBLE);
				// -1 from the server is shown as unlimited and skips the comparison below.
				if (smsCostEstimate.availableSms == -1) {
					availableSmsView.setText("Available SMS: Unlimited");
				} else {
					availableSmsView.setText("Available SMS: " + smsCostEstimate.availableSms);
					// Red when the balance can't cover the cost, e.g. 50 available against a total
					// of 120; black otherwise.
					if (smsCostEstimate.availableSms < smsCostEstimate.totalCost) {
						availableSmsView.setTextColor(0xffff0000);
					} else {
						availableSmsView.setTextColor(0xff000000);
					}
				}
				if (sendPending) {
					sendSms();
				}
			}
		};
	}

	/**
	 * Focus sink for the recipient detail panel; losing its focus hides that panel.
	 */
	private View contactFocusView;

	/**
	 * Hides the message section and slides the add-recipient toolbar up; the early return stops
	 * the animation replaying on repeated focus.
	 */
	private void showAddRecipientPanel() {
		if (addRecipientToolbar.getVisibility() == View.VISIBLE) {
			return;
		}
		// INVISIBLE rather than GONE keeps the layout space, so other views don't shift while the
		// toolbar animates.
		messageSection.setVisibility(View.INVISIBLE);
		Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
		addRecipientToolbar.startAnimation(slideUp);
		addRecipientToolbar.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes tagged chip views from the front of the flow layout, re-inflates one chip per
	 * recipient with an icon by targetType, and schedules a cost update.
	 */
	private void refreshRecipientViews() {

		final int childCount = recipientsLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Always inspects index 0, because each removal shifts the next chip to the front;
			// tagged views are chips and untagged views are left in place.
			View view = recipientsLayout.getChildAt(0);
			if (view.getTag() != null) {
				recipientsLayout.removeViewAt(0);
			}
		}
		// add new views

		LayoutInflater inflater = getLayoutInflater();
		for (SmsRecipient r1 : recipients) {
			View recv = inflater.inflate(R.layout.sms_recipient, recipientsLayout, false);
			TextView text1 = (TextView) recv.findViewById(android.R.id.text1);
			text1.setText(r1.name);
			// The tag marks the view as a chip for the removal loop above and carries the
			// recipient for the click handler.
			recv.setTag(r1);
			ImageView recepIcon = (ImageView) recv.findViewById(android.R.id.icon);
			// Icon by type: 1 all members, 2 admins, 3 managers, 4 owners, 5 flat, 6 block, and
			// anything else, including 0, a single member.
			switch (r1.targetType) {
				case 1:
					recepIcon.setImageResource(R.drawable.to_all_members);
					break;
				case 4:
					recepIcon.setImageResource(R.drawable.to_owners);
					break;
				case 6:
					recepIcon.setImageResource(R.drawable.to_block);
					break;
				case 5:
					recepIcon.setImageResource(R.drawable.to_flat);
					break;
				case 3:
					recepIcon.setImageResource(R.drawable.to_managers);
					break;
				case 2:
					recepIcon.setImageResource(R.drawable.society_admins);
					break;
				default:
					recepIcon.setImageResource(R.drawable.to_member);
					break;
			}
			recv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SmsRecipient r = (SmsRecipient) v.getTag();
					// The child position, not the list index, is stored; it equals the list index
					// while chips stay ahead of the untagged views.
					showRecipientDetail(r, recipientsLayout.indexOfChild(v));
				}
			});
			// Inserting at childCount - 1 keeps the layout's last existing child last, with chips
			// accumulating before it in list order.
			recipientsLayout.addView(recv,recipientsLayout.getChildCount()- 1);
		}
		// Any change to recipients changes the cost, so every redraw schedules a new estimate.
		scheduleCostUpdate();
	}

	/**
	 * Clears the selection and hides the panel, then moves focus to the hidden view so no input
	 * field keeps focus.
	 */
	private void hideRecipientDetail() {
		selectedRecipientIndex = -1;
		contactDetailView.setVisibility(View.GONE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hiddenFocusView.requestFocus();
			}
		});
	}

	/**
	 * Shows name and, when different, the mobile; a typed entry has name equal to mobile, so its
	 * number line is hidden instead of repeated.
	 */
	private void showRecipientDetail(SmsRecipient recipient, int index) {
		selectedRecipientIndex = index;
		contactDetailView.setVisibility(View.VISIBLE);
		contactNameView.setText(recipient.name);
		if (recipient.mobile == null || recipient.mobile.isEmpty() || recipient.name.equals(recipient.mobile)) {
			contactNumberView.setVisibility(View.GONE);
		} else {
			contactNumberView.setVisibility(View.VISIBLE);
			contactNumberView.setText(recipient.mobile);
		}
		// Taking focus here arms contactFocusView's listener, so the next focus change elsewhere
		// closes the panel.
		contactFocusView.requestFocus();
	}

	/**
	 * Reverse of showAddRecipientPanel: shows the message section, slides the toolbar down and
	 * parks focus on the hidden view.
	 */
	private void showMessageSection() {
		messageSection.setVisibility(View.VISIBLE);
		Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
		addRecipientToolbar.startAnimation(slideDown);
		addRecipientToolbar.setVisibility(View.INVISIBLE);
		// Moving focus off userInput means a later tap on it fires onFocusChange again and reopens
		// the toolbar.
		hiddenFocusView.requestFocus();
	}

	/**
	 * Hides the template list and adds one row per token of selectedTemplate. Each row has a
	 * label, an input and an optional picker icon chosen by token type. Each row writes back to
	 * tokenValues and the token itself.
	 */
	private void buildTokenFields() {
		templateForm.setVisibility(View.GONE);
        // Seeds the map from the template's stored values, so restored values are present before
        // any text changes.
        tokenValues.clear();
        LayoutInflater inflater = getLayoutInflater();
        for (final SmsTemplateToken tk : selectedTemplate.tokens) {
            tokenValues.put(tk.name, tk.value);
            View row = inflater.inflate(R.layout.sms_token_entry, tokenContainer, false);
            TextView tkn = (TextView) row.findViewById(android.R.id.text1);
            final EditText value = (EditText) row.findViewById(android.R.id.text2);
            // Rows share the same view ids, so platform state saving would restore one value into
            // every row; values come from tk.value instead.
            value.setSaveEnabled(false);
            final ImageView valueAction = (ImageView) row.findViewById(android.R.id.icon1);
            tkn.setText(tk.name);
            if (tk.value != null) {
                value.setText(tk.value);
            }
            // Picker callbacks call setText, which also lands here, so typed and picked values
            // update the map, the token and the preview the same way.
            value.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    tokenValues.put(tk.name, s.toString());
                    tk.value = s.toString();
                    refreshMessagePreview();
                }
            });
            // Checked at focus time, so the visibility set by the type switch below is the one
            // that applies.
            value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // open the value picker when the field is still empty
                    if (hasFocus && valueAction.getVisibility() == View.VISIBLE && value.getText().toString().isEmpty()) {
                        valueAction.callOnClick();
                    }
                }
            });
            // Token types: 1 decimal number with no picker, 2 date in default format, 3 date as
            // "dd MMM yyyy", 4 time, 5 date then time, 6 block name, 7 flat short name; others get
            // plain text.
            switch (tk.type) {
                case 1:
                    valueAction.setVisibility(View.GONE);
                    value.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    break;
                case 2:
                    valueAction.setImageResource(R.drawable.calender);
                    valueAction.setOnClickListener((v) -> {
						pickDateInto(value, v);
					});
                    break;
                case 3:
					valueAction.setImageResource(R.drawable.calender);
                    valueAction.setOnClickListener((v) -> {
                        pickFormattedDateInto(value, v);
                    });
                    break;
                case 4:
					valueAction.setImageResource(R.drawable.meeting_clock);
                    valueAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Calendar calendar = Calendar.getInstance();
                            // Starts at the current time and uses 12-hour mode; the result uses
                            // the locale's short time format.
                            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendar.set(Calendar.MINUTE, minute);
                                    Date result = calendar.getTime();
                                    value.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(result));
                                }
                            }, calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE), false);
                            timePickerDialog.show();
                        }
                    });
                    break;
                case 5:
					valueAction.setImageResource(R.drawable.calender);
                    valueAction.setOnClickListener((v) -> {
                        pickDateTimeInto(value, v);
                    });
                    break;
                case 6:
					valueAction.setImageResource(R.drawable.select_society_block);
                    valueAction.setOnClickListener((v) -> {
                        pickBlockInto(value, v);
                    });
                    break;
                case 7:
					valueAction.setImageResource(R.drawable.select_flat);
                    valueAction.setOnClickListener((v) -> {
                        pickApartmentInto(value, v);
                    });
                    break;
                default:
                    valueAction.setVisibility(View.GONE);
                    break;
            }
            tokenContainer.addView(row);
        }
        refreshMessagePreview();
    }

    /**
     * Fills the field with the chosen flat's short name; picker errors are ignored.
     */
    private void pickApartmentInto(final EditText value, View v) {
		ApartmentPickerFragment dialog = ApartmentPickerFragment.newInstance(societyId, 0L, true, false);
		dialog.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
			@Override
			public void onError(String message) {

			}

			@Override
			public void onApartmentSelected(Apartment selecteApartment) {
				value.setText(selecteApartment.shortName);
			}
		});
    	dialog.show(getSupportFragmentManager(), "apartmentPicker");
	}

    /**
     * Two-step picker: choosing a date opens a time dialog, see pickTimeAfterDate.
     */
    private void pickDateTimeInto(final EditText value, View v) {
		DatePickerFragment firstDate = DatePickerFragment.newInstanceWithMode(1);
		firstDate.setDateListener((date) -> pickTimeAfterDate(value, date));
		firstDate.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Writes the date alone first, so cancelling the time dialog leaves a date-only value. A
     * chosen time replaces it with the locale's default date-time format.
     */
    private void pickTimeAfterDate(final EditText value, final Date date) {
		value.setText(SimpleDateFormat.getDateInstance().format(date));
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				Date result = calendar.getTime();
				value.setText(SimpleDateFormat.getDateTimeInstance().format(result));
			}
		}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), false);
		timePickerDialog.show();
	}

    /**
     * Fills the field with the picked date in the locale's default date format.
     */
    private void pickDateInto(final EditText value, View view) {
		DatePickerFragment firstDate = DatePickerFragment.newInstanceWithMode(1);
		firstDate.setDateListener((date -> {
			setDateText(value, date);
		}));
		firstDate.show(getSupportFragmentManager(), "datePicker");
    }

    private static void setDateText(EditText editText, Date date) {
		editText.setText(SimpleDateFormat.getDateInstance().format(date));
	}

    /**
     * Fills the field with a fixed day, short month, year pattern, e.g. 5 Mar 2024 becomes "05 Mar
     * 2024"; month names follow the default locale.
     */
    private void pickFormattedDateInto(final EditText value, View view) {
        DatePickerFragment firstDate = DatePickerFragment.newInstanceWithMode(1);
        final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        firstDate.setDateListener((date -> {
            setFormattedDate(value, dateFormat, date);
        }));
        firstDate.show(getSupportFragmentManager(), "datePicker");
    }

    private static void setFormattedDate(EditText editText, DateFormat formatter, Date date) {
		editText.setText(formatter.format(date));
	}

    /**
     * Fills the field with the block picker's display text; errors and cancel are ignored.
     */
    private void pickBlockInto(final EditText value, View view) {
		BlockPickerDialog blockPicker = BlockPickerDialog.newInstance(societyId, true, false);
		blockPicker.setListener(new BlockPickerDialog.BlockPickerListener() {
			@Override
			public void onError(String error) {

			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onBlockSelected(SocietyBuilding building, String selectedBlockText) {
				value.setText(selectedBlockText);
			}
		});
		blockPicker.show(getSupportFragmentManager(), "blockPicker");
    }

    /**
     * Rebuilds the preview from the raw template each time and replaces every "{name}" placeholder
     * that has a non-empty value. For example, "Pay dues for {flat}" with flat B-12 gives "Pay
     * dues for B-12", shown as 17 characters.
     */
    private void refreshMessagePreview() {
        // Assumes selectedTemplate is set; it is called only from buildTokenFields and the token
        // text watchers.
        String finalMessage = selectedTemplate.template;
        for (Map.Entry<String, String> to : tokenValues.entrySet()) {
            // Empty values leave "{name}" visible in the preview, and validateAndSend blocks
            // sending until they are filled.
            if (to.getValue() != null && !to.getValue().isEmpty()) {
                finalMessage = finalMessage.replace("{" + to.getKey() + "}", to.getValue());
            }
        }
        messageText.setText(finalMessage);
        charCountView.setText(finalMessage.length() + " Characters");
        // A changed message length can change the cost, so the estimate is rescheduled.
        scheduleCostUpdate();
    }
}
