/*
 * Hosts the Node plug-in: onCreate copies the "node" asset tree into the private Plugins
 * directory, creates the Node with this activity as both context and parent, registers five
 * handler names through Set<handler> commands, then sends Start with the script, paths and ide
 * extras from the launching intent. Node reports back through CallScript, ExecScript and Exec.
 * Each of these turns what it gets into one text line and hands it to show, which appends it to
 * the txt view on the UI thread. onDestroy releases the Node.
 */
package io.lordefen.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import io.lordefen.plugins.user.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Does the host app's part for the Node plug-in and no more: installs its payload, creates it,
 * names its handlers, starts the user's script and shows in txt, a line each, what comes back.
 * It is the parent that Node reaches by reflection.
 */
public class MainActivity extends Activity {
    public static String TAG = "NodeHost";

    /**
     * Package-private so MainActivityRun and NodeTest can send commands to the same Node directly.
     */
    Node m_node;
    private TextView m_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        m_txt = findViewById(R.id.txt);

        try {
            // A failed copy is only logged, so the Node is still created and started.
            install("node", new File(getDir("Plugins", MODE_PRIVATE), "node"));
        } catch (IOException e) {
            Log.e(TAG, "Failed to install plugin!", e);
        }

        Intent intent = getIntent();
        String options = intent.getStringExtra("options");
        m_node = new Node();
        // A missing options extra becomes an empty string rather than null.
        m_node.Init(this, this, options == null ? "" : options);

        // The handler name sent as p1 is what later comes back as the cmd of a CallScript bundle,
        // as in the "OnReady" line.
        for (String handler : new String[]{"OnReady", "OnDone", "OnOutput", "OnError", "OnMsg"}) {
            Bundle b = new Bundle();
            b.putString("cmd", "Set" + handler);
            b.putString("p1", handler);
            m_node.CallPlugin(b, null);
        }

        Bundle b = new Bundle();
        b.putString("cmd", "Start");
        // script and paths stay null if their extras are absent; ide defaults to false.
        b.putString("p1", intent.getStringExtra("script"));
        b.putString("p2", intent.getStringExtra("paths"));
        b.putBoolean("p3", intent.getBooleanExtra("ide", false));
        m_node.CallPlugin(b, null);
    }

    @Override
    protected void onDestroy() {
        m_node.Release();
        super.onDestroy();
    }

    /** Copies the app's assets under asset into dest, as a host installs a plug-in. */
    private void install(String asset, File dest) throws IOException {
        // list gives an empty array for a plain file, which is then copied; a directory recurses,
        // so "node/a/b.js" lands at dest/a/b.js.
        String[] names = getAssets().list(asset);
        if (names.length == 0) {
            // The parent is created here because the directory branch never creates dest itself.
            dest.getParentFile().mkdirs();
            try (InputStream in = getAssets().open(asset); OutputStream out = new FileOutputStream(dest)) {
                in.transferTo(out);
            }
        } else {
            for (String name : names) install(asset + "/" + name, new File(dest, name));
        }
    }

    private void show(final String line) {
        // Posting to the UI thread lets callers on any thread report, since the view may only be
        // changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_txt.append(line + "\n");
            }
        });
    }

    public void CallScript(Bundle b) {
        String p1 = b.getString("p1");
        // A null p1 shows the cmd alone, as "OnDone"; p1 "json:[1]" with cmd "OnMsg" shows "OnMsg
        // [1]".
        show(b.getString("cmd") + (p1 == null ? "" : " " + p1.replaceFirst("^json:", "")));
    }

    public void ExecScript(String js) {
        show(js);
    }

    public String Exec(String id, String cmds, Boolean wait) {
        // The limit of -1 keeps trailing empty fields; "a\fb" joins to "a b", and "_Log(\fhi"
        // shows just "hi".
        String[] fields = cmds.split("\f", -1);
        String line = fields[0].equals("_Log(") ? fields[1]
                : fields[0].equals("_Err(") ? "Error: " + fields[1]
                : String.join(" ", fields);
        show(line);
        // The same line goes back to the caller, so the script's call receives it as its result.
        return line;
    }
}
