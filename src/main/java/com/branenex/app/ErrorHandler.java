/*
 * Shows error and info messages in an inline feedback panel when one is wired in. When it is built
 * with only a root view, errors appear instead in an indefinite Snackbar whose action opens a
 * dialog holding the latest message. The visible flag tracks whether the panel is showing, so that
 * hideIfShown can report whether it hid anything.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;

public class ErrorHandler {

    private TextView messageView;
    private View mainView;
    private LottieAnimationView iconView;
    private boolean visible;
    private String pendingMessage;
    private Snackbar snackbar;
    private DialogUtils.MessageListener listener;
	private View rootView;

	/**
	 * Leaves messageView null, so showError uses the Snackbar path and the showInfo methods do
	 * nothing.
	 */
	public ErrorHandler(View rootView) {
		this.rootView = rootView;
	}

	public ErrorHandler(BaseActivity activity) {
		this(activity, null);
    }

    public ErrorHandler(BaseActivity activity, DialogUtils.MessageListener listener) {
		this(activity.findViewById(R.id.feedbackMain),
             (TextView) activity.findViewById(R.id.feedbackText),
             activity.findViewById(R.id.feedbackButton),
             (LottieAnimationView) activity.findViewById(R.id.feedbackIcon),
				listener);
    }

	/**
	 * dismissView must not be null, because its click listener is set unconditionally. The
	 * listener argument may be null.
	 */
	public ErrorHandler(View mainView, TextView messageView, View dismissView,
	                    LottieAnimationView iconView, DialogUtils.MessageListener listener) {
		this.mainView = mainView;
		this.messageView = messageView;
		this.iconView = iconView;
		this.listener = listener;
		dismissView.setOnClickListener(this::onDismissClicked);
	}

	private void onDismissClicked(View view) {
        mainView.setVisibility(View.GONE);
        visible = false;
        if (listener != null) {
            listener.onAcknowledged();
        }
    }

    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

	/**
	 * Returns true only when it actually hid the panel; with no panel or a hidden one it returns
	 * false.
	 */
	boolean hideIfShown() {
		if (visible && mainView != null) {
			mainView.setVisibility(View.GONE);
			visible = false;
			return true;
		} else {
			return false;
		}
	}

	public void showError(String message) {
        // Null or empty messages are dropped, so they never open an empty panel or Snackbar.
        if (message == null || message.isEmpty())
            return;
        if (messageView != null) {
            visible = true;
            iconView.setAnimation(R.raw.error);
            iconView.playAnimation();
            messageView.setText(message);
            mainView.setVisibility(View.VISIBLE);
            mainView.requestFocus();
        } else {
            // Updated on every call, so the dialog opened from the Snackbar action shows the most
            // recent error even after the Snackbar text has been replaced.
            pendingMessage = message;
            // Reuses a Snackbar that is still showing by changing its text, rather than stacking a
            // new one.
            if (snackbar == null || !snackbar.isShown()) {
                snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.snackbar_view, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(snackbar.getContext(), R.style.AlertDialogTheme);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.setMessage(pendingMessage);
                                dialog.show();
                            }
                        });
                snackbar.show();
            } else {
                snackbar.setText(message);
            }
        }
    }

	/**
	 * Unlike showError, this has no Snackbar fallback: without a panel the message is not shown.
	 */
	void showInfo(String message) {
		if (messageView != null) {
			visible = true;
            iconView.setAnimation(R.raw.info);
            iconView.playAnimation();
            messageView.setText(message);
			mainView.setVisibility(View.VISIBLE);
            mainView.requestFocus();
		}
	}

	void showFormattedInfo(String message) {
		if (messageView != null) {
			visible = true;
            iconView.setAnimation(R.raw.info);
            iconView.playAnimation();
            // The message is passed through DialogUtils.fromHtml, so markup in it is rendered
            // rather than shown as plain text.
            messageView.setText(DialogUtils.fromHtml(message));
			mainView.setVisibility(View.VISIBLE);
            mainView.requestFocus();
		}
	}

}
