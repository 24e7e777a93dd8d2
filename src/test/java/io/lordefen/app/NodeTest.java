/*
 * Each test writes a script into a temporary folder and launches MainActivity on it. It waits
 * until Node reports ready, then drives Node with the same command bundles a host sends and checks
 * the lines the activity appends to its text view. shows polls until an exact run of whole lines
 * has appeared, and done polls IsDone. The tests cover the environment, start options, running and
 * installing code, both message channels, error routing, host callbacks and plain queries.
 */
package io.lordefen.app;

import static io.lordefen.app.MainActivityRun.await;
import static io.lordefen.app.MainActivityRun.awaitTrue;
import static io.lordefen.app.MainActivityRun.call;
import static io.lordefen.app.MainActivityRun.launch;
import static io.lordefen.app.MainActivityRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/** Node's jobs through MainActivity, the host's part, with real Node.js behind the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent directories are created so nested names such as "lib/greet.js" work; the returned
     * path serves as a script path or, through getParent, a directory.
     */
    private String file(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /**
     * Asserting readiness here makes a failed start fail the test at once instead of at a later
     * wait.
     */
    private MainActivity start(String options, String js) throws IOException {
        MainActivity a = launch(file("app.js", js), options, null, false);
        assertTrue(awaitTrue(a, "IsReady"));
        return a;
    }

    private static void shows(MainActivity a, String lines) {
        // The trailing newline keeps a match on a line boundary, so "plain" won't match inside a
        // longer line; on failure the whole text is the message.
        assertTrue(text(a), await(() -> text(a).contains(lines + "\n")));
    }

    private static void done(MainActivity a) {
        assertTrue(awaitTrue(a, "IsDone"));
    }

    @Test
    public void ready() throws IOException {
        MainActivity a = launch(file("app.js", "console.log('hi ' + process.env.NODE_PATH)"),
                null, "/mods", false);
        // The paths extra "/mods" reaches the script as NODE_PATH.
        shows(a, "OnOutput hi /mods");
        shows(a, "OnReady");
        assertTrue(call(a, "GetEnv", "MSG_PIPE").endsWith("/app_pipes/node_usr"));
        assertEquals(a.getCacheDir().getPath(), call(a, "GetEnv", "TMPDIR"));
    }

    @Test
    public void startModes() throws IOException {
        // esm runs an .mjs copy; nothread returns from Start only once Node has ended.
        MainActivity a = launch(file("lib.js/esm.js", "import fs from 'fs'; console.log('esm ' + typeof fs.statSync);"
                + " process.exit(0)"), "ESM,NoThread", null, false);
        // A single idle runs the queued show calls, as Start has already returned after Node
        // ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(a), text(a).contains("OnOutput esm function\n"));
        // The .mjs copy is written beside the .js source.
        assertTrue(new File(tmp.getRoot(), "lib.js/esm.mjs").exists());
    }

    @Test
    public void run() throws IOException {
        MainActivity a = start("", "");
        String lib = new File(file("lib/greet.js", "module.exports = (n) => 'hello ' + n;")).getParent();
        String js = file("count.js", "var n = (typeof n === 'number' ? n : 0) + 1;"
                + " console.log('n ' + n + ' ' + require('greet')('x'));");
        // Run takes script, context and module directory; a null context keeps no var n, so the
        // first run and the first "two" run both print 1 and the second "two" run prints 2.
        call(a, "Run", js, null, lib);
        call(a, "Run", js, "two", lib);
        call(a, "Run", js, "two", lib);
        shows(a, "OnOutput n 1 hello x\nOnDone\nOnOutput n 1 hello x\nOnDone\nOnOutput n 2 hello x\nOnDone");
        assertEquals("true", call(a, "IsDone"));
    }

    @Test
    public void exec() throws IOException {
        MainActivity a = start("", "");
        // Exec takes Base64 source, while Execute below takes plain text.
        call(a, "Exec", Base64.getEncoder().encodeToString("console.log('b64 ' + (1 + 1))".getBytes()), "ctx");
        shows(a, "OnOutput b64 2\nOnDone");
        a.m_node.Execute("console.log('raw')");
        shows(a, "OnOutput raw");
    }

    @Test
    public void install() throws IOException {
        MainActivity a = start("", "");
        String pkg = new File(file("pkg/package.json", "{\"name\": \"hello-pkg\", \"version\": \"1.0.0\"}")).getParent();
        // The package directory is installed under the given prefix, so it lands in
        // mods/node_modules/hello-pkg.
        call(a, "Install", pkg, tmp.getRoot() + "/mods");
        done(a);
        assertTrue(new File(tmp.getRoot(), "mods/node_modules/hello-pkg/package.json").exists());
    }

    @Test
    public void sendMsg() throws IOException {
        MainActivity a = start("", "parent.onMessage = (m) => console.log('got ' + m);");
        // Quotes and a backslash must arrive unchanged.
        call(a, "SendMsg", "hi \"q\" \\ ok");
        shows(a, "OnOutput got hi \"q\" \\ ok");
        done(a);
    }

    @Test
    public void env() throws IOException {
        MainActivity a = start("", "");
        call(a, "SetEnv", "NODE_TEST_VALUE", "v1");
        assertEquals("v1", call(a, "GetEnv", "NODE_TEST_VALUE"));
    }

    @Test
    public void output() throws IOException {
        // A throw in user code reaches OnError, and Node goes on; with no handlers, the host logs.
        MainActivity a = start("", "");
        a.m_node.Execute("missing()");
        shows(a, "OnError ReferenceError: missing is not defined");
        // With no p1 the handlers are cleared, so output shows bare and the error arrives through
        // Exec's "_Err(" branch as "Error: ...".
        call(a, "SetOnError");
        call(a, "SetOnOutput");
        a.m_node.Execute("console.log('plain'); other()");
        shows(a, "plain");
        shows(a, "Error: ReferenceError: other is not defined");
    }

    @Test
    public void hostExec() throws IOException {
        // The Java "\\f" gives JavaScript a form feed, so Exec splits "a\fb" into "a b", shows it
        // and returns it to the script.
        MainActivity a = launch(file("app.js", "console.log('host said ' + parent.exec('7', 'a\\fb', true))"),
                "", null, false);
        shows(a, "a b\nOnOutput host said a b");
    }

    @Test
    public void userPipe() throws IOException {
        MainActivity a = start("Pipes", "parent.onMessage = (m) => { console.log('got ' + m); parent.send(m + ' back'); };");
        call(a, "SendPipeMsg", "ping");
        shows(a, "OnMsg ping back");
        done(a);
        // After the pipe closes, SendMsg still reaches onMessage, but the reply must not appear;
        // the 500 ms wait gives a stray reply time to show.
        call(a, "CloseMsgPipe", false);
        call(a, "SendMsg", "again");
        shows(a, "OnOutput got again");
        long settled = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > settled);
        assertFalse(text(a).contains("again back"));
    }

    @Test
    public void legacy() throws IOException {
        MainActivity a = start("legacy", "");
        // With true, the text sent over the pipe runs as code, and argv[2] names the node_cmd
        // pipe.
        call(a, "OpenMsgPipe", true);
        call(a, "SendPipeMsg", "console.log('cmd ' + process.argv[2].endsWith('node_cmd'))", true);
        shows(a, "OnOutput cmd true");
        done(a);
    }

    @Test
    public void queries() throws IOException {
        MainActivity a = start("", "");
        assertEquals("1.3", call(a, "GetVersion"));
        // An unknown command and a bundle with no cmd both answer null.
        assertNull(call(a, "Unknown"));
        assertNull(a.m_node.CallPlugin(new Bundle(), null));
    }
}
