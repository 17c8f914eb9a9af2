/*
 * Checks the startup jobs run by TreeEditor.main: app folders and zip archives are expanded and
 * registered, their startup scripts run, and the update check runs. startEditor writes fixture
 * apps under apps and ext in the working directory, serves an update site from a local HttpServer,
 * saves start.xml and calls main once for the whole class. Scripts append to the shared LOG
 * through LOG_JS, and the tests compare LOG with the expected order. cleanUp deletes every fixture
 * path, and startEditor calls it first so leftovers from an earlier run cannot change the result.
 */
package jp.drarelor.treeeditor;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.updater.UpdaterProperties;
import jp.drarelor.updater.PackageConfiguration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 起動時の処理(アプリの展開・登録・起動スクリプト、更新チェック)を TreeEditor.main から確かめる。
 */
public class StartupJobsTest {

    /** スクリプトが書き込む記録 */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Prepended to every script so that `log` names the LOG list, reached through the script
     * engine's Packages access.
     */
    private static final String LOG_JS = "var log = Packages.jp.drarelor.treeeditor.StartupJobsTest.LOG;\n";

    /**
     * Every path this class creates in the working directory. cleanUp removes each of them
     * recursively.
     */
    private static final String[] FIXTURES = { "apps", "ext", "update", "updater.properties", "start.xml" };

    /**
     * The window main opened for start.xml, found by comparing window lists from before and after
     * main.
     */
    private static TreeEditorFrame mainFrame;

    private static HttpServer server;

    @BeforeClass
    public static void startEditor() throws Exception {
        cleanUp();
        // ディレクトリのアプリ(jar付き)、zipのアプリ、無効化したアプリ、ext
        write("apps/jp.test.a/package.properties", props("jp.test.a", "1.0"));
        // a's script logs "a " plus the result of hi() from hello.jar, so the jar must be on the
        // script's class path. It also defines the mouseClicked handler the first test triggers.
        write("apps/jp.test.a/startup.js", LOG_JS + "log.add('a ' + Packages.hello.Hello.hi());\n"
                + "function mouseClicked(node, event) { log.add('click ' + node.getText() + ' ' + event.getClickCount()); }\n");
        helloJar(new File("apps/jp.test.a/hello.jar"));
        // A zipped app whose files sit under the folder x. The first test expects it expanded into
        // apps/jp.test.b and the archive renamed b.zip.0.
        zip(new File("apps/b.zip"), "x/package.properties", props("jp.test.b", "1.0"), "x/startup.js", LOG_JS + "log.add('b');");
        write("apps/jp.test.c/package.properties", props("jp.test.c", "1.0"));
        write("apps/jp.test.c/startup.js", LOG_JS + "log.add('c');");
        // The disable.properties under .local.jp.test.c keeps app c from running, which is why "c"
        // never shows up in LOG.
        write("apps/.local.jp.test.c/disable.properties", "");
        write("ext/startup.js", LOG_JS + "log.add('ext');");

        // 127.0.0.1 の更新サイトは jp.test.a の 2.0 を出している
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        zip(pkg, "package.properties", props("jp.test.a", "2.0"), "startup.js", "");
        final byte[] site = ("<?xml version='1.0' encoding='UTF-8'?><update-site>"
                + "<package-def id='jp.test.a' label='A'/>"
                + "<package id='jp.test.a' version='2.0' archive='a-2.0.zip'/></update-site>").getBytes("UTF-8");
        final byte[] archive = pkg.toByteArray();
        // Port 0 makes the server take any free port. updater.properties then points site.main at
        // that actual port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ex.getRequestURI().getPath().endsWith(".zip") ? archive : site;
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        write("updater.properties", "site.main=http://127.0.0.1:" + server.getAddress().getPort() + "/update-site.xml\n");

        // 起動時に文書を1つ開く
        TreeNode doc = new TreeNode();
        doc.add(doc.createNewNode());
        TreeNodeDataManager.save(new TreeEditorModel(doc, new DefaultDataStore(new FileManager())),
                "start.xml", new NullTaskStatus());
        // Windows that already exist are recorded so findFrame can tell which one main opened.
        List<Window> before = Arrays.asList(Window.getWindows());
        TreeEditor.main(new String[] { "start.xml" });
        // An empty task on the EDT returns only after the events main queued before it have run,
        // so the new frame is showing.
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
        mainFrame = findFrame(before);
    }

    /** 後のテストのウィンドウでこのアプリ群が動かないように消す */
    @AfterClass
    public static void cleanUp() {
        if (server != null) {
            server.stop(0);
        }
        for (String name : FIXTURES) {
            delete(new File(name));
        }
    }

