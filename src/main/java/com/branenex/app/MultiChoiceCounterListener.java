/*
 * Shows the number of checked list items as the action mode title during multi-choice selection,
 * and leaves mode creation and item actions to subclasses.
 */
package com.branenex.app;

import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;

abstract class MultiChoiceCounterListener implements AbsListView.MultiChoiceModeListener {
    private int selectedCount = 0;

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Resets the count so the next action mode starts from zero.
        selectedCount = 0;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean checked) {
        if(checked)
            selectedCount++;
        else
            selectedCount--;
        actionMode.setTitle(String.valueOf(selectedCount));
    }
}
