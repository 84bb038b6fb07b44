/*
 * Static helpers for an Android app: they launch the system file chooser, turn its result into
 * URIs, and build PendingUpload records holding each chosen file's name and MIME type. When no
 * name is known, one is generated and an extension is added from extensionForMimeType. Other
 * helpers create temp image files, build and keep a cache directory path in the static
 * cacheDirPath, delete directory trees to a depth limit, and format balances and period years.
 * Both picker methods use request code 9, so the caller's onActivityResult passes the Intent to
 * getUrisFromIntent and each URI to queryFileInfo.
 */
package app.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.branenex.model.Apartment;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

public class FilePicker {
	/**
	 * Filled on the first getCachePath call and reused afterwards, so the first Context passed
	 * decides the path.
	 */
	public static String cacheDirPath;

	/**
	 * SneakyThrows lets an IOException from createTempFile escape without a throws clause.
	 */
	@SneakyThrows
	public static File createTempImageFile(Context context) {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileName =  "JPEG_" + timeStamp + "_";
		File storageDir = context.getExternalCacheDir();
		if(storageDir == null)
			storageDir = context.getCacheDir();
		// createTempFile adds unique characters after the prefix, so two calls in the same second
		// still get distinct files.
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);

		return image;
	}


	public static String extensionForMimeType(String mimeType){
		if(mimeType == null || mimeType.isEmpty())
			return "";

		// The type is lowercased first, so "IMAGE/PNG" gives ".png"; unlisted types fall through
		// to the empty string.
		switch(mimeType.toLowerCase()){
			case "image/png":
				return ".png";
			case "image/gif":
				return ".gif";
			case "image/bmp":
				return ".bmp";
			case "application/pdf":
				return ".pdf";
			case "application/msword":
				return ".doc";
			case "application/vnd.ms-excel":
				return ".xls";
			case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
				return ".docx";
			case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
				return ".xlsx";
			case "image/jpg":
			case "image/jpeg":
				return ".jpeg";
			case "audio/mpeg":
				return ".mp3";
			case "video/mp4":
				return ".mp4";
		}
		return "";
	}

	public static boolean deleteDirectory(File directory, int currentLevel, int maxLevel) {
		if(directory.exists()) {
			// The depth check runs only for existing directories; starting at 0 with maxLevel 2, a
			// directory at level 3 throws, after shallower files are already deleted.
			if(currentLevel > maxLevel)
				throw new RuntimeException("directory is deeper than max level. Current:" + currentLevel + ", Max:" +maxLevel);
			File[] files = directory.listFiles();
			if(files == null)
				return true;

			for(File file : files) {
				if(file.isDirectory()) {
					// The results of nested deletes are ignored; only the outcome for the top
					// directory is returned.
					deleteDirectory(file, currentLevel + 1, maxLevel);
				} else {
					file.delete();
				}
			}
		}

		return(directory.delete());
	}

	/**
	 * amount must not be null. Examples: 12.50 gives "12.50 Debit", -3 gives "(3) Credit", and
	 * zero gives "0" with no suffix.
	 */
	public static String formatBalance(BigDecimal amount){
		if(amount.compareTo(BigDecimal.ZERO) > 0)
			return amount.toPlainString() + " Debit";
		else if(amount.compareTo(BigDecimal.ZERO) < 0)
			return "(" + amount.negate().toPlainString() + ") Credit";
		else
			return amount.toPlainString();
	}

	/**
	 * Returns null when the resolver has no cursor and the URI is not a file URI, or when the file
	 * path is null or has an empty name.
	 */
	public static PendingUpload queryFileInfo(ContentResolver resolver, ContentAccess contentAccess, Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if(cursor != null) {
			PendingUpload localFile = new PendingUpload();
			cursor.moveToFirst();
			localFile.fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			boolean fileNameGenerated = false;
			if (localFile.fileName == null) {
				// A name is built from the current milliseconds when the provider reports none,
				// and gets an extension below.
				localFile.fileName = "unknown" + new Date().getTime();
				fileNameGenerated = true;
			}
			// The cursor is closed before getType, so the MIME lookup does not depend on it.
			cursor.close();
			localFile.contentType = resolver.getType(uri);
			if(fileNameGenerated)
				localFile.fileName += extensionForMimeType(localFile.contentType);
			localFile.setFileToUpload(uri);
			return localFile;
		} else {
			String scheme = uri.getScheme();
			if(scheme != null && scheme.equalsIgnoreCase("file")) {
				String pathName = uri.getPath();
				if(pathName == null)
					return null;
				File file = new File(pathName);
				PendingUpload localFile = new PendingUpload();
				localFile.fileName = file.getName();
				if (localFile.fileName.isEmpty())
					return null;
				// With no cursor, the MIME type comes from ContentAccess instead of the resolver.
				localFile.contentType = contentAccess.resolveContentType(pathName);
				localFile.setFileToUpload(uri);
				return localFile;
			}
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static List<Uri> getUrisFromIntent(Intent data) {
		List<Uri> uriList = new ArrayList<>();
		if(data.getData() != null)
			uriList.add(data.getData());
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null) {
			ClipData clip = data.getClipData();
			for(int i = 0; i < clip.getItemCount(); i++)
				uriList.add(clip.getItemAt(i).getUri());
		}
		return uriList;
	}

	public static int getPeriodMonth(Date date){
		int month = DateUtils2.monthOfYear(date);
		int year = DateUtils2.yearOf(date);
		// Dates whose monthOfYear value is below 3 count toward the previous year, so a value of 2
		// in year Y gives Y - 1.
		return month >= 3 ? year : year - 1;
	}

	public static String getCachePath(Context context){
		if(cacheDirPath == null || cacheDirPath.isEmpty()){
			File cacheDir = context.getExternalCacheDir();
			if(cacheDir == null)
				cacheDir = context.getCacheDir();
			// The path ends with a separator, and the directory itself is not created here.
			cacheDirPath = cacheDir.getAbsolutePath() + File.separator + AppConfig.appName + File.separator;
		}
		return cacheDirPath;
	}

	public static void hideKeyboard(View view) {
		InputMethodManager keyboard = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when the view is not attached, because there is no window token.
		if(keyboard != null && view.getWindowToken() != null)
			keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void makeSelectableReadOnly(EditText editText) {
		// Removing the key listener stops editing, while the text can still be selected and
		// copied.
		editText.setKeyListener(null);
		editText.setTextIsSelectable(true);
	}


	public static String ensureFileName(String fileName, String contentType) {
		// A non-null name is returned unchanged, even if it is empty.
		if(fileName != null)
			return fileName;
		fileName = "unknown" + new Date().getTime();
		if(contentType != null && !contentType.isEmpty())
			return fileName + extensionForMimeType(contentType);
		return fileName;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static void startFilePicker(Activity activity, boolean multiSelection){
		Intent intent = new Intent();
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Multi-selection is only requested on API 18 and above; older pickers return a single
		// URI.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelection);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 9 is shared with the fragment variant, so results from either arrive under
		// the same code.
		activity.startActivityForResult(Intent.createChooser(intent, "Select file"), 9);
	}

	/**
	 * Unlike startFilePicker, no multi-selection flag is set, and the result goes to the fragment.
	 */
	public static void startFilePickerFromFragment(Fragment fragment){
		Intent intent = new Intent();
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		fragment.startActivityForResult(Intent.createChooser(intent, "Select file"), 9);
	}

	public static ProgressDialog showProgressDialog(Context context, String message){
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be cancelled, so the caller must dismiss the returned instance.
		progressDialog.setCancelable(false);
		progressDialog.show();
		return progressDialog;
	}

	public static void sortApartmentsByOrder(List<Apartment> apartments){
		// Sorts in place by ascending order, and Collections.sort keeps equal-order apartments in
		// their existing relative order.
		Collections.sort(apartments, (apartment1, apartment2) -> {
            if(apartment1.order < apartment2.order){
                return -1;
            } else if(apartment1.order > apartment2.order) {
                return 1;
            } else {
                return 0;
            }
        });
	}
}
