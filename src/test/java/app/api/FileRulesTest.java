/*
 * Covers FilePicker's text and file-name helpers and FileUtils.saveToFile, which writes a Retrofit
 * download body to disk. download builds a successful Response whose Content-Disposition header
 * carries the file name the server suggests. Every test works inside a JUnit TemporaryFolder, so
 * nothing it writes outlives the test. Together the cases show where a body lands: inside an
 * existing folder under the suggested name, or at the given path itself when that path is not an
 * existing folder.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class FileRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Response<ResponseBody> download(String fileName, String content) {
        // When the target is a folder, this header is the only source of the name saveToFile
        // writes under.
        return Response.success(ResponseBody.create(content, MediaType.get("text/plain")),
                Headers.of("Content-Disposition", "attachment; filename=" + fileName));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void balancesShowDebitAndCreditSides() {
        // Positive balances read as Debit. Negative ones read as Credit, with the amount in
        // parentheses and no minus sign. Zero carries no side at all.
        assertEquals("12.50 Debit", FilePicker.formatBalance(new BigDecimal("12.50")));
        assertEquals("(12.50) Credit", FilePicker.formatBalance(new BigDecimal("-12.50")));
        assertEquals("0.00", FilePicker.formatBalance(new BigDecimal("0.00")));
    }

    @Test
    public void mimeTypesMapToExtensionsIgnoringCase() {
        // Matching ignores case, and both image/jpg and image/jpeg map to .jpeg. Unknown, empty or
        // null types give an empty extension.
        assertEquals(".png", FilePicker.extensionForMimeType("IMAGE/PNG"));
        assertEquals(".jpeg", FilePicker.extensionForMimeType("image/jpg"));
        assertEquals(".jpeg", FilePicker.extensionForMimeType("image/jpeg"));
        assertEquals(".xlsx", FilePicker.extensionForMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertEquals(".docx", FilePicker.extensionForMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        assertEquals("", FilePicker.extensionForMimeType("text/plain"));
        assertEquals("", FilePicker.extensionForMimeType(""));
        assertEquals("", FilePicker.extensionForMimeType(null));
        // An empty name comes back empty. A null name is replaced by unknown, some digits and the
        // extension for the type.
        assertEquals("", FilePicker.ensureFileName("", "application/pdf"));
        assertTrue(FilePicker.ensureFileName(null, "application/pdf").matches("unknown\\d+\\.pdf"));
    }

    @Test
    public void downloadsGoIntoAFolderUnderTheServerNameOrToTheGivenFile() throws Exception {
        File folder = tmp.newFolder("bills");
        // A trailing separator on the folder path makes no difference: the second save lands on
        // the same file and replaces the first body.
        FileUtils.saveToFile(folder.getPath(), download("march.pdf", "first"));
        FileUtils.saveToFile(folder.getPath() + File.separator, download("march.pdf", "2nd"));
        assertEquals("2nd", read(new File(folder, "march.pdf")));

        File target = new File(tmp.getRoot(), "new/dir/out.txt");
        // The parent folders do not exist yet, and the body is written to out.txt itself. The name
        // in the header is ignored when the path is not an existing folder.
        FileUtils.saveToFile(target.getPath(), download("ignored.pdf", "body"));
        assertEquals("body", read(target));
        assertFalse(new File(target.getParentFile(), "ignored.pdf").exists());
    }

    @Test
    public void serverNamesMayNotLeaveTheTargetFolder() throws Exception {
        File folder = tmp.newFolder("dir");
        // Each name climbs out of the folder through a "..", directly or after a subfolder.
        // saveToFile must refuse each one with FileNotFoundException, and the message must name
        // the file.
        for (String name : new String[]{"../evil.txt", "../dir2/evil.txt", "sub/../../evil.txt"}) {
            try {
                FileUtils.saveToFile(folder.getPath(), download(name, "x"));
                fail("accepted " + name);
            } catch (FileNotFoundException expected) {
                assertEquals("Invalid file name: " + name, expected.getMessage());
            }
        }
        // Nothing was written beside the folder: neither the file nor the sibling folder dir2
        // exists.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "dir2").exists());
    }

    @Test
    public void directoriesAreDeletedOnlyDownToTheMaximumDepth() throws Exception {
        // The tree is root/top.txt and root/a/b/f.txt. Counting root as level 0, folder b sits at
        // level 2.
        File root = tmp.newFolder("root");
        assertTrue(new File(root, "a/b").mkdirs());
        assertTrue(new File(root, "a/b/f.txt").createNewFile());
        assertTrue(new File(root, "top.txt").createNewFile());
        try {
            // Starting at level 0 with a maximum of 1, reaching b at level 2 throws, and the
            // message reports both levels.
            FilePicker.deleteDirectory(root, 0, 1);
            fail("went deeper than level 1");
        } catch (RuntimeException expected) {
            assertEquals("directory is deeper than max level. Current:2, Max:1", expected.getMessage());
        }
        // A maximum of 2 admits the whole tree, so root is deleted along with it. A second call on
        // the now-missing root returns false.
        assertTrue(FilePicker.deleteDirectory(root, 0, 2));
        assertFalse(root.exists());
        assertFalse(FilePicker.deleteDirectory(root, 0, 2));
    }
}
