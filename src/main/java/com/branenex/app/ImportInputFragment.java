/*
 * Lets the user pick a file for a society import and request its upload, as one wizard step.
 * onAttach checks that the hosting activity implements ImportInputListener. The download link and
 * browse button go straight to the listener, while the next button validates first. setFileName
 * writes a name into the file field, and onNextClicked asks the listener for an upload only when
 * that field is not empty.
 */
package com.branenex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Wizard step to import society data.
 * Activities that use this fragment must implement the
 * {@link ImportInputListener} interface
 * to handle interaction events.
 */
public class ImportInputFragment extends Fragment {
    /**
     * Assigned in onCreateView, so setFileName and onNextClicked need the view to exist first.
     */
    private EditText fileNameInput;
    private ImportInputListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ImportInputFragment.
     */
    public static ImportInputFragment newInstance() {
        // The bundle is empty and carries no arguments.
        ImportInputFragment fragment = new ImportInputFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set file name for upload.
     * @param fileName file name to be set.
     */
    public void setFileName(String fileName) {
        fileNameInput.setText(fileName);
    }

    /**
     * Also reached from the next button. An empty field reports an error through the listener and
     * stops there, with no upload request.
     */
    public void onNextClicked() {
        if(fileNameInput.getText().toString().isEmpty()) {
            listener.showError("Please select a file to upload");
            return;
        }
        listener.onUploadRequested();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here exposes a host without the interface at attach time, rather than at the
        // first click.
        if (context instanceof ImportInputListener)
            listener = (ImportInputListener) context;
        else {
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
        View layout = inflater.inflate(R.layout.fragment_import_society_input, container, false);
        layout.findViewById(R.id.downloadLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDownloadLinkClick();
            }
        });
        Button nextButton = (Button) layout.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });
        // The nextButton variable is reused for the browse button; the next button's listener is
        // already attached.
        nextButton = (Button) layout.findViewById(R.id.browseFile);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBrowseClick();
            }
        });
        // Looked up last, but before any click can run, so the handlers above can read it.
        fileNameInput = (EditText) layout.findViewById(R.id.fileName);
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer holds the activity.
        listener = null;
    }

    public interface ImportInputListener {
        void onDownloadLinkClick();
        void showError(String error);
        void onUploadRequested();
        void onBrowseClick();
    }
}
