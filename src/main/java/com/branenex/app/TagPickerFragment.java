/*
 * A dialog fragment that lists a society's tags from the server, filters them as the user types
 * and reports the choice to a TagPickerListener. newInstance puts societyId in the arguments,
 * onCreate reads it back, and onCreateView wires the views and starts loadTags. allTags stays null
 * until the load succeeds, and filteredTags always lines up with the list rows, so a clicked
 * position picks its tag. Done either reuses a tag whose name matches case-insensitively or
 * creates one on the server and broadcasts code 50 on "action".
 */
package com.branenex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.branenex.model.SocietyTag;

import app.api.ApiCallback;
import app.api.SocietyApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TagPickerFragment extends DialogHostFragment {
    public interface TagPickerListener {
        void onTagPicked(SocietyTag tag);
        void onPickerCancelled();
    }

    /**
     * Stays 0 when the fragment was made without arguments.
     */
    private long societyId;
    private ListView tagList;
    private View progressBar;
    private EditText tagName;
    private TagPickerListener listener;
    private ErrorHandler loader;
    /**
     * Null until loadTags succeeds; filterTags and onDoneClicked both read it.
     */
    private List<SocietyTag> allTags;
    /**
     * Rebuilt on every filter in the same order as the adapter rows, so a row position indexes it
     * directly.
     */
    private List<SocietyTag> filteredTags;

    static TagPickerFragment newInstance(long societyId) {
        TagPickerFragment frag = new TagPickerFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        frag.setArguments(args); return frag;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) societyId = args.getLong("societyId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tag_picker, container, false);
        tagList = root.findViewById(R.id.tagList);
        progressBar = root.findViewById(R.id.progressBar);
        tagName = root.findViewById(R.id.tagName);
        loader = new ErrorHandler(progressBar);

        tagName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // The text is trimmed and lower-cased before matching: "  Gym " becomes "gym",
                // which matches "Gymnasium" and "Open gym".
                String filterStr = s.toString().trim().toLowerCase();
                filterTags(filterStr);
            }
        });

        tagList.setOnItemClickListener((parent, view, position, id) -> onTagItemClicked(parent, view, position, id));
        Button closeButton = root.findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener((View clicked) -> onDoneClicked(clicked));
        loadTags();
        return root;
    }

    private void filterTags(String filterStr) {
        // Without an activity no adapter can be built, so the filter is skipped.
        if (getActivity() == null) return;
        filteredTags = new ArrayList<>();
        List<String> strTags = new ArrayList<>();

        // An empty filter shows every tag in the order the server returned them.
        if (filterStr.isEmpty()) {
            filteredTags.addAll(allTags);
            for (SocietyTag tag : filteredTags) strTags.add(tag.tag);
        } else {
            for (SocietyTag tag : allTags) {
                if (tag.tag.toLowerCase().contains(filterStr)) {
                    filteredTags.add(tag); strTags.add(tag.tag);
                }
            }
        }

        // A new adapter is set on each change, built from strTags, which runs parallel to
        // filteredTags.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, strTags);
        tagList.setAdapter(adapter);
    }

    private void loadTags() {
        progressBar.setVisibility(View.VISIBLE);
        Call<List<SocietyTag>> c = initState().loadingDialog.createService(SocietyApi.class).listTags(societyId);
        new ApiCallback<List<SocietyTag>>(c, initState(), null) {
            @Override public void onSuccess(List<SocietyTag> list) {
                allTags = list;
                progressBar.setVisibility(View.GONE);
                // Filling the list with every tag first and only then enabling tagName means
                // typing starts with the tags in place.
                filterTags("");
                tagName.setEnabled(true);
            }
            @Override public void onError(int code, String errorMsg) {
                // On failure the list stays empty and tagName is not enabled here.
                progressBar.setVisibility(View.GONE);
                loader.showError(errorMsg);
            }
        };
    }

    private void onTagItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null)
            listener.onTagPicked(filteredTags.get(position));
        dismiss();
    }

    // Picks an existing tag with the typed name, or creates it on the server first.
    private void onDoneClicked(View view) {
        // Before the tags have loaded, Done only closes the dialog and nothing is reported.
        if (allTags == null) { dismiss(); return; }
        String newTagName = tagName.getText().toString().trim();
        SocietyTag foundTag = null;

        for (SocietyTag tag : allTags) {
            // The loop does not stop at a match, so with duplicate names the last one wins; "gym"
            // matches "GYM".
            if (tag.tag.equalsIgnoreCase(newTagName))
                foundTag = tag;
        }

        if (foundTag != null) {
            listener.onTagPicked(foundTag); dismiss();
        } else {
            SocietyTag newTag = new SocietyTag();
            newTag.tag = newTagName; newTag.societyId = societyId;
            Call<SocietyTag> c = initState().loadingDialog.createService(SocietyApi.class).addTag(societyId, newTag);
            new ApiCallback<SocietyTag>(c, initState(), null) {
                @Override public void onSuccess(SocietyTag t) {
                    Context ctxt = requireContext();
                    if (ctxt != null) {
                        Intent intent = new Intent("action");
                        // BaseFragment instances whose view exists receive this through
                        // onBroadcastReceived with code 50.
                        intent.putExtra("code", 50);
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ctxt).sendBroadcast(intent);
                        listener.onTagPicked(t);
                    }
                    // Runs after every successful creation, whether or not the listener was
                    // called.
                    dismiss();
                }
                @Override public void onError(int code, String errorMsg) {
                    // The dialog stays open on failure, so the user can change the name and press
                    // Done again.
                    loader.showError(errorMsg);
                }
            };
        }
    }

    /**
     * Clearing the listener on detach stops callbacks to a host that is gone.
     */
    @Override public void onDetach() { super.onDetach(); listener = null; }
    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only a cancel reports onPickerCancelled; the paths that call dismiss do not.
        if (listener != null) listener.onPickerCancelled();
    }
    public void setTagPickerListener(TagPickerListener listener) { this.listener = listener; }
}
