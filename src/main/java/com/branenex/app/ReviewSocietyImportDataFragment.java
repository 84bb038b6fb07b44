/*
 * Shows the society import data held by the host activity in a list for review, with previous and
 * next buttons that hand navigation back to the host. The host must implement
 * OnFragmentInteractionListener. onAttach stores it; onCreateView builds the adapter and list,
 * wires the buttons, pulls the data from the host and fills the list; onDetach drops the
 * reference. The fragment holds no data of its own beyond what the listener returns.
 */
package com.branenex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.branenex.model.SocietyImportData;

public class ReviewSocietyImportDataFragment extends Fragment {
    private ImportReviewAdapter adapter;
    private SocietyImportData importData;
    private ListView dataList;
    private OnFragmentInteractionListener listener;
    
    /**
     * Attaches an empty argument bundle; nothing is read back from it.
     */
    public static ReviewSocietyImportDataFragment newInstance() {
        ReviewSocietyImportDataFragment fragment = new ReviewSocietyImportDataFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void populateList() {
        // Shows data only once the list exists, data has been fetched and isDetached() is false; otherwise
        // nothing is drawn.
        if (dataList != null && importData != null && !isDetached()) {
            adapter.showImportData(importData);
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws at once, so a later
        // button click or data fetch always finds a listener of the right type.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener)context;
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
        View v = inflater.inflate(R.layout.fragment_review_society_import_data, container, false);
        adapter = new ImportReviewAdapter(getActivity());
        dataList = (ListView)v.findViewById(R.id.dataList);
        dataList.setAdapter(adapter);

        // Both buttons only forward the click to the host, which decides what previous and next
        // mean.
        final Button previousButton = (Button)v.findViewById(R.id.previousButton);
        final Button nextButton = (Button)v.findViewById(R.id.nextButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPreviousClicked2();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNextClicked2();
            }
        });

        // The data is pulled from the host each time the view is created, after the adapter and
        // list exist, so populateList's guards pass whenever the host returns non-null data.
        importData = listener.getSocietyImportData();
        populateList();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;    //detach
    }

    public interface OnFragmentInteractionListener {
        SocietyImportData getSocietyImportData();
        void onPreviousClicked2();
        void onNextClicked2();
    }

}
