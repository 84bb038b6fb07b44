/*
 * Shows a society's selected tags as removable chips in a flow layout, with a large add button
 * when no tag is chosen and a small one otherwise. loadTags takes the selected ids and fetches all
 * of the society's tags into tagCache, so that chips can show tag text. Until that fetch finishes,
 * no chips are drawn and the picker will not open. Tags are added through TagPickerFragment and
 * removed after a confirmation dialog. Both paths keep the ordered tags list, the tagIds set and
 * the child views in step, and both report to the TagsControlListener, which also supplies the
 * activity the dialogs need.
 */
package com.branenex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentActivity;

import com.branenex.model.SocietyTag;
import com.nex3z.flowlayout.FlowLayout;

import app.api.ApiCallback;
import app.api.RequestTracker;
import app.api.SocietyApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Custom view to display a set of member tags
 */
public class SocietyTagsControl extends FlowLayout {

    /**
     * getActivity must return a usable activity, because both the picker and the removal dialog
     * are shown through it.
     */
    interface TagsControlListener {

        void onTagAdded(SocietyTag tag);

        void onTagRemoved(long id);

        FragmentActivity getActivity();
    }

    private long societyId;
    private Context context;
    private TextView errorView;
    private ProgressBar progressBar;
    /**
     * Maps a tag id to its tag; null until the society's tags load, and openTagPicker does nothing
     * before then.
     */
    private LongSparseArray<SocietyTag> tagCache;
    /**
     * Selected ids in display order; chip i is child view i, which lets confirmRemoveTag remove
     * both at the same index.
     */
    private List<Long> tags;
    /**
     * Mirrors tags so that a picked tag can be checked for duplicates without scanning the list.
     */
    private Set<Long> tagIds;
    private Button addButton;
    private ImageView addSmallButton;
    /**
     * Set when the view leaves the window; the load callbacks then skip touching any views.
     */
    private boolean detached;
    private TagsControlListener changeListener;
    /**
     * Zero means there is no limit on the number of tags.
     */
    private int maxTags;

    private void confirmRemoveTag(final SocietyTag tag) {
        DialogUtils.showMessageDialog(changeListener.getActivity(), "Remove " + tag.tag, changeListener.getActivity().getString(R.string.are_you_sure), true, new DialogUtils.MessageListener() {
            @Override
            public void onAcknowledged() {
                tagIds.remove(tag.id);
                int position = 0;
                // Finds the chip's index by id; Long.compareTo compares values, whereas == on
                // boxed Longs would compare references.
                while(position < tags.size() && tags.get(position).compareTo(tag.id) != 0)
                    position ++;
                tags.remove(position);
                // This is the same index as in tags, because chips occupy the first child
                // positions in list order.
                removeViewAt(position);
                updateAddButton();
                if (changeListener != null)
                    changeListener.onTagRemoved(tag.id);
            }
        });
    }

