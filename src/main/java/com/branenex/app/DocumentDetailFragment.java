/*
 * Shows a dialog for creating, viewing or editing one society document or folder. newInstance
 * packs the society id, optional file Uri, document and parent folder into arguments, and onCreate
 * unpacks them. onCreateView fills the form and calls applyPermissions to decide which checkboxes
 * and buttons the current member may use. Saving copies the form back into the document and takes
 * one of three server paths: a new folder is created directly, a new file is first uploaded into a
 * file cache and then created with that cache id, and an existing item is updated. Successful
 * saves and deletes broadcast code 31 and close the dialog, and failures show their message
 * through the error handler on the file name field.
 */
package com.branenex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.FileInfo;
import com.branenex.model.SocietyDocument;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;

import app.callback.SocietyDocumentListTask;
import app.callback.SocietyDocumentUpdateTask;
import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.PermissionCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;

public class DocumentDetailFragment extends DialogHostFragment {
  /**
   * Society the item belongs to; zero or below, with an agent logged in, selects the admin context
   * in onCreateView and puts that id into the REST paths as it is.
   */
  private long societyId;
  /**
   * The item shown and edited in place by saveDocument, and the folder it sits in, which may be
   * null; document must be non-null because onCreateView reads its fields without a check.
   */
  private SocietyDocument document, parentFolder;
  private EditText descriptionInput, fileNameInput;
  private CheckBox managerReadBox, managerWriteBox, memberReadBox;
  private Button deleteButton, saveButton;
  /**
   * Content Uri of the picked file; only the new-file branch of saveDocument opens it, for upload.
   */
  private Uri filePath;
  private ErrorHandler errorDisplay;
  /**
   * Set in onCreateView before applyPermissions runs, which reads its memberType.
   */
  private SocietyPermissions permissions;

  /**
   * Null Uri, document or parent are left out of the bundle, so onCreate reads them back as null.
   */
  public static DocumentDetailFragment newInstance(long societyId
    , Uri filePath, SocietyDocument document, SocietyDocument parent) {
    DocumentDetailFragment frag = new DocumentDetailFragment();
    Bundle args = new Bundle();
    args.putLong("societyId", societyId);
    if (filePath != null) {
      args.putParcelable("filePath", filePath);
    }
    if (document != null) {
      args.putSerializable("document", document);
    }
    if(parent != null) {
      args.putSerializable("parent", parent);
    }
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments every field keeps its default: a society id of 0 and null Uri, document
    // and parent.
    Bundle arguments = getArguments();
    if (arguments != null) {
      this.societyId = arguments.getLong("societyId");
      this.filePath = (Uri) arguments.getParcelable("filePath");
      this.document = (SocietyDocument) arguments.getSerializable("document");
      this.parentFolder = (SocietyDocument) arguments.getSerializable("parent");
    }
  }

