/*
 * Searches societies by name and passes the chosen one to the host. search checks the field, shows
 * the "searching" text and sends searchSocieties through Retrofit. On success the result is stored
 * and shown through SocietyListAdapter, and on failure the host shows the error. An optional "new
 * society" button, enabled by the allowNewSociety argument, opens SocietyActivity with the typed
 * name and notifies the host. The host must implement SocietySearchListener.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.branenex.model.Society;

import app.api.SocietyApi;
import app.api.ApiCallback;
import app.api.FilePicker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class SocietySearchFragment extends BaseFragment implements View.OnClickListener {
    public interface SocietySearchListener {
        void onSocietySelected(Society society);

        void showError(String error);

        void onNewSocietyClick();
    }

    private SocietySearchListener listener;
    private EditText searchField;
    private TextView searchingText;
    private View resultContainer;
    private SocietyListAdapter adapter;
    private List<Society> societies;

    public SocietySearchFragment() {
    }

    /**
     * An empty trimmed name puts an error on the field and sends no request. Otherwise the result
     * container is hidden until a response arrives, and the name is sent with 0L and an empty
     * string as the other arguments.
     */
    private void search() {
        searchField.setError(null);
        String name = searchField.getText().toString().trim();
        if (name.isEmpty()) {
            searchField.setError("Please enter society name to search");
            searchField.requestFocus();
            return;
        }

        searchingText.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.INVISIBLE);

        SocietyApi api = getClientHolder().retrofit.create(SocietyApi.class);
        Call<List<Society>> call = api.searchSocieties(name, 0L, "");
        // No progress provider is passed here. On success the result replaces societies before
        // showResults reads it.
        new ApiCallback<List<Society>>(call, getClientHolder(), null) {
            @Override
            public void onSuccess(List<Society> result) {
                societies = result;
                showResults();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                listener.showError(errMsg);
            }
        };
    }

    public static SocietySearchFragment newInstance(boolean allowNewSociety) {
        SocietySearchFragment f = new SocietySearchFragment ();
        Bundle args = new Bundle();
        args.putBoolean("allowNewSociety", allowNewSociety);
        f.setArguments(args);

        return f;
    }

    /**
     * Reverses the visibility change made in search, then hands the stored list to the adapter and
     * redraws.
     */
    private void showResults() {
        searchingText.setVisibility(View.INVISIBLE);
        resultContainer.setVisibility(View.VISIBLE);
        adapter.setSocieties(societies);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SocietySearchListener) {
            listener = (SocietySearchListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_society_search, container, false);

        // Defaults to false when there are no arguments, for example when the public constructor
        // is used directly.
        boolean allowNewSociety = false;
        if (getArguments() != null) {
            Bundle args = getArguments();
            allowNewSociety = args.getBoolean("allowNewSociety");
        }

        searchField = (EditText)view.findViewById(R.id.search);
        searchingText = (TextView)view.findViewById(R.id.searchingText);
        resultContainer = view.findViewById(R.id.searchResultContainer);
        ListView societyList = (ListView)view.findViewById(R.id.societyList);
        ImageButton btnSearch = (ImageButton)view.findViewById(R.id.searchButton);

        // The add button and its text are made visible only when allowed; otherwise they keep
        // whatever visibility the layout gives them.
        if (allowNewSociety) {
            Button btnAdd = (Button)view.findViewById(android.R.id.button1);
            btnAdd.setVisibility(View.VISIBLE);
            btnAdd.setOnClickListener(this);
            View tvNewText = view.findViewById(android.R.id.text1);
            tvNewText.setVisibility(View.VISIBLE);
        }

        // Until a search returns, the adapter has no rows and the list shows its empty view.
        societyList.setEmptyView(view.findViewById(android.R.id.empty));
        societies = new ArrayList<>();
        adapter = new SocietyListAdapter(getActivity());
        societyList.setAdapter(adapter);
        societyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The keyboard is hidden before the selection goes to the host, and the item is
                // read from the adapter at the clicked position.
                FilePicker.hideKeyboard(searchField);
                Society society = (Society) adapter.getItem(position);
                listener.onSocietySelected(society);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a search and reports the event as handled;
                // other actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }

                return false;
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // button1 is the only view registered with this handler. The untrimmed search text is sent
        // as "name" before the host is notified.
        if (v.getId() == android.R.id.button1) {
            Intent i = new Intent(requireContext(), SocietyActivity.class);
            i.putExtra("name", searchField.getText().toString());
            startActivity(i);
            listener.onNewSocietyClick();
        }
    }
}