    private void refreshTagViews() {
        LayoutInflater inflater = LayoutInflater.from(context);

        //First clear all old views
        int viewCount = getChildCount();
        // Chips are the children that carry a view tag, and they sit at the front. Repeatedly
        // removing child 0 clears them and leaves the remaining children alone once an untagged
        // child reaches the front.
        for(int i = 0; i < viewCount; i++) {
            //Remove the first view while it carries a tag
            if (getChildAt(0).getTag() != null)
                removeViewAt(0);
        }

        // Each chip is inserted at its list index, ahead of the inflated controls, so the chip
        // order matches tags.
        int position = 0;
        for(final long tagId : tags) {
            //Render template
            View tagView = inflater.inflate(R.layout.inline_item_with_delete, this, false);
            TextView tagInfo = (TextView) tagView.findViewById(R.id.tagValue);
            View deleteButton = tagView.findViewById(R.id.removeTag);

            // A selected id missing from the society's tags is shown by its id and stays selected,
            // so nothing is dropped from the saved list.
            SocietyTag t = tagCache.get(tagId);
            if (t == null) {
                t = new SocietyTag();
                t.id = tagId;
                t.tag = "#" + tagId;
            }

            // Whether the control is enabled is read at render time, so calling setEnabled alone
            // does not redraw existing chips.
            if (!isEnabled()) {
                deleteButton.setVisibility(View.GONE);
            }
            else {
                deleteButton.setVisibility(View.VISIBLE);
                // The delete button carries the tag it removes, so the click handler needs no
                // position.
                deleteButton.setTag(t);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocietyTag toDelete = (SocietyTag) v.getTag();
                        confirmRemoveTag(toDelete);
                    }
                });
            }

            tagInfo.setText(t.tag);

            //Add to ui
            addView(tagView, position);
            //Attach tag for deletion
            tagView.setTag(t);
            position ++;
        }
    }

    private void updateAddButton() {
        // Example with maxTags 3: with 3 tags both buttons are hidden, with 0 the large button
        // shows, and with 1 or 2 the small icon shows. A disabled control hides both buttons
        // whatever the count.
        if (!isEnabled() || (maxTags != 0 && tags.size() >= maxTags)) {
            addButton.setVisibility(View.GONE);
            addSmallButton.setVisibility(View.GONE);
        }
        else if (tags.size() == 0) {
            addButton.setVisibility(View.VISIBLE);
            addSmallButton.setVisibility(View.GONE);
        }
        else {
            addButton.setVisibility(View.GONE);
            addSmallButton.setVisibility(View.VISIBLE);
        }
        // Changing visibility changes the children's sizes, so the flow layout is asked to measure
        // and draw again.
        requestLayout();
        invalidate();
    }

    private void openTagPicker() {
        if (changeListener == null || tagCache == null) //No progress until listener present and tags loaded
            return;

        // Both add buttons are hidden while the picker is open. They only come back through
        // updateAddButton, which is called when the picker is closed.
        addButton.setVisibility(View.GONE);
        addSmallButton.setVisibility(View.GONE);

        TagPickerFragment fragment = TagPickerFragment.newInstance(societyId);
        fragment.setTagPickerListener(new TagPickerFragment.TagPickerListener() {
            @Override
            public void onTagPicked(SocietyTag tag) {
                //Add tag to internal list
                tagCache.put(tag.id, tag);
                // Picking a tag that is already selected changes nothing, except that it restores
                // the add buttons hidden when the picker opened.
                if (tagIds.contains(tag.id)) { //Already added
                    updateAddButton();
                    return;
                }

                tagIds.add(tag.id);
                tags.add(tag.id);

                // changeListener cannot be null here, because openTagPicker returns early without
                // one.
                changeListener.onTagAdded(tag);

                updateAddButton();
                // All chips are rebuilt, so the new tag appears last, matching its place in tags.
                refreshTagViews();
            }

            @Override
            public void onPickerCancelled() {
                updateAddButton();
            }
        });
        fragment.show(changeListener.getActivity().getSupportFragmentManager(), "tagPicker");
    }

    public SocietyTagsControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Inflating with this as the root adds the layout's controls as children of the flow
        // layout; tag chips are later inserted in front of them.
        LayoutInflater.from(context).inflate(R.layout.control_society_tags, this);

        addButton = (Button) findViewById(R.id.addTag);
        addSmallButton = (ImageView) findViewById(R.id.addTagSmall);

        //Check if the control is read-only
        boolean enabled = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true);
        // The read-only state comes from the android:enabled XML attribute, read directly from
        // attrs, so attrs must be non-null as it is when the view is inflated from a layout.
        if (!enabled) { //Lock control
            addButton.setVisibility(View.GONE);
        }

        // The layout editor preview stops here, leaving the error view, the progress bar and the
        // click handlers unset.
        if (isInEditMode())
            return;

        errorView = (TextView) findViewById(R.id.errorMessage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openTagPicker();
            }
        });

        addSmallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openTagPicker();
            }
        });
    }

    /**
     * User tags that are attached to the view
     */
    public List<Long> getTags() {
        // Returns the list the control edits, not a copy; null before loadTags runs.
        return tags;
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    /**
     * Must run before any add or remove. The selected ids are copied, so later edits do not change
     * the caller's list. Duplicates in selected stay in tags but appear only once in tagIds. A
     * maxTags of 0 allows any number of tags.
     */
    public void loadTags(List<Long> selected, RequestTracker requestTracker, long societyId, int maxTags) {

        tagIds = new HashSet<>();
        tags = new ArrayList<>();
        tags.addAll(selected);
        tagIds.addAll(selected);

        this.societyId = societyId;
        this.maxTags = maxTags;
        progressBar.setVisibility(View.VISIBLE);

        //Load all tags of the society to render the selected tags
        Retrofit retrofit = requestTracker.retrofit;
        Call<List<SocietyTag>> apiCall = retrofit.create(SocietyApi.class).listTags(this.societyId);
        new ApiCallback<List<SocietyTag>> (apiCall, requestTracker, null) {
            @Override
            public void onError(int status, String message) {
                if (detached)
                    return;

                progressBar.setVisibility(GONE);
                errorView.setText("Error loading tags. Try again later");
                errorView.setVisibility(VISIBLE);
            }

            @Override
            public void onSuccess(List<SocietyTag> data) {
                if (detached)
                    return;

                progressBar.setVisibility(GONE);

                // The cache is rebuilt from scratch on every successful load.
                tagCache = new LongSparseArray<>();
                for(SocietyTag tag: data)
                    tagCache.put(tag.id, tag);

                // Chips are drawn only now, once the tag text is known.
                refreshTagViews();
                updateAddButton();
            }
        };
    }

    /**
     * Specify a listener for tag events. Triggered when tags are added or removed
     */
    public void setChangeListener(TagsControlListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling hides both add buttons at once. Enabling shows nothing by itself; the buttons
        // come back on the next updateAddButton call.
        if (!enabled) {
            addButton.setVisibility(View.GONE);
            addSmallButton.setVisibility(GONE);
        }
        super.setEnabled(enabled);
    }
}
