/*
 * Exercises SgfDocumentProvider as a documents provider over the application's files folder,
 * registered from its manifest entry under AUTHORITY. One test writes a game file and a subfolder,
 * then reads both back through the child-documents URI of the root: document. The other test calls
 * createDocument directly. It checks that a name climbing to the parent folder is refused with
 * FileNotFoundException and that a plain name is created in place.
 */
package net.alromex.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SgfDocumentProviderTest {

    /**
     * Must equal the authority in the manifest, because resolveContentProvider looks the entry up
     * by it.
     */
    static final String AUTHORITY = "net.alromex.hactarLite.documents";

    /** The system picker asks the provider for the files folder: games (without .sgf) and folders. */
    @Test
    public void listsTheFilesFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = ctx.getFilesDir();
        // An .sgf file and a directory are the two kinds of entry the listing must tell apart.
        Files.write(new File(dir, "opening.sgf").toPath(), "(;SZ[9];B[ee])".getBytes());
        new File(dir, "games").mkdirs();
        // as the manifest declares it (exported, MANAGE_DOCUMENTS, grants)
        ProviderInfo info = ctx.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        Robolectric.buildContentProvider(SgfDocumentProvider.class).create(info);

        Map<String, String> types = new HashMap<>();
        try (Cursor c = ctx.getContentResolver().query(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, "root:"), null, (Bundle) null, null)) {
            while (c.moveToNext()) {
                types.put(c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)),
                        c.getString(c.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
            }
        }
        // The display name drops the .sgf extension, so the file is found under opening, with the
        // SGF MIME type.
        assertEquals("application/x-go-sgf", types.get("opening"));
        assertEquals(Document.MIME_TYPE_DIR, types.get("games"));
        // The size check proves that no entry is listed beyond the two made above.
        assertEquals(2, types.size());
    }

    /** A new document must stay inside its folder: a name that climbs out is refused, a plain one is made. */
    @Test
    public void createDocumentStaysInItsFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ProviderInfo info = ctx.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        SgfDocumentProvider provider = Robolectric.buildContentProvider(SgfDocumentProvider.class).create(info).get();
        try {
            // The name ../outside.sgf would resolve into the files folder's parent.
            provider.createDocument("root:", "application/x-go-sgf", "../outside.sgf");
            fail("created outside the files folder");
        } catch (FileNotFoundException expected) {
        }
        // Checking the parent folder proves that no file was written before the refusal.
        assertFalse(new File(ctx.getFilesDir().getParentFile(), "outside.sgf").exists());
        // A plain name is created as given, keeping its .sgf, inside the files folder.
        provider.createDocument("root:", "application/x-go-sgf", "new.sgf");
        assertTrue(new File(ctx.getFilesDir(), "new.sgf").exists());
    }
}
