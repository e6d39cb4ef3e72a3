/*
 * Checks how files shared into the app reach the page. A share at cold start is handed over once
 * by take, shares while running fire the files event and keep their order, and copies in the
 * cache's incoming folder older than a day are deleted when the plugin loads. Sharer stands in for
 * another app's provider, and shared() registers each file's content with the shadow resolver.
 */
package com.calrarex.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class IncomingFilesTest extends BridgeHarness {
    /** Another app's provider: it names each shared file after its last path segment. */
    public static class Sharer extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gives one row whose display name is the URI's last segment, whatever
         * projection is asked for.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { uri.getLastPathSegment() });
            return c;
        }
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void sharer() {
        // Registers Sharer under the authority that shared()'s content URIs use.
        Robolectric.setupContentProvider(Sharer.class, "mail.files");
    }

    private Uri shared(String name, String content) {
        Uri u = Uri.parse("content://mail.files/att/" + name);
        // The shadow resolver serves these bytes when the URI is opened.
        shadowOf(app.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return u;
    }

    @Test
    public void fileSharedAtColdStartIsHandedOverOnce() throws Exception {
        // The shared name "log:1.igc" reaches the app as the display name, colon included.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("log:1.igc", "HFDTE010126"));
        launch(send);
        JSONArray files = call("IncomingFiles", "take", "{}").getJSONObject("data").getJSONArray("files");
        assertEquals(1, files.length());
        JSONObject f = files.getJSONObject(0);
        assertEquals("log_1.igc", f.getString("name"));   // no separators in a file name
        // 11 is the byte length of the UTF-8 content.
        assertEquals(11, f.getLong("size"));
        assertEquals("HFDTE010126", new String(Files.readAllBytes(new File(f.getString("path")).toPath()), StandardCharsets.UTF_8));
        // A second take finds nothing, since the first handed the file over.
        assertEquals(0, call("IncomingFiles", "take", "{}").getJSONObject("data").getJSONArray("files").length());
    }

    @Test
    public void filesSharedWhileRunningFireTheEvent() throws Exception {
        launch();
        // The listener's callback id is kept; the event arrives as a reply under it.
        String listener = send("IncomingFiles", "addListener", "{\"eventName\":\"files\"}");
        idle();
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            new ArrayList<>(Arrays.asList(shared("a.gpx", "<gpx/>"), shared("b.gpx", "<gpx></gpx>")))));
        assertTrue(reply(listener).getBoolean("success"));
        JSONArray files = call("IncomingFiles", "take", "{}").getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        // Files come back in the order they were shared.
        assertEquals("b.gpx", files.getJSONObject(1).getString("name"));
    }

    @Test
    public void dayOldCopiesAreRemovedWhenThePluginLoads() throws Exception {
        File dir = new File(app.getCacheDir(), "incoming");
        dir.mkdirs();
        File old = new File(dir, "1-old.gpx"), fresh = new File(dir, "2-fresh.gpx");
        Files.write(old.toPath(), new byte[1]);
        Files.write(fresh.toPath(), new byte[1]);
        // 25 hours back is past a day, while fresh keeps its current time.
        old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);
        launch();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