    @Test
    public void appsAreExpandedRegisteredAndStartedInEveryWindow() throws Exception {
        assertTrue(new File("apps/jp.test.b/startup.js").isFile());
        assertFalse(new File("apps/b.zip").exists());
        assertTrue(new File("apps/b.zip.0").isFile());
        assertTrue(PackageConfiguration.getInstance().existsPackage("jp.test.b"));
        // Each app's script runs once per window, in the order a, b, ext. Disabled c is skipped.
        assertEquals(Arrays.asList("a hi", "b", "ext"), LOG);

        // 2つ目のウィンドウでも同じ順に動く
        TreeEditorUpdateService service = new TreeEditorUpdateService(
                new UpdaterProperties(new File("updater.properties")), new File("apps"), new File("update"));
        TreeEditor.createNewFrame(service).start(null, null, null, null);
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
        assertEquals(Arrays.asList("a hi", "b", "ext", "a hi", "b", "ext"), LOG);

        LOG.clear();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                TreeNode node = mainFrame.getTreeEditorPanel().getModel().getRootNode().getChild(0);
                node.setText("n1");
                // Click count 2 is passed through to the script's mouseClicked, which logs the
                // node text and the count.
                mainFrame.notifyMouseClicked(node, new MouseEvent(mainFrame, MouseEvent.MOUSE_CLICKED,
                        0, 0, 1, 1, 2, false));
            }
        });
        assertEquals(Arrays.asList("click n1 2"), LOG);
    }

    @Test
    public void startupCheckListsNewerVersionAndUpdatePreparesIt() throws Exception {
        // The list dialog must belong to the window of the opened document.
        final JDialog list = waitDialog("アプリケーションの更新が見つかりました");
        // 開いた文書のウィンドウに出る
        assertSame(mainFrame, list.getOwner());
        // doClick is queued with invokeLater, so a modal dialog opened by the click cannot block
        // this thread while it waits for the next dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                findButton(list, "更新").doClick();
            }
        });
        final JDialog done = waitDialog("更新準備完了");
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                findButton(done, null).doClick();
            }
        });
        // The update is only staged: the new package lands under update/apps, and an uninstall
        // list names the installed folder it replaces.
        String props = new String(Files.readAllBytes(new File("update/apps/jp.test.a/package.properties").toPath()), "UTF-8");
        assertTrue(props.contains("package.version=2.0"));
        assertEquals("apps/jp.test.a", new String(Files.readAllBytes(
                new File("update/jp.test.a.uninstall-list").toPath()), "UTF-8").trim());
    }

    /** 更新サイトを設定しなければ既定のサイトを https で読む */
    @Test
    public void defaultMainSiteIsReadOverHttps() throws Exception {
        // none.properties is never written by these tests, so no main site is configured.
        TreeEditorUpdateService service = new TreeEditorUpdateService(
                new UpdaterProperties(new File("none.properties")), new File("apps"), new File("update"));
        assertEquals("https", service.getUpdateSites()[0].getURL().getProtocol());
    }

    private static TreeEditorFrame findFrame(List<Window> before) {
        for (Window w : Window.getWindows()) {
            if (w instanceof TreeEditorFrame && w.isShowing() && !before.contains(w)) {
                return (TreeEditorFrame) w;
            }
        }
        throw new AssertionError("no window " + Arrays.toString(Window.getWindows()));
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, for a showing JDialog whose title matches
     * exactly.
     */
    private static JDialog waitDialog(String title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog: " + title);
    }

    /** text が null なら最初のボタン */
    private static AbstractButton findButton(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return (AbstractButton) child;
            }
            if (child instanceof java.awt.Container) {
                AbstractButton b = findButton((java.awt.Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static String props(String id, String version) {
        return "package.id=" + id + "\npackage.name=" + id + "\npackage.version=" + version + "\n";
    }

    private static void write(String path, String text) throws IOException {
        // An absolute path gives even a single-name path such as "updater.properties" a parent
        // directory to create.
        File f = new File(path).getAbsoluteFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * out is a File or an OutputStream. entries alternates entry name and UTF-8 text, so it needs
     * an even count. Closing the zip also closes the stream.
     */
    private static void zip(Object out, String... entries) throws IOException {
        OutputStream os = out instanceof File ? new FileOutputStream((File) out) : (OutputStream) out;
        ZipOutputStream zip = new ZipOutputStream(os);
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
    }

    /** アプリのjarにだけあるクラス hello.Hello を作る */
    private static void helloJar(File jar) throws IOException {
        // Compiles the class in a temporary directory with the system compiler, which needs a JDK.
        // A return value of 0 means the compilation succeeded.
        File src = Files.createTempDirectory("hello").toFile();
        write(src + "/hello/Hello.java", "package hello; public class Hello { public static String hi() { return \"hi\"; } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src + "/hello/Hello.java"));
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("hello/Hello.class"));
        out.write(Files.readAllBytes(new File(src, "hello/Hello.class").toPath()));
        out.close();
    }

    /**
     * Deletes children before their directory because File.delete fails on a non-empty directory.
     * Failed deletes are ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
