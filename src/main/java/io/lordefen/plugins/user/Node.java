/*
 * Connects a host script object to an embedded Node.js runtime. Init reads option flags, looks up
 * the host's CallScript, ExecScript and Exec methods by reflection and loads the native libraries.
 * After that, CallPlugin turns string commands into calls that set environment variables, start
 * node once per process and queue JavaScript through the native runJS. Text coming back from the
 * runtime arrives in OnOutput, OnError, OnExec and OnMessage, which pass it to script callbacks
 * named by the Set* commands; the "_READY_" and "_DONE_" markers set the ready and done flags. Two
 * local socket pipes carry raw text: slot 0 for commands and slot 1 for user messages, and slot 1
 * gets a background reader. Init must run first, because m_ctx and the reflected methods are only
 * set there.
 */
package io.lordefen.plugins.user;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public class Node {
    /**
     * GetVersion returns this as text, so 1.3f becomes "1.3".
     */
    public static float VERSION = 1.3f;
    public static String TAG = "NxtNode";

    private Context m_ctx;
    private Object m_parent;
    private Method m_callscript;
    private Method m_execscript;
    private Method m_exec;
    private boolean m_usePipes;
    private boolean m_legacy;
    private boolean m_debug;
    private boolean m_forceESM;
    private boolean m_noThread;
    private String m_options;

    /**
     * Set by OnReady, OnDone and the run methods, and read by the IsReady and IsDone commands;
     * volatile makes a write on one thread visible to a read on another.
     */
    private volatile boolean m_IsReady;
    private volatile boolean m_IsDone;
    /**
     * Each pipe array is indexed by pipe id: 0 is the command pipe and 1 is the user message pipe.
     */
    private LocalSocketAddress m_clientAddress[] = new LocalSocketAddress[2];
    private LocalSocket m_clientSocket[] = new LocalSocket[2];
    private OutputStream m_os[] = new OutputStream[2];
    private InputStream m_is[] = new InputStream[2];
    /**
     * These hold the names of script functions to call back; null means no callback has been set.
     */
    private String m_OnOutput;
    private String m_OnError;
    private String m_OnMessage;
    private String m_OnDone;
    private String m_OnReady;
    private boolean m_libsLoaded;
    private boolean m_isIDE;

    /**
     * This flag is static, so it is shared by every Node instance in the process; once it is true,
     * no instance's Start launches node again.
     */
    public static boolean _startedNodeAlready = false;

    public Node() {
        Log.d(TAG, "Creating plugin object");
    }

    public void Init(Context ctx, Object parent, String options) {
        try {
            Log.d(TAG, "Initialising plugin object");

            m_ctx = ctx;
            m_parent = parent;

            Log.d(TAG, " options:" + options);

            // Flags are matched by substring, so any option text that contains "debug" sets
            // m_debug. A null options string throws here, is caught below, and leaves the methods
            // and libraries unset.
            m_options = options.toLowerCase();

            if (m_options.contains("legacy"))
                m_legacy = true;

            if (m_options.contains("pipes"))
                m_usePipes = true;

            if (m_options.contains("nothread"))
                m_noThread = true;

            if (m_options.contains("esm"))
                m_forceESM = true;

            if (m_options.contains("debug"))
                m_debug = true;

            Log.d(TAG, "Getting CallScript method");
            // getMethod finds only public methods. If any of the three is missing, the exception
            // skips library loading and is logged.
            m_callscript = parent.getClass().getMethod("CallScript", Bundle.class);

            m_execscript = parent.getClass().getMethod("ExecScript", String.class);
            m_exec = parent.getClass().getMethod("Exec", String.class, String.class, Boolean.class);

            if (!m_libsLoaded) {
                Log.d(TAG, "arch: " + System.getProperty("os.arch"));
                // Every os.arch value other than "aarch64" uses the 32-bit ARM folder.
                String arch = "armeabi-v7a";
                if (System.getProperty("os.arch").equals("aarch64"))
                    arch = "arm64-v8a";
                String plugDir = m_ctx.getDir("Plugins", Context.MODE_PRIVATE).getAbsolutePath();
                // The shared C++ runtime is loaded before the two libraries that follow it.
                System.load(plugDir + "/node/" + arch + "/libc++_shared.so");
                System.load(plugDir + "/node/" + arch + "/libnode.so");
                System.load(plugDir + "/node/" + arch + "/libnative-lib.so");
                // This guard is per instance, so a new Node instance calls System.load again; Java
                // ignores a repeat load of an already loaded library in the same class loader.
                m_libsLoaded = true;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to Initialise plugin!", e);
        }
    }

    public void Release() {

    }

    /**
     * Each of these reflection wrappers logs failures instead of throwing; Exec returns null when
     * the call fails.
     */
    private void CallScript(Bundle b) {
        try {
            m_callscript.invoke(m_parent, b);
        } catch (Exception e) {
            Log.e(TAG, "Failed to call script function!", e);
        }
    }

    private void ExecScript(String js) {
        try {
            m_execscript.invoke(m_parent, js);
        } catch (Exception e) {
            Log.e(TAG, "Failed to execute script!", e);
        }
    }

    private String Exec(String id, String params, boolean waitForResult) {
        try {
            return (String)m_exec.invoke(m_parent, id, params, waitForResult);
        } catch (Exception e) {
            Log.e(TAG, "Failed to exec code!", e);
            return null;
        }
    }

    /**
     * Only IsDone, IsReady, GetEnv and GetVersion produce a value. Every other command, an unknown
     * cmd, or a failure (including a null cmd) returns null.
     */
    public String CallPlugin(Bundle b, Object obj) {
        String cmd = b.getString("cmd");
        String ret = null;

        try {
            if (cmd.equals("SendMsg")) {
                SendMsg(b);
            } else if (cmd.equals("SendPipeMsg")) {
                SendPipeMsg(b);
            } else if (cmd.equals("IsDone")) {
                ret = m_IsDone ? "true" : "false";
            } else if (cmd.equals("IsReady")) {
                ret = m_IsReady ? "true" : "false";
            } else if (cmd.equals("Start")) {
                Start(b);
            } else if (cmd.equals("Run")) {
                Run(b);
            } else if (cmd.equals("Exec")) {
                Execute(b);
            } else if (cmd.equals("Install")) {
                Install(b);
            } else if (cmd.equals("SetEnv")) {
                SetEnv(b);
            } else if (cmd.equals("GetEnv")) {
                ret = GetEnv(b);
            } else if (cmd.equals("GetVersion")) {
                ret = GetVersion(b);
            } else if (cmd.equals("SetOnReady")) {
                SetOnReady(b);
            } else if (cmd.equals("SetOnDone")) {
                SetOnDone(b);
            } else if (cmd.equals("SetOnOutput")) {
                SetOnOutput(b);
            } else if (cmd.equals("SetOnError")) {
                SetOnError(b);
            } else if (cmd.equals("SetOnMsg")) {
                SetOnMsg(b);
            } else if (cmd.equals("OpenMsgPipe")) {
                OpenMsgPipe(b);
            } else if (cmd.equals("CloseMsgPipe")) {
                CloseMsgPipe(b);
            }
        } catch (Exception e) {
            Log.e(TAG, "Plugin command failed!", e);
        }

        return ret;
    }

    public Object CreateObject(Bundle b) {
        b.getString("type");
        return null;
    }

    //Methods implemented here

    private String GetVersion(Bundle b) {
        return Float.toString(VERSION);
    }

    public void SetOnReady(Bundle b) {
        try {
            m_OnReady = b.getString("p1");
        } catch (Exception e) {
        }
    }

    public void SetOnDone(Bundle b) {
        m_OnDone = b.getString("p1");
    }

    public void SetOnOutput(Bundle b) {
        m_OnOutput = b.getString("p1");
    }

    public void SetOnError(Bundle b) {
        m_OnError = b.getString("p1");
    }

    public void SetOnMsg(Bundle b) {
        m_OnMessage = b.getString("p1");
    }

    public void OnOutput(String msg) {
        try {
            // Markers are checked by prefix before any callback runs, so a line starting with
            // "_READY_" or "_DONE_" is never passed on as output.
            if (msg.startsWith("_READY_")) {
                OnReady();
            } else if (msg.startsWith("_DONE_")) {
                OnDone();
            } else if (m_OnOutput != null) {
                Log.d(TAG, "calling OnOutput");
                Bundle b = new Bundle();
                b.putString("cmd", m_OnOutput);
                b.putString("p1", "json:" + msg);
                CallScript(b);
            } else {
                // With no callback set, the text goes to the host as a form-feed-separated "_Log"
                // call under id "#", without waiting for a result.
                Exec("#", "_Log(\f" + msg, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "OnOutput failed:", e);
        }
    }

    public void OnError(String msg) {
        try {
            if (m_OnError != null) {
                Log.d(TAG, "calling OnError");
                Bundle b = new Bundle();
                b.putString("cmd", m_OnError);
                b.putString("p1", "json:" + msg);
                CallScript(b);
            } else {
                // The fallback error call adds a "-1" field after the message.
                Exec("#", "_Err(\f" + msg + "\f-1\f", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "OnError failed:", e);
        }
    }

    public String OnExec(String id, String cmds, boolean wait) {
        try {
            return Exec(id, cmds, wait);
        } catch (Exception e) {
            Log.e(TAG, "OnExec failed:", e);
            return null;
        }
    }

    public void OnMessage(String msg) {
        if (m_OnMessage != null) {
            Log.d(TAG, "calling OnMessage");
            Bundle b = new Bundle();
            b.putString("cmd", m_OnMessage);
            b.putString("p1", "json:" + msg);
            CallScript(b);
        }
    }

    /**
     * Ready is marked before the pipe is opened. If the connect throws, the flag stays true but
     * the m_OnReady callback is skipped.
     */
    public void OnReady() throws Exception {
        Log.d(TAG, "OnReady");
        m_IsReady = true;

        if (m_usePipes || m_legacy) {
            // In pipes or legacy mode, the user pipe (id 1) is opened and "_OPEN_" is written on
            // it, which also starts its reader thread.
            openMsgPipe(false);
            sendPipeMsg("_OPEN_", false);
        }

        if (m_OnReady != null) {
            Log.d(TAG, "calling m_OnReady");
            Bundle b = new Bundle();
            b.putString("cmd", m_OnReady);
            CallScript(b);
        }
    }

    public void OnDone() {
        Log.d(TAG, "OnDone");
        m_IsDone = true;
        if (m_OnDone != null) {
            Log.d(TAG, "calling m_OnDone");
            Bundle b = new Bundle();
            b.putString("cmd", m_OnDone);
            CallScript(b);
        }
    }

    /**
     * Errors are only printed, so a failed copy still lets Start go on with the destination path.
     */
    private void CopyFile(String src, String dest, boolean overwrite) {
        Log.d(TAG, "CopyFile" + src + "->" + dest);
        try {
            if (overwrite) {
                File destFile = new File(dest);
                if (destFile.exists()) destFile.delete();
            }
            try (FileInputStream inStream = new FileInputStream(src);
                 FileOutputStream outStream = new FileOutputStream(dest)) {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                // A single transferTo call copies from offset 0 for the source's full size.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void Start(Bundle b) {
        Log.d(TAG, "Starting NodeJS...");

        // Cleared before launch so IsReady reports false until the runtime prints "_READY_".
        m_IsReady = false;

        String script = b.getString("p1");
        String node_path = b.getString("p2");
        m_isIDE = b.getBoolean("p3");

        // get paths to private directories
        final String privNodeDir = m_ctx.getDir("node", Context.MODE_PRIVATE).getAbsolutePath();
        String privDir = m_ctx.getDir("pipes", Context.MODE_PRIVATE).getAbsolutePath();
        // The same name is used by openMsgPipe for the command pipe, and p3 chooses between the
        // IDE and cmd sockets.
        String pipeName = privDir + (m_isIDE ? "/node_ide" : "/node_cmd");

        // Only the final ".js" is changed, so "app.js" becomes "app.mjs". The copy overwrites any
        // earlier .mjs file and is then run in its place.
        if (m_forceESM && script.endsWith(".js")) {
            String scriptMJS = script.substring(0, script.length() - 3) + ".mjs";
            CopyFile(script, scriptMJS, true);
            script = scriptMJS;
        }

        // Legacy mode puts the pipe path before privNodeDir, so the argument positions differ
        // between the two modes.
        final String[] args = m_legacy
                ? new String[]{"node", "--no-deprecation", script, pipeName, privNodeDir, m_options}
                : new String[]{"node", "--no-deprecation", script, privNodeDir, m_options};

        Log.d(TAG, "node script: " + script);
        Log.d(TAG, "node paths: " + node_path);

        // Environment variables are set on every Start, even when node is already running and will
        // not be launched again.
        setEnv("TMPDIR", m_ctx.getCacheDir().getAbsolutePath());
        setEnv("MSG_PIPE", privDir + "/node_usr");

        if (node_path != null)
            setEnv("NODE_PATH", node_path);

        if (m_debug)
            setEnv("DEBUG", "*");

        // start node
        if (!_startedNodeAlready) {
            _startedNodeAlready = true;

            if (m_noThread) {
                // With nothread, the calling thread blocks until startNodeWithArguments returns.
                startNodeWithArguments(args, m_legacy);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startNodeWithArguments(args, m_legacy);
                        } catch (Exception e) {
                            Log.e(TAG, "Node command failed!", e);
                        }
                    }
                }).start();
            }
        }
    }

    public void SetEnv(Bundle b) {
        String name = b.getString("p1");
        String val = b.getString("p2");
        setEnv(name, val);
    }

    public String GetEnv(Bundle b) {
        String name = b.getString("p1");
        return getEnv(name);
    }

    /**
     * A null p1 throws when file is used; CallPlugin catches and logs it.
     */
    public void Run(Bundle b) {
        m_IsDone = false;

        String file = b.getString("p1");
        String id = b.getString("p2");
        if (id == null || id.isEmpty()) id = "main";
        String newPaths = b.getString("p3");
        if (newPaths == null) newPaths = "";
        String options = b.getString("p4");
        if (options == null) options = "";

        Log.d(TAG, "Run file: " + file);
        Log.d(TAG, "Run id: " + id);
        Log.d(TAG, "Run newPaths: " + newPaths);
        Log.d(TAG, "Run options: " + options);

        // replace changes every ".jsc" in the path, so "/a/app.jsc" becomes "/a/app.js". The plain
        // .js file is required instead only when it exists.
        if (file.endsWith(".jsc")) {
            String orig = file.replace(".jsc", ".js");
            if (new File(orig).exists()) file = orig;

            // JSONObject.quote turns each value into an escaped JavaScript string literal. The
            // built snippet is quoted a second time when it is passed to __exec.
            String js = "require('bytenode'); require(" + JSONObject.quote(file) + ");";
            runJS("__ctxId=" + JSONObject.quote(id) + "; __exec(" + JSONObject.quote(js) + "," + JSONObject.quote(file) + ","
                    + JSONObject.quote(newPaths) + "," + JSONObject.quote(options) + "); console.log('_DONE_');", file);
        } else {
            // Here node reads the source itself through readFileSync, and the file path is also
            // passed as the name.
            runJS("__ctxId=" + JSONObject.quote(id) + "; __exec(__fs.readFileSync(" + JSONObject.quote(file) + ")," + JSONObject.quote(file) + ","
                    + JSONObject.quote(newPaths) + "," + JSONObject.quote(options) + "); console.log('_DONE_');", file);
        }
    }

    public void Execute(Bundle b) {
        m_IsDone = false;

        String js = b.getString("p1");
        String id = b.getString("p2");
        if (id == null || id.isEmpty()) id = "main";
        Log.d(TAG, "Exec id: " + id);

        String options = b.getString("p3");
        if (options == null) options = "";
        Log.d(TAG, "Exec options: " + options);

        // The p1 text goes through atob2 before __exec, with the file and paths arguments set to
        // null.
        runJS("__ctxId=" + JSONObject.quote(id) + "; __exec(atob2(\"" + js + "\"),null,null," + JSONObject.quote(options) + "); console.log('_DONE_');", "Execute");
    }

    /**
     * This overload runs raw JavaScript under the name "Event". It does not add the "_DONE_"
     * marker or change m_IsDone.
     */
    public void Execute(String js) {
        runJS(js, "Event");
    }

    public void Install(Bundle b) {
        m_IsDone = false;
        String name = b.getString("p1");
        String dir = b.getString("p2");
        Log.d(TAG, "dir: "+ dir);
        // No "_DONE_" marker is added here, so m_IsDone stays false unless the installer prints
        // one.
        runJS("__ctxId='main'; _installModule(" + JSONObject.quote(name) + "," + JSONObject.quote(dir) + ");", "Install");
    }

    public void SendMsg(Bundle b) throws IOException {
        m_IsDone = false;
        String msg = b.getString("p1");
        b.getBoolean("p2");

        Log.d(TAG, "SendMsg: " + msg);
        runJS("parent.onMessage(" + JSONObject.quote(msg) + "); console.log('_DONE_');", "Event");
    }

    public void server(){

    }

    public void OpenMsgPipe(Bundle b) throws IOException {
        boolean isCmd = b.getBoolean("p1");
        openMsgPipe(isCmd);
    }

    /**
     * An already connected socket in the slot is reused, so repeated opens do nothing.
     */
    private void openMsgPipe(boolean isCmd) throws IOException {
        int id = isCmd ? 0 : 1;

        if (m_clientSocket[id] != null && m_clientSocket[id].isConnected()) return;

        String privDir = m_ctx.getDir("pipes", Context.MODE_PRIVATE).getAbsolutePath();
        String sockName = privDir + (isCmd ? (m_isIDE ? "/node_ide" : "/node_cmd") : "/node_usr");

        // The path comes from an absolute getDir path and begins with "/", so the filesystem
        // namespace is chosen.
        if (!sockName.startsWith("/")) {
            m_clientAddress[id] = new LocalSocketAddress(sockName, LocalSocketAddress.Namespace.ABSTRACT);
        } else {
            m_clientAddress[id] = new LocalSocketAddress(sockName, LocalSocketAddress.Namespace.FILESYSTEM);
        }

        Log.d(TAG, "Opening local pipe name=" + sockName + " id=" + id);

        // Create & Connect LocalSocket
        m_clientSocket[id] = new LocalSocket();
        try {
            m_clientSocket[id].connect(m_clientAddress[id]);
        } catch (IOException e) {
            // On a failed connect, the closed socket stays in the slot and the exception reaches
            // the caller.
            m_clientSocket[id].close();
            throw e;
        }
        // The one-second timeout applies to blocking reads on this socket.
        m_clientSocket[id].setSoTimeout(1000);

        m_os[id] = m_clientSocket[id].getOutputStream();
        m_is[id] = m_clientSocket[id].getInputStream();

        // Only the user pipe gets a reader thread; replies on the command pipe are not read here.
        if (id == 1) AutoRead();
    }

    public void CloseMsgPipe(Bundle b) throws IOException {
        boolean isCmd = b.getBoolean("p1");
        int id = isCmd ? 0 : 1;
        // This throws if that pipe was never opened, because its slots are still null.
        m_os[id].close();
        m_clientSocket[id].close();
    }

    public void SendPipeMsg(Bundle b) throws IOException {
        m_IsDone = false;
        String msg = b.getString("p1");
        boolean isCmd = b.getBoolean("p2");
        sendPipeMsg(msg, isCmd);
    }

    private void sendPipeMsg(String msg, boolean isCmd) throws IOException {
        int id = isCmd ? 0 : 1;
        Log.d(TAG, "Sending pipe message id=" + id + " msg=" + msg);
        // getBytes uses the platform default charset, and no delimiter is added, so the receiving
        // side sees one continuous byte stream.
        m_os[id].write(msg.getBytes());
        m_os[id].flush();
    }

    public void AutoRead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop keeps checking available() and reads only when bytes are waiting,
                    // up to 10240 at a time. Each chunk becomes its own OnMessage call, so text
                    // longer than one read arrives in pieces.
                    while (m_clientSocket[1].isConnected()) {
                        if (m_is[1].available() > 0) {
                            byte[] data = new byte[10240];
                            int bytes = m_is[1].read(data);
                            // A read result of -1 means end of stream, and nothing is delivered
                            // for it.
                            if (bytes > -1) OnMessage(new String(data, 0, bytes));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Pipe read failed:", e);
                }
            }
        }).start();
    }

    /**
     * These native methods need the libraries loaded in Init; calling one before they are loaded
     * throws UnsatisfiedLinkError.
     */
    public native String getEnv(String str);

    public native Integer setEnv(String key, String value);

    public native Integer startNodeWithArguments(String arguments[], boolean legacy);

    public native void runJS(String js, String filename);

}
