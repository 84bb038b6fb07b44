/*
 * Shows one society poll, lets the user vote, and gives owners, admins and managers menu actions
 * to edit, end, delete or download a report. onCreate reads the poll and society ids from the
 * intent and calls loadPoll; its success handler records the user's permissions and passes the
 * poll to bindPoll. bindPoll rebuilds one row per option, decides whether results and voting are
 * available, and fills the checkBoxes or radioButtons list that the vote button later reads.
 * Because the options menu may be created before or after the poll arrives, both
 * onCreateOptionsMenu and bindPoll call updateMenuItems. Vote, end and delete results are sent as
 * local broadcasts, and the screen then reloads or closes.
 */
package com.branenex.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.SocietyPollService;

import com.branenex.model.PermissionDetails;
import com.branenex.model.PollOption;
import com.branenex.model.PollResponse;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPoll;
import com.branenex.model.User;

import feedback.FeedbackDialog;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ViewSocietyPollActivity extends BaseActivity implements View.OnClickListener
{
	private TextView titleText, descriptionText, footerText, statusText;
	private LinearLayout optionsContainer;
	private EditText messageInput;
	private View detailsBox, overlayView;
	private Button voteButton;
	/**
	 * Set only when downloadReport asks for storage permission, so the permission result opens the
	 * report dialog only for a request made here.
	 */
	private boolean awaitingPermission;
	/**
	 * Filled by bindPoll when multiSelect is above 1 and cleared on every bind; read by the row
	 * click handlers and by the vote button.
	 */
	private List<CheckBox> checkBoxes;
	private ImageView photoView;
	/**
	 * Filled by bindPoll when multiSelect is 1 or less; the vote button collects the checked
	 * entries from it.
	 */
	private List<RadioButton> radioButtons;
	private ErrorHandler errorHandler;
	/**
	 * Stays null until onCreateOptionsMenu runs; updateMenuItems returns early while it is null.
	 */
	private Menu menu;
	/**
	 * canManage and isAdmin are set in loadPoll before bindPoll runs. All three flags start false,
	 * so updateMenuItems does not read poll before a load.
	 */
	private boolean canManage;
	private boolean isOwner, isAdmin;
	/**
	 * Null until the first load succeeds; menu actions, dialogs and the vote button all read it.
	 */
	private SocietyPoll poll;

	private void endPoll()
	{
		// The closed flag is set on the local copy, and the whole poll object is then sent as the
		// update.
		poll.closed = true;
		final SocietyPollService service = initState().loadingDialog.createService(SocietyPollService.class);
		final Call<SocietyPoll> call = service.updatePoll(poll.societyId, 0L, poll);

		new ApiCallback<SocietyPoll>(call, initState(), this)
		{
			@Override
			public void onError(int code, String error)
			{
				errorHandler.showError(error);
			}

			@Override
			public void onSuccess(SocietyPoll result)
			{
				// The same broadcast code 56 is also sent after a delete or a vote. The screen
				// closes only after a successful update.
				Intent intent = new Intent("action");
				intent.putExtra("code", 56);
				LocalBroadcastManager.getInstance(ViewSocietyPollActivity.this).sendBroadcast(intent);
				Toast.makeText(ViewSocietyPollActivity.this, "Poll ended successfully", Toast.LENGTH_SHORT).show();
				finish();
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_society_poll);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		final Intent intent = getIntent();
		// Both ids default to 0 when the extra is missing; loadPoll sends them as they are.
		final long pollId = intent.getLongExtra("pollId", 0L);
		final long societyId = intent.getLongExtra("societyId", 0L);

		optionsContainer = (LinearLayout) findViewById(android.R.id.list);
		statusText = (TextView) findViewById(android.R.id.text1);
		titleText = (TextView) findViewById(android.R.id.title);
		descriptionText = (TextView) findViewById(R.id.description);
		detailsBox = findViewById(R.id.detailsBox);
		messageInput = (EditText) findViewById(R.id.content);
		voteButton = (Button) findViewById(android.R.id.button1);
		footerText = (TextView) findViewById(R.id.footerText);
		overlayView = findViewById(R.id.fragmentHost);
		photoView = (ImageView) findViewById(R.id.image1);

		final View closeButton = findViewById(R.id.close);
		errorHandler = new ErrorHandler(this);
		final User user = SessionHelper.loadUser(this);

		// The feedback prompt is offered only when a user is stored; any exception from building
		// or showing it is ignored so the screen still loads.
		if (user != null)
		{
			try
			{
				new FeedbackDialog.Builder(this).setThreshold(8)
						.setMessage(getString(R.string.feedback_request, user.name))
						.setFeedbackUri(Uri.parse("mailto:support@feedback.example")).build().show();
			}
			catch (Exception err)
			{
			}
		}

		checkBoxes = new ArrayList<>();
		radioButtons = new ArrayList<>();
		// This activity's onClick handles both the vote button and the overlay's close button,
		// telling them apart by view id.
		voteButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		// Runs last so the option lists and listeners exist before bindPoll fills them.
		loadPoll(pollId, societyId);
	}

	private void showReportDialog()
	{
		errorHandler.dismissSnackbar();
		final CharSequence[] items = {
				getString(R.string.basic_report),
				getString(R.string.detail_report)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setTitle(R.string.report_type);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The current time in milliseconds makes each download's file name distinct, e.g.
				// poll 42 gives poll_report_42_<time>.pdf.
				final String file = "poll_report_" + String.valueOf(poll.id) + "_" + String.valueOf(new Date().getTime()) + ".pdf";
				String url = "/rest/societies/" + poll.societyId + "/polls/" + poll.id + "/report?detailed=";

				// Item 0 is the basic report and requests detailed=false; item 1 requests
				// detailed=true.
				if (which == 1)
					url += "true";
				else
					url += "false";

				DialogUtils.downloadFile(ViewSocietyPollActivity.this, initState(), errorHandler, url, file, "Report: " + poll.title);
			}
		});

		builder.show();
	}

	private void confirmDelete()
	{
		DialogUtils.showMessageDialog(this, "Delete Poll", getString(R.string.are_you_sure), true, new DialogUtils.MessageListener()
		{
			@Override
			public void onAcknowledged()
			{
				// On success the same code 56 broadcast is sent and the screen closes; errors go
				// to the snackbar handler.
				final String url = "rest/societies/" + poll.societyId + "/polls/" + poll.id;
				new ApiTask(url, initState(), ViewSocietyPollActivity.this)
				{
					@Override
					protected void onError(int code, String error)
					{
						errorHandler.showError(error);
					}

					@Override
					protected void onSuccess()
					{
						Intent intent = new Intent("action");
						intent.putExtra("code", 56);
						LocalBroadcastManager.getInstance(ViewSocietyPollActivity.this).sendBroadcast(intent);
						finish();
					}
				};
			}
		});
	}

	private void downloadReport()
	{
		// Without storage permission, the report dialog is deferred until
		// onRequestPermissionsResult sees request code 8 granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			awaitingPermission = true;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
		}
		else
			showReportDialog();
	}

	private void loadPoll(long pollId, long societyId)
	{
		final SocietyPollService service = initState().loadingDialog.createService(SocietyPollService.class);
		final Call<SocietyPoll> call = service.getPoll(societyId, pollId);

		new ApiCallback<SocietyPoll>(call, initState(), this)
		{
			@Override
			public void onError(int code, String error)
			{
				errorHandler.showError(error);
			}

			@Override
			public void onSuccess(SocietyPoll result)
			{
				// Permissions are looked up for the poll's own society. canManage and isAdmin must
				// be set before bindPoll, because bindPoll and updateMenuItems read them.
				poll = result;
				final PermissionDetails entry = SessionHelper.getPermissions(ViewSocietyPollActivity.this, result.societyId);
				canManage = entry.permissions.canManage();
				isAdmin = entry.permissions.memberType == SocietyMemberType.Admin;
				bindPoll(poll);
			}
		};
	}

	private String voteLabel(int votes)
	{
		// Any count below 2 takes the singular, e.g. 1 gives "1 vote" and 3 gives "3 votes".
		if (votes < 2)
			return votes + " vote";

		return votes + " votes";
	}

	private void updateMenuItems()
	{
		// Called both after the menu is inflated and after each bind; the later of the two calls
		// is the one that applies the poll's state.
		if (menu == null)
			return;

		// The owner always sees delete and download; edit and stop appear only while the poll is
		// open.
		if (isOwner)
		{
			menu.findItem(R.id.action_edit).setVisible(!poll.closed);
			menu.findItem(R.id.action_delete).setVisible(true);
			menu.findItem(R.id.action_download).setVisible(true);
			menu.findItem(R.id.action_stop).setVisible(!poll.closed);
		}
		else if (isAdmin)
		{
			menu.findItem(R.id.action_edit).setVisible(!poll.closed);
			menu.findItem(R.id.action_delete).setVisible(true);
			menu.findItem(R.id.action_stop).setVisible(!poll.closed);

			// Download appears only when results are available: result management is on,
			// showResult is 0, or showResult is 1 and the poll has closed.
			if (poll.resultMgmt || poll.showResult == 0 || (poll.showResult == 1 && poll.closed))
				menu.findItem(R.id.action_download).setVisible(true);
		}
		else if (canManage)
		{
			// Managers who are neither owner nor admin get only the download action, under the
			// same condition.
			if (poll.resultMgmt || poll.showResult == 0 || (poll.showResult == 1 && poll.closed))
				menu.findItem(R.id.action_download).setVisible(true);
		}
	}

	private final View.OnClickListener optionImageClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The tag is the PollOption attached in bindPoll. The full photo URL, without the
			// thumbnail parameter, is loaded into the overlay.
			final PollOption option = (PollOption) view.getTag();
			final Animation animation = AnimationUtils.loadAnimation(ViewSocietyPollActivity.this, R.anim.bottom_up);
			overlayView.startAnimation(animation);
			overlayView.setVisibility(View.VISIBLE);
			final String url = ApiSession.getInstance().getBaseUrl() +
					"/rest/societies/" + poll.societyId + "/polls/" + poll.id + "/options/" + option.id + "/photo";
			RequestManagers.forFragmentActivity(ViewSocietyPollActivity.this)
					.load(url)
					.signature(new LongCacheKey(option.fileId))
					.into(photoView);
		}
	};

	private void bindPoll(SocietyPoll poll)
	{
		// Old rows and both lists are cleared so a reload after voting does not duplicate options
		// or count stale check boxes.
		this.poll = poll;
		optionsContainer.removeAllViews();
		checkBoxes.clear();
		radioButtons.clear();

		// The status shows "ended", or a relative end time when one is set, and is hidden
		// otherwise.
		if (this.poll.closed)
			statusText.setText(R.string.poll_ended);
		else if (this.poll.endTime != null)
		{
			final CharSequence label = DateUtils.getRelativeDateTimeString(this, this.poll.endTime.getTime(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			statusText.setText(getString(R.string.poll_end_text, label));
		}
		else
			statusText.setVisibility(View.GONE);

		titleText.setText(poll.title);

		if (poll.description == null || poll.description.isEmpty())
			descriptionText.setVisibility(View.GONE);
		else
			descriptionText.setText(poll.description);

		if (this.poll.allowMessage)
			detailsBox.setVisibility(View.VISIBLE);
		else
			detailsBox.setVisibility(View.GONE);

		final User user = SessionHelper.loadUser(this);
		// Ownership compares the stored user's id with the poll creator's id.
		isOwner = user.id == poll.createdBy;
		// Results are shown to the owner, to managers with result access, or as the poll's showResult setting allows
		boolean showResults = isOwner || (canManage && poll.resultMgmt) || (this.poll.userResponse != null && this.poll.showResult == 0) ||
				(this.poll.showResult == 1 && poll.closed);
		// Voting starts disabled only for closed polls; a vote that cannot be changed disables it
		// further down.
		boolean disableVote = poll.closed;
		Set<Long> userChoice = new HashSet<>();

		if (this.poll.voteButton != null && !this.poll.voteButton.isEmpty())
			voteButton.setText(this.poll.voteButton);

		// No earlier response: the vote button shows, and the two hint views appear only while the
		// poll is open.
		if (this.poll.userResponse == null)
		{
			voteButton.setVisibility(View.VISIBLE);

			if (!poll.closed)
			{
				if (!this.poll.allowVoteChange)
					findViewById(android.R.id.text2).setVisibility(View.VISIBLE);

				if (this.poll.showChoice)
					findViewById(R.id.showChoice).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			findViewById(android.R.id.text2).setVisibility(View.GONE);
			// The earlier choices preselect the rows. The button stays only if votes may be
			// changed.
			userChoice.addAll(this.poll.userResponse.optionIds);

			if (this.poll.allowVoteChange)
			{
				voteButton.setVisibility(View.VISIBLE);

				if (this.poll.showChoice)
					findViewById(R.id.showChoice).setVisibility(View.VISIBLE);
			}
			else
				disableVote = true;

			if (this.poll.userResponse.message != null)
				messageInput.setText(this.poll.userResponse.message);
		}

		// Applies after the button may have been shown above, so a closed poll never keeps an
		// active vote button or message field.
		if (disableVote)
		{
			voteButton.setVisibility(View.GONE);
			messageInput.setEnabled(false);
		}

		// Collects every option that ties for the highest count. With votes 3, 5, 5 both 5s are
		// marked; when all counts are 0, none is marked because high stays 0.
		final Set<Long> topVoted = new HashSet<>();
		int total = 0;

		if (showResults)
		{
			int high = 0;

			for (PollOption option : poll.options)
			{
				total += option.votes;

				if (option.votes > high)
				{
					topVoted.clear();
					topVoted.add(option.id);
					high = option.votes;
				}
				else if (high != 0 && high == option.votes)
					topVoted.add(option.id);
			}
		}

		// When radio is true (multiSelect above 1), rows use check boxes; otherwise they use radio
		// buttons.
		final boolean radio = poll.multiSelect > 1;
		final LayoutInflater inflater = getLayoutInflater();

		for (final PollOption option : poll.options)
		{
			final View view = inflater.inflate(R.layout.society_poll_vote_entry, optionsContainer, false);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			final TextView label1 = (TextView) view.findViewById(R.id.label1);
			final RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio);
			final ImageView imageView = (ImageView) view.findViewById(R.id.image1);
			final ProgressBar bar = (ProgressBar) view.findViewById(android.R.id.progress);
			final TextView label2 = (TextView) view.findViewById(android.R.id.text1);
			final TextView label3 = (TextView) view.findViewById(android.R.id.text2);

			if (option.subText == null || option.subText.isEmpty())
				label1.setVisibility(View.GONE);
			else
				label1.setText(option.subText);

			// Thumbnails load only for polls with images. The option is stored as the tag for
			// optionImageClickListener.
			if (poll.hasImage)
			{
				final String url = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + this.poll.societyId +
						"/polls/" + this.poll.id + "/options/" + option.id + "/photo?thumbnail=true";
				RequestManagers.forFragmentActivity(this)
						.load(url)
						.signature(new LongCacheKey(option.fileId))
						.into(imageView);
				imageView.setTag(option);
				imageView.setOnClickListener(optionImageClickListener);
			}
			else
				imageView.setVisibility(View.GONE);

			if (showResults)
			{
				bar.setVisibility(View.VISIBLE);
				// The bar's maximum is the total of all votes, e.g. 3 of 13 votes fills about a
				// quarter.
				bar.setMax(total);
				bar.setProgress(option.votes);

				if (topVoted.contains(option.id))
					label3.setVisibility(View.VISIBLE);

				// Locale.US keeps a decimal point in the share, e.g. 5 votes at 38.4615 gives "5
				// votes (38.46%)".
				if (poll.showCount && poll.showPercent)
					label2.setText(voteLabel(option.votes) + " (" + String.format(Locale.US, "%.2f%%", option.voteShare) + ")");
				else if (poll.showCount)
					label2.setText(voteLabel(option.votes));
				else if (poll.showPercent)
					label2.setText(String.format(Locale.US, "%.2f%%", option.voteShare));
				else
					label2.setVisibility(View.GONE);
			}
			else
			{
				bar.setVisibility(View.GONE);
				label2.setVisibility(View.GONE);
				label3.setVisibility(View.GONE);
			}

			if (radio)
			{
				checkBox.setVisibility(View.VISIBLE);
				radioButton.setVisibility(View.GONE);
				checkBox.setChecked(userChoice.contains(option.id));
				checkBox.setTag(option);
				checkBox.setText(option.optionText);

				if (!disableVote)
				{
					view.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Unchecking is always allowed. Checking counts the boxes already
							// checked across all rows and refuses at the limit, e.g. with
							// multiSelect 2 and two checked, a third shows the toast.
							if (checkBox.isChecked())
								checkBox.setChecked(false);
							else
							{
								int selectedCount = 0;

								for (CheckBox checkBox : checkBoxes)
								{
									if (checkBox.isChecked())
										selectedCount++;
								}

								if (selectedCount >= ViewSocietyPollActivity.this.poll.multiSelect)
									Toast.makeText(ViewSocietyPollActivity.this, "You can select maximum " + poll.multiSelect + " choices", Toast.LENGTH_SHORT).show();
								else
									checkBox.setChecked(true);
							}
						}
					});
				}

				checkBoxes.add(checkBox);
			}
			else
			{
				checkBox.setVisibility(View.GONE);
				radioButton.setVisibility(View.VISIBLE);
				radioButton.setChecked(userChoice.contains(option.id));
				radioButton.setTag(option);
				radioButton.setText(option.optionText);

				if (!disableVote)
				{
					final RadioButton target = radioButton;
					view.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The radio buttons sit in separate rows, so single choice is enforced
							// here by clearing every button before checking the tapped one.
							for (RadioButton radioButton : radioButtons)
								radioButton.setChecked(false);

							target.setChecked(true);
						}
					});
				}

				radioButtons.add(radioButton);
			}

			optionsContainer.addView(view);
		}

		// Polls made by management show "Management" instead of the creator's name.
		String builder = poll.mgmtPoll ? ("Poll created by " + "Management") : ("Poll created by " + poll.createdByName);
		final Date now = new Date();

		// A creation time ahead of the device clock is set to now, so the relative time never
		// describes the future.
		if (poll.createdOn.compareTo(now) > 0)
			poll.createdOn = now;

		builder += ", " + DateUtils.getRelativeTimeSpanString(poll.createdOn.getTime(), now.getTime(), DateUtils.SECOND_IN_MILLIS);
		footerText.setText(builder);
		updateMenuItems();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the photo overlay first and leaves the screen only when no overlay is
		// showing.
		if (overlayView.getVisibility() == View.VISIBLE)
			overlayView.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.close:
				overlayView.setVisibility(View.GONE);
				break;
			case android.R.id.button1:
				// An existing response is reused so the vote is resubmitted on it; a new one gets
				// only the poll id.
				PollResponse response = poll.userResponse;

				if (response == null)
				{
					response = new PollResponse();
					response.pollId = poll.id;
				}

				// Clearing first means only the current selection is sent.
				response.optionIds.clear();

				// Uses the same multiSelect above 1 split as bindPoll to choose which list holds
				// the rows.
				if (poll.multiSelect > 1)
				{
					for (CheckBox checkBox : checkBoxes)
					{
						if (checkBox.isChecked())
						{
							final PollOption option = (PollOption) checkBox.getTag();
							response.optionIds.add(option.id);
						}
					}
				}
				else
				{
					for (RadioButton radioButton : radioButtons)
					{
						if (radioButton.isChecked())
						{
							final PollOption option = (PollOption) radioButton.getTag();
							response.optionIds.add(option.id);
						}
					}
				}

				// No request is made when nothing is selected.
				if (response.optionIds.isEmpty())
				{
					Toast.makeText(this, "Please select the choice", Toast.LENGTH_SHORT).show();
					return;
				}

				// A message is included only when the poll allows one.
				if (poll.allowMessage)
					response.message = messageInput.getText().toString();

				final SocietyPollService service = initState().loadingDialog.createService(SocietyPollService.class);
				final Call<PollResponse> call = service.submitPollResponse(poll.societyId, response);

				new ApiCallback<PollResponse>(call, initState(), this)
				{
					@Override
					public void onError(int code, String error)
					{
						errorHandler.showError(error);
					}

					@Override
					public void onSuccess(PollResponse result)
					{
						// Two broadcasts go out: code 55 with the poll id, then code 56.
						Intent intent = new Intent("action");
						intent.putExtra("code", 55);
						intent.putExtra("pollId", poll.id);
						LocalBroadcastManager.getInstance(ViewSocietyPollActivity.this).sendBroadcast(intent);
						intent = new Intent("action");
						intent.putExtra("code", 56);
						LocalBroadcastManager.getInstance(ViewSocietyPollActivity.this).sendBroadcast(intent);
						Toast.makeText(ViewSocietyPollActivity.this, "Vote submitted Successfully", Toast.LENGTH_SHORT).show();

						// With showResult 0, results become visible once the user has voted, so
						// the poll is reloaded; otherwise the screen closes.
						if (poll.showResult == 0)
							loadPoll(poll.id, poll.societyId);
						else
							finish();
					}
				};

				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_society_poll, menu);
		// Kept so updateMenuItems can change item visibility when the poll loads later.
		this.menu = menu;
		updateMenuItems();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		if (id == R.id.action_edit)
		{
			Intent intent = new Intent(this, SocietyPollWizardActivity.class);
			intent.putExtra("societyId", poll.societyId);
			intent.putExtra("pollId", poll.id);
			// The wizard receives the poll object along with both ids, and this screen closes.
			intent.putExtra("poll", poll);
			startActivity(intent);
			finish();
			return true;
		}
		else if (id == R.id.action_download)
		{
			downloadReport();
			return true;
		}
		else if (id == R.id.action_delete)
		{
			confirmDelete();
			return true;
		}
		else if (id == R.id.action_stop)
		{
			// Ending the poll needs a confirmation before endPoll sends the update.
			DialogUtils.showMessageDialog(this, "End Poll", getString(R.string.are_you_sure), true, new DialogUtils.MessageListener()
			{
				@Override
				public void onAcknowledged()
				{
					endPoll();
				}
			});
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 8 with its first result granted opens the dialog; a denial does
		// nothing.
		if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			if (awaitingPermission)
			{
				awaitingPermission = false;
				showReportDialog();
			}
		}
	}
}
