/*
 * Shows a list of history items in a dialog without a title, filled asynchronously through the
 * HistoryLoader given to newInstance. onCreateView inflates the list, asks the loader for items,
 * and the callback hands them to a HistoryAdapter; when there is no loader, the dialog dismisses
 * itself.
 */
package com.branenex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.branenex.model.HistoryItem;

import app.callback.TaskCallback;

import java.util.List;

public class HistoryDialog extends DialogFragment {

    /**
     * Lets the caller decide how history is fetched; it must pass the result to the callback.
     */
    interface HistoryLoader {
        void loadHistory(TaskCallback<List<HistoryItem>> taskCallback);
    }

    /**
     * Kept in a field and not in the arguments, so a fragment recreated by the system has no
     * loader and is dismissed in onCreateView.
     */
    private HistoryLoader loader;

    public static HistoryDialog newInstance(HistoryLoader loader) {
        HistoryDialog frag = new HistoryDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        frag.loader = loader;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_dialog, container, false);
        final HistoryAdapter adapter = new HistoryAdapter(getActivity());

        if(loader != null) {
            // The list stays empty, showing the empty view, until onSuccess supplies the items.
            loader.loadHistory(new TaskCallback<List<HistoryItem>>() {
                @Override
                protected void onSuccess(List<HistoryItem> result) {
                    adapter.setSourceItems(result);
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            dismiss();
        }

        View emptyView = rootView.findViewById(android.R.id.empty);
        final ListView lv = rootView.findViewById(R.id.history);
        lv.setEmptyView(emptyView);
        lv.setAdapter(adapter);
        // getDialog is null when the fragment is shown embedded and not as a dialog, so the title
        // feature is requested only for a real dialog.
        if(getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return rootView;
    }

}
