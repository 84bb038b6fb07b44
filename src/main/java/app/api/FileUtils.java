/*
 * Helpers for file transfer over the API. saveToFile writes a downloaded response body to disk,
 * and the others wrap a stream, file or byte array as a multipart part named file for upload
 * endpoints. When saveToFile is given a directory, it takes the target name from the
 * Content-Disposition header. Lombok's SneakyThrows lets its checked I/O errors escape without
 * being declared.
 */
package app.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import lombok.SneakyThrows;

import okhttp3.MultipartBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import upload.StreamRequestBody;

public class FileUtils {
    /**
     * Save the [ResponseBody] content to file path.
     *
     */
    @SneakyThrows
    public static void saveToFile(String filepath, Response<ResponseBody> response) throws FileNotFoundException {
            // The name is everything after the fixed prefix, so attachment; filename=report.pdf
            // gives report.pdf. If the header is missing, get returns null and the call fails
            // here, before any path check.
            String filename = response.headers().get("Content-Disposition").substring("attachment; filename=".length());
            // A path ending in the separator or naming an existing directory is a folder to save
            // into; any other path is the full target file and the header name is not used.
            if(filepath.endsWith(File.separator) || new File(filepath).isDirectory()) {
                if (filepath.endsWith(File.separator) == false) {
                    filepath += File.separator;
                }
                File dir = new File(filepath);
                // The canonical form resolves dot segments and links, so the containment check
                // below compares real locations.
                String base = dir.getCanonicalPath();
                // The trailing separator stops a sibling such as /data/outside from passing as
                // inside /data/out through a plain prefix match.
                if (!base.endsWith(File.separator)) {
                    base += File.separator;
                }
                // A header name such as ../x.txt resolves outside the directory and is rejected
                // before anything is written.
                if (!new File(dir, filename).getCanonicalPath().startsWith(base)) {
                    throw new FileNotFoundException("Invalid file name: " + filename);
                }
                filepath = filepath + filename;
            }

            InputStream is = response.body().byteStream();
            File file = new File(filepath);
            // Creates missing parent directories; mkdirs just returns false when they already
            // exist.
            file.getParentFile().mkdirs();

            // Opening with append set to false truncates and overwrites an existing file.
            FileOutputStream fos = new FileOutputStream(filepath, false);
            int read = 0;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read signals end of stream with -1.
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.close();
    }

    /**
     * Construct a MultipartBody.Part for the "file" field from a stream.
     *
     */
    public static MultipartBody.Part streamPart(String filename, InputStream in, String mediaType) {
        // MediaType.parse returns null for a string it cannot parse.
        MediaType type = MediaType.parse(mediaType);
        return MultipartBody.Part.createFormData("file", filename, new StreamRequestBody(type, in));
    }

    /**
     * Construct a MultipartBody.Part for the "file" field from a file.
     *
     */
    public static MultipartBody.Part filePart(File file, String mediaType) {
        RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), file);
        // The part's filename is taken from the file itself, not supplied by the caller.
        return MultipartBody.Part.createFormData("file", file.getName(), requestBody);
    }

    /**
     * Construct a MultipartBody.Part for the "file" field from a byte array.
     *
     */
    public static MultipartBody.Part bytesPart(String filename, byte[] bytes, String mediaType) {
        RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), bytes);
        return MultipartBody.Part.createFormData("file", filename, requestBody);
    }
}