  /**
   * Builds the form and wires the three buttons. Whether the item is new and whether it is a
   * folder then pick the title, hint, icon and file size line. The permission rules are applied
   * last, once every view is bound.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.fragment_society_document, container, false);
    ImageView fileIcon = (ImageView) layout.findViewById(R.id.fileTypeImage);
    fileNameInput = (EditText) layout.findViewById(R.id.fileName);
    TextView fileSize = (TextView) layout.findViewById(R.id.fileSize);
    descriptionInput = (EditText) layout.findViewById(R.id.description);
    managerReadBox = (CheckBox) layout.findViewById(R.id.managerView);
    managerWriteBox = (CheckBox) layout.findViewById(R.id.managerEdit);
    memberReadBox = (CheckBox) layout.findViewById(R.id.memberView);
    saveButton = (Button) layout.findViewById(R.id.saveButton);
    deleteButton = (Button) layout.findViewById(R.id.delete);
    Button downloadButton = (Button) layout.findViewById(R.id.downloadButton);
    // Every server error in this dialog is reported through this handler, which is tied to the
    // file name field.
    errorDisplay = new ErrorHandler(fileNameInput);

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveDocument();
      }
    });
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDelete();
      }
    });

    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestDownload();
      }
    });
    fileNameInput.setText(document.fileName);
    descriptionInput.setText(document.description);
    // Cleared first so folders, which never set a size, show an empty line.
    fileSize.setText("");

    Integer folderIcon = R.drawable.folder;
    // An id of zero or below means the item is not saved yet, so the title says add rather than
    // view; in both states only folders keep an editable name, while file names are made
    // selectable but read-only.
    if (document.id <= 0) {
      if (document.folder) {
        getDialog().setTitle(R.string.add_folder);
        fileNameInput.setHint(R.string.folder_name);
        RequestManagers.forFragmentActivity(getActivity()).load(folderIcon).into(fileIcon);
      } else {
        FilePicker.makeSelectableReadOnly(fileNameInput);
        getDialog().setTitle(R.string.add_document);
        RequestManagers.forFragmentActivity(getActivity()).load(DialogUtils.fileTypeIcon(document.fileName)).into(fileIcon);
        fileSize.setText(getString(R.string.file_size_with_value, DialogUtils.formatFileSize(document.fileSize)));
      }
    } else {
      if (document.folder) {
        getDialog().setTitle(R.string.folder_information);
        fileNameInput.setHint(getString(R.string.folder_name));
        RequestManagers.forFragmentActivity(getActivity()).load(folderIcon).into(fileIcon);
      } else {
        FilePicker.makeSelectableReadOnly(fileNameInput);
        getDialog().setTitle(R.string.view_document);
        RequestManagers.forFragmentActivity(getActivity()).load(DialogUtils.fileTypeIcon(document.fileName)).into(fileIcon);
        fileSize.setText(getString(R.string.file_size_with_value, DialogUtils.formatFileSize(document.fileSize)));
      }
      // Download is offered only for saved items, because its URL needs the document id.
      downloadButton.setVisibility(View.VISIBLE);
    }

    // Write access implies read access, so the manager read box starts checked when either flag is
    // set; e.g. managerRead false and managerWrite true shows it checked.
    managerReadBox.setChecked(document.managerRead || document.managerWrite);
    managerWriteBox.setChecked(document.managerWrite);
    memberReadBox.setChecked(document.memberRead);

    // A society id of zero or below, once an agent has logged in, is treated as an admin
    // context with full editing rights.
    if (societyId <= 0 && PermissionCache.agentLoggedIn) {
      this.permissions = new SocietyPermissions();
      this.permissions.memberType = SocietyMemberType.Admin;
      applyPermissions();
    } else {
      // Both branches set permissions before calling applyPermissions, which dereferences it.
      this.permissions = SessionHelper.getPermissions(getContext(), societyId).permissions;
      applyPermissions();
    }

    return layout;
  }

  /**
   * Only ever enables controls or makes them visible, so anything not switched on here keeps its
   * state from the layout. New items: admins get the manager write box, and others have it checked
   * for them. Existing items: admins get all three boxes plus delete and save; non-admins get
   * member read, delete and save only when managers hold write access. The manager read box is
   * enabled only while neither write nor member read is set, because both imply manager read.
   */
  private void applyPermissions() {
    descriptionInput.setEnabled(true);
    if (document.id <= 0) {
      if (this.permissions.memberType == SocietyMemberType.Admin) {
        managerWriteBox.setEnabled(true);
        managerReadBox.setEnabled(!document.managerWrite && !document.memberRead);
      } else {
        // A non-admin creating an item always grants managers write access; the box is checked but
        // not enabled here.
        managerWriteBox.setChecked(true);
      }
      memberReadBox.setEnabled(true);
      saveButton.setVisibility(View.VISIBLE);
    } else {
      if (this.permissions.memberType == SocietyMemberType.Admin) {
        managerReadBox.setEnabled(!document.managerWrite && !document.memberRead);
        managerWriteBox.setEnabled(true);
        memberReadBox.setEnabled(true);
        deleteButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
      } else if (document.managerWrite) {
        memberReadBox.setEnabled(true);
        deleteButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
      }
    }
    // a document cannot be more visible than its parent folder
    if (parentFolder != null) {
      if (!parentFolder.memberRead) {
        memberReadBox.setEnabled(false);
      } else {
        managerReadBox.setEnabled(false);
      }
      // Missing manager write or read on the parent disables the matching box here, whatever the
      // role checks above allowed.
      if (!parentFolder.managerWrite) {
        managerWriteBox.setEnabled(false);
      }
      if (!parentFolder.managerRead) {
        managerReadBox.setEnabled(false);
      }
    }
    // Attached after the enabled states are final and after the initial setChecked calls, so those
    // calls do not fire it, and a box disabled above never gets a listener. Checking write forces
    // manager read on and locks it. Unchecking frees manager read only if member read is also off.
    if (managerWriteBox.isEnabled()) {
      managerWriteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            managerReadBox.setChecked(true);
            managerReadBox.setEnabled(false);
          } else {
            managerReadBox.setEnabled(!memberReadBox.isChecked());
          }
        }
      });
    }
    // Mirrors the write listener. E.g. with write off, checking member read still checks and locks
    // manager read, and unchecking it unlocks manager read only while write stays unchecked.
    if (memberReadBox.isEnabled()) {
      memberReadBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            managerReadBox.setChecked(true);
            managerReadBox.setEnabled(false);
          } else {
            managerReadBox.setEnabled(!managerWriteBox.isChecked());
          }
        }
      });
    }
  }

  /**
   * Asks for confirmation before deleting. On success it broadcasts code 31 and closes the dialog;
   * on error it keeps the dialog open and shows the message.
   */
  private void confirmDelete() {
    String objectname = document.folder ? "folder" : "document";
    DialogUtils.showMessageDialog(getActivity(), "Confirm Delete",
      "Are you sure you want to delete this " + objectname + "? This action cannot be reversed."
      , true, new DialogUtils.MessageListener() {
        @Override
        public void onAcknowledged() {
          notifyHost("Deleting " + document.fileName);
          // The path uses the document id; the delete button is only made visible in the
          // existing-item branch of applyPermissions.
          String url = "rest/societies/" + societyId + "/documents/" + document.id;
          new ApiTask(url, initState(), null) {
            @Override
            protected void onError(int errorCode, String errorMessage) {
              hideProgress();
              errorDisplay.showError(errorMessage);
            }

            @Override
            protected void onSuccess() {
              // 31: the document list has changed
              Intent intent = new Intent("action");
              intent.putExtra("code", 31);
              LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
              hideProgress();
              dismiss();
            }
          };
        }
      });
  }

  /**
   * Downloads only while the storage write permission is held; otherwise it requests it and leaves
   * onRequestPermissionsResult to continue.
   */
  private void requestDownload() {
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Request code 8 must match the check in onRequestPermissionsResult, which resumes the download once the permission
      // is granted.
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
    } else {
      downloadAttachment();
    }
  }

  private void downloadAttachment() {
    // Folders download as a zip archive named after the folder with spaces turned into
    // underscores, e.g. "Annual Reports" becomes "Annual_Reports.zip", while files keep their own
    // name.
    String name = document.folder ? document.fileName.replace(" ", "_") + ".zip" : document.fileName;
    String url = "/rest/societies/" + societyId + "/documents/" + document.id + "/attachment";
    DialogUtils.downloadFile(getActivity(), initState(), errorDisplay, url, name, document.description);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if(requestCode == 8) {
      // A denial, or the empty result of a cancelled request, does nothing; the user has to tap
      // download again.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        downloadAttachment();
      }
    }
  }
  /**
   * Copies every form field into document before any call, so the tasks send the edited values;
   * the object stays changed even if the server call then fails.
   */
  private void saveDocument() {
    notifyHost("Saving");
    document.memberRead = memberReadBox.isChecked();
    document.managerWrite = managerWriteBox.isChecked();
    document.managerRead = managerReadBox.isChecked();
    document.description = descriptionInput.getText().toString();
    document.fileName = fileNameInput.getText().toString();

    if (document.id <= 0) {
      // Only new items get the society id stamped here; existing ones keep the id they were loaded
      // with.
      document.societyId = societyId;
      if (document.folder) {
        // New folders are created without an upload, passing 0 where the file path passes the
        // cache id.
        new SocietyDocumentListTask(getRequestId(), document, 0L, null
          , new TaskCallback<List<SocietyDocument>>() {
          @Override
          protected void onWarn(int resultCode, String message) {
            hideProgress();
            errorDisplay.showError(message);
          }

          @Override
          protected void onSuccess(List<SocietyDocument> documents) {
            // The dialog may have been detached while the call ran; without a host activity the
            // broadcast cannot be sent, so the result is dropped.
            if(getActivity() == null) {
              return;
            }
            Intent intent = new Intent("action");
            intent.putExtra("code", 31);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            hideProgress();
            dismiss();
          }
        }).execute();
      } else {
        // create a file cache entry, upload the file into it, then save the document
        final FileCacheService service = initState().retrofit.create(FileCacheService.class);
        Call<Long> initiate = service.createFileCache();
        new ApiCallback<Long>(initiate, initState(), null) {
          @Override
          public void onError(int code, String message) {
            if(getActivity() == null) {
              return;
            }
            hideProgress();
            errorDisplay.showError(message);
          }

          @Override
          public void onSuccess(final Long cacheId) {
            if(getActivity() == null) {
              return;
            }
            final InputStream stream;
            String mimeType;
            // Type and stream both come from the content resolver for the picked Uri; a missing
            // file ends the save with an error message.
            try {
              ContentResolver cr = getActivity().getContentResolver();
              mimeType = cr.getType(filePath);
              stream = cr.openInputStream(filePath);
            } catch (FileNotFoundException e) {
              errorDisplay.showError("Failed to open file");
              return;
            }
            if (stream == null) {
              errorDisplay.showError("Failed to open file");
              return;
            }
            // The uploaded part is named from the form's file name field, not from the Uri.
            MultipartBody.Part part = FileUtils.streamPart(document.fileName, stream, mimeType);
            Call<FileInfo> upload = service.uploadAttachment(cacheId, part);
            new ApiCallback<FileInfo>(upload, initState(), null) {
              @Override
              public void onError(int code, String message) {
                // The stream is closed once the upload finishes either way; a close failure is
                // only logged, so the error is still shown.
                try {
                  stream.close();
                } catch (IOException e) {
                  e.printStackTrace();
                }
                hideProgress();
                errorDisplay.showError(message);
              }

              @Override
              public void onSuccess(FileInfo fileInfo) {
                try {
                  stream.close();
                } catch (IOException e) {
                  e.printStackTrace();
                }
                // The document is created with the cache id returned by the first call, which
                // links it to the file just uploaded.
                new SocietyDocumentListTask(getRequestId(), document, cacheId, null
                  , new TaskCallback<List<SocietyDocument>>() {
                  @Override
                  protected void onWarn(int resultCode, String message) {
                    hideProgress();
                    errorDisplay.showError(message);
                  }

                  @Override
                  protected void onSuccess(List<SocietyDocument> documents) {
                    if(getActivity() == null) {
                      return;
                    }
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 31);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    hideProgress();
                    // This path finishes through dismissAllowingStateLoss, unlike the other success paths, which call
                    // dismiss.
                    dismissAllowingStateLoss();
                  }
                }).execute();
              }
            };
          }
        };
      }
    } else {
      // Existing items go through the update task. The saved copy it returns is added to the
      // broadcast as the document extra alongside code 31.
      new SocietyDocumentUpdateTask(getRequestId(), document, 0L, null
        , new TaskCallback<SocietyDocument>() {
        @Override
        protected void onWarn(int resultCode, String message) {
          if(getActivity() == null) {
            return;
          }
          hideProgress();
          errorDisplay.showError(message);
        }

        @Override
        protected void onSuccess(SocietyDocument result) {
          if(getActivity() == null) {
            return;
          }
          Intent intent = new Intent("action");
          intent.putExtra("code", 31);
          intent.putExtra("document", result);
          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
          hideProgress();
          dismiss();
        }
      }).execute();
    }
  }
}
