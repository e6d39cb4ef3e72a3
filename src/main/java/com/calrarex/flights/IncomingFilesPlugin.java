package com.calrarex.flights;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// Receives files shared INTO the app ("Open with", a mail/messenger attachment):
// Android hands the app a content:// URI, not a path. The content is copied
// into the app cache, where old copies are cleaned up after a day.
@CapacitorPlugin(name = "IncomingFiles")
public class IncomingFilesPlugin extends Plugin {
    /**
     * 24 h in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    // Files that arrived before the page asked wait here until take() is called.
    private final List<JSObject> pending = new ArrayList<>();

    @Override
    public void load() {
        // clear old copies from the cache
        File[] left = new File(getContext().getCacheDir(), "incoming").listFiles();
        if (left != null) {
            for (File f : left) if (System.currentTimeMillis() - f.lastModified() > DAY) f.delete();
        }
        // the intent that started the app (cold start)
        handle(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent i) {
        super.handleOnNewIntent(i);
        // retainUntilConsumed=true keeps the event until a listener is attached, so a page that is
        // still loading does not miss it.
        if (handle(i)) notifyListeners("files", new JSObject(), true);
    }

    // Pulls content:// URIs out of the intent and copies them. Returns true when
    // there are pending files.
    private boolean handle(Intent intent) {
        if (intent == null) return false;
        List<Uri> uris = new ArrayList<>();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> u = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.addAll(u);
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            uris.add(intent.getData());
        }
        if (uris.isEmpty()) return false;
        for (Uri u : uris) {
            JSObject f = copy(u);
            // Failed copies are dropped silently, so this can return false even when URIs were
            // found.
            if (f != null) synchronized (pending) { pending.add(f); }
        }
        // the intent is spent: the next resume must not hand the same file over again
        intent.setAction(Intent.ACTION_MAIN);
        intent.removeExtra(Intent.EXTRA_STREAM);
        return !pending.isEmpty();
    }

    private JSObject copy(Uri uri) {
        String name = "flight-log";
        // The last path segment is used only when the query throws. A null cursor or a missing
        // column keeps "flight-log".
        try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (col >= 0 && c.getString(col) != null) name = c.getString(col);
            }
        } catch (Exception e) {
            // provider without a name — the path segment is enough
            if (uri.getLastPathSegment() != null) name = uri.getLastPathSegment();
        }
        // not a path: no separators, no control characters
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");

        File dir = new File(getContext().getCacheDir(), "incoming");
        if (!dir.exists() && !dir.mkdirs()) return null;
        // time-prefixed: two shares with the same name must not overwrite each other
        File out = new File(dir, System.currentTimeMillis() + "-" + name);
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } catch (Exception e) {
            // A partial copy is deleted, so only complete files reach pending.
            out.delete();
            return null;
        }
        JSObject f = new JSObject();
        f.put("name", name);
        f.put("path", out.getAbsolutePath());
        f.put("size", out.length());
        return f;
    }

    // Called by the page: hands over everything that arrived since the last
    // call and empties the queue.
    @PluginMethod
    public void take(PluginCall call) {
        JSArray files = new JSArray();
        // Each file is handed over once. A second take() returns an empty list until more files
        // arrive.
        // Intents arrive on the UI thread while take() runs on the plugin thread.
        synchronized (pending) {
            for (JSObject f : pending) files.put(f);
            pending.clear();
        }
        JSObject r = new JSObject();
        r.put("files", files);
        call.resolve(r);
    }
}
