/*
 * Shows a list of attachments supplied by the host activity in a dialog and forwards every user
 * action to that host through ManageAttachmentsInteraction, which onAttach requires the host to
 * implement. onCreateView builds the list and the add button from the host's permission flag and
 * triggers the first load. loadAttachments asks the host for data and refreshes the adapter when
 * the callback reports. onDestroy tells the host and drops the reference, so callbacks that arrive
 * later are ignored.
 */
package com.branenex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.callback.TaskCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

/**
 * Also acts as the adapter's remove listener, so remove taps on a row come back through onRemove
 * with that row's position.
 */
public class ManageAttachmentsDialog extends androidx.fragment.app.DialogFragment implements AttachmentAdapter.RemoveListener {

    /**
     * Set in onAttach and cleared in onDestroy; the null check in loadAttachments depends on this
     * being cleared.
     */
    private ManageAttachmentsInteraction interaction;
    private ListView attachmentList;
    private ErrorHandler errorPresenter;

    /**
     * Depends on errorPresenter, which exists only after onCreateView has run.
     */
    public void showError(String error) {
        errorPresenter.showError(error);
    }

    public static ManageAttachmentsDialog newInstance() {
        return new ManageAttachmentsDialog();
    }

    private AttachmentAdapter attachmentAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here at attach time means every later use of interaction can assume the host
        // implements the interface.
        if (context instanceof ManageAttachmentsInteraction) {
            interaction = (ManageAttachmentsInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ManageAttachmentsInteraction");
        }
    }

    public void loadAttachments() {
        interaction.getAttachments(new TaskCallback<List<AttachmentAdapter.Attachment>>() {
            @Override
            protected void onUpdate(List<AttachmentAdapter.Attachment> attachments) {
                // Drops updates that arrive after onDestroy has cleared interaction or after the
                // fragment is detached.
                if (interaction != null && !isDetached()) {
                    attachmentAdapter.setAttachments(attachments);
                    // Only the adapter refresh is posted to the UI thread, because the thread that
                    // delivers onUpdate is not fixed here.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attachmentAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_manage_attachments, container, false);
        attachmentList = view.findViewById(R.id.attachmentList);
        errorPresenter = new ErrorHandler(attachmentList);
        FloatingActionButton addAttachment = view.findViewById(R.id.addAttachment);
        // The same flag decides whether the add button is shown and is passed to the adapter, so
        // both reflect one permission check.
        final boolean canManage = interaction.canAddAttachments();
        if (canManage) {
            addAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interaction.addAttachment();
                }
            });
        } else addAttachment.hide();
        attachmentAdapter = new AttachmentAdapter(getActivity(), this, canManage);
        attachmentList.setAdapter(attachmentAdapter);
        attachmentList.setEmptyView(view.findViewById(android.R.id.empty));
        attachmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list position is passed unchanged, so the host must index attachments in the
                // order it returned them.
                interaction.openAttachment(i);
            }
        });
        loadAttachments();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The host is notified before the reference is dropped, since the notification needs it.
        interaction.onViewDestroyed();
        interaction = null;
    }

    @Override
    public void onRemove(int position) {
        interaction.removeAttachment(position);
    }

    interface ManageAttachmentsInteraction {
        boolean canAddAttachments();

        void addAttachment();

        void removeAttachment(int index);

        void getAttachments(TaskCallback<List<AttachmentAdapter.Attachment>> callback);

        void onViewDestroyed();

        void openAttachment(int i);
    }
}
