/*
 * Shows the list of import errors as one wizard step and hands navigation back to the hosting
 * activity. onAttach requires the context to implement ImportErrorsListener and throws otherwise.
 * When the view is created, it reads the errors from the listener's import data and wires the
 * previous and next buttons to the listener. The listener is cleared on detach.
 */
package com.branenex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.branenex.model.SocietyImportData;

import java.util.List;

/**
 * Fragment to display import errors.
 * Activities that use this fragment must implement the
 * {@link ImportErrorsListener} interface
 * to handle interaction events.
 */
public class ImportErrorsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private ImportErrorsListener listener;
    private ArrayAdapter<String> errorAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ImportErrorsFragment.
     */
    public static ImportErrorsFragment newInstance() {
        return new ImportErrorsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here exposes a host without the interface at attach time, rather than at the
        // first click.
        if (context instanceof ImportErrorsListener) {
            listener = (ImportErrorsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_import_society_errors, container, false);
        ListView errorList = (ListView) layout.findViewById(R.id.errorList);

        // The errors are read each time the view is created, so recreating the view picks up the
        // current import data.
        List<String> errors = listener.getSocietyImportData().errors;
        errorAdapter = new ArrayAdapter<>(getActivity(), R.layout.import_error_list_item, errors);
        errorList.setAdapter(errorAdapter);

        Button prevButton = (Button) layout.findViewById(R.id.previousButton);
        Button nextButton = (Button) layout.findViewById(R.id.nextButton);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPreviousClicked();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNextClicked();
            }
        });

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so the detached fragment no longer holds it.
        listener = null;
    }

    public interface ImportErrorsListener {
        void onPreviousClicked();
        SocietyImportData getSocietyImportData();
        void onNextClicked();
    }
}
