/*
 * Lets the user pick a society's ticket category, or lets a manager create one, in a dialog.
 * onCreate reads societyId, canManage and allCategory from the arguments before onCreateDialog
 * uses them. onCreateDialog resolves the listener, wires the search box, add button and list, then
 * starts loading the categories through TicketService. The search text filters the loaded list.
 * Choosing a row, or creating a category from the search text, reports through
 * CategorySelectListener and dismisses the dialog.
 */
package com.branenex.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.branenex.model.TicketCategory;

import app.api.ApiCallback;
import app.api.TicketService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TicketCategoryPickerFragment extends DialogHostFragment {
  private ErrorHandler statusView;
  private TicketCategoryAdapter adapter;
  private ListView categoryList;
  private View addButton;
  private long societyId;
  private boolean canManage;
  private boolean allCategory;
  private String query;
  private EditText searchField;
  private View progressView;
  private List<TicketCategory> categories;

  /**
   * A null list means the load has not finished, so nothing is shown yet. An empty query shows
   * every category; otherwise the match is a substring of the lowercased name against the already
   * lowercased query, so "plu" matches "Plumbing".
   */
  private void filterCategories() {
    if (categories == null) {
      return;
    }
    List<TicketCategory> filtered;
    if (query == null || query.isEmpty()) {
      filtered = categories;
    } else {
      filtered = new ArrayList<>();
      for (TicketCategory category : categories) {
        if (category.name.toLowerCase().contains(query)) {
          filtered.add(category);
        }
      }
    }
    adapter.setSourceItems(filtered);
    adapter.notifyDataSetChanged();
  }

  public interface CategorySelectListener {
    void onCategorySelected(TicketCategory category);
  }

  /**
   * Cleared in onDetach, so after the fragment is attached again it must be set anew unless the
   * activity implements the interface.
   */
  private CategorySelectListener listener;

  public void setListener(CategorySelectListener listener) {
    this.listener = listener;
  }

  /**
   * Passes the three flags as arguments so onCreate can read them.
   */
  static TicketCategoryPickerFragment newInstance(long societyId, boolean canManage, boolean allCategory) {
    TicketCategoryPickerFragment fragment = new TicketCategoryPickerFragment();
    Bundle args = new Bundle();
    args.putLong("societyId", societyId);
    args.putBoolean("canManage", canManage);
    args.putBoolean("allCategory", allCategory);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
    builder.setTitle("Vendor");
    @SuppressLint("InflateParams")
    View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_ticket_category_picker, null);
    builder.setView(content);

    FragmentActivity target = getActivity();
    // A host activity that implements the interface takes priority over a listener given through
    // setListener; with neither, creating the dialog throws.
    if (target instanceof CategorySelectListener) {
      listener = (CategorySelectListener) target;
    } else if (listener == null) {
      throw new RuntimeException(target.toString() + " must implement OnFragmentInteractionListener");
    }

    adapter = new TicketCategoryAdapter(getActivity());
    categoryList = content.findViewById(android.R.id.list);
    addButton = content.findViewById(android.R.id.button1);
    progressView = content.findViewById(android.R.id.progress);
    statusView = new ErrorHandler(categoryList);

    categoryList.setAdapter(adapter);
    searchField = content.findViewById(android.R.id.text1);
    searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Stored trimmed and lowercased so filterCategories can match without changing case.
        query = s.toString().trim().toLowerCase();
        filterCategories();
      }
    });

    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The empty check uses the trimmed query, but the name sent is the raw field text, so "
        // Lift " passes the check and is sent with its spaces and case.
        if (query == null || query.isEmpty()) {
          searchField.setError("Please enter a valid name");
          searchField.requestFocus();
          return;
        }
        TicketCategory category = new TicketCategory();
        category.societyId = societyId;
        category.name = searchField.getText().toString();
        Call<TicketCategory> call = initState().retrofit
            .create(TicketService.class)
            .createCategory(societyId, category);
        // The progress view stays visible until the response. On success the server's category
        // goes to the listener and the dialog closes; on error the message is shown and the dialog
        // stays open.
        progressView.setVisibility(View.VISIBLE);
        new ApiCallback<TicketCategory>(call, initState(), null) {
          @Override
          public void onSuccess(TicketCategory category) {
            progressView.setVisibility(View.GONE);
            listener.onCategorySelected(category);
            dismiss();
          }

          @Override
          public void onError(int statusCode, String message) {
            statusView.showError(message);
            progressView.setVisibility(View.GONE);
          }
        };

      }
    });
    categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position refers to the filtered rows in the adapter, not to the full categories
        // list.
        TicketCategory category = adapter.getItem(position);
        listener.onCategorySelected(category);
        dismiss();
      }
    });
    // The load starts each time the dialog is created; both callbacks hide the progress view.
    final Call<List<TicketCategory>> call = initState().retrofit
        .create(TicketService.class)
        .getTicketCategories(societyId);
    new ApiCallback<List<TicketCategory>>(call, initState(), null) {
      @Override
      public void onSuccess(List<TicketCategory> result) {
        categories = result;
        // The "All" entry is placed first in the list returned by the call, with only its name
        // set.
        if (allCategory) {
          TicketCategory category = new TicketCategory();
          category.name = "All";
          categories.add(0, category);
        }
        progressView.setVisibility(View.GONE);
        if (canManage) {
          // Only managers get the add button as the empty view, so it appears when the list has no
          // rows.
          categoryList.setEmptyView(addButton);
        }
        filterCategories();
      }

      @Override
      public void onError(int statusCode, String message) {
        progressView.setVisibility(View.GONE);
        statusView.showError(message);
      }
    };
    return builder.create();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before onCreateDialog, which needs societyId for both server calls.
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      societyId = bundle.getLong("societyId");
      canManage = bundle.getBoolean("canManage");
      allCategory = bundle.getBoolean("allCategory");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }
}
