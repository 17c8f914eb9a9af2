/*
 * Starts the editor and manages its windows. main applies pending update changes, installs an
 * uncaught-exception handler, builds the update service, expands application ZIP files if needed,
 * registers package properties and the plugin path, and then tries to open one window per
 * command-line path. Every window is built by createNewFrame, which records it in the shared
 * active-frame list. exit removes a window from that list and ends the process once the list is
 * empty, while isOpened scans the list for another window showing a given file. These three
 * methods are synchronized on the class, so changes to the list and scans of it do not interleave.
 */
package jp.drarelor.treeeditor;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.drarelor.tarp.desktop.ComponentMaker;
import jp.drarelor.tarp.desktop.WidgetMaker;
import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.tarp.desktop.ui.ProgressDialog;
import jp.drarelor.tarp.desktop.ui.Task;
import jp.drarelor.treeeditor.action.LoadTask;
import jp.drarelor.treeeditor.js.ExtJSStartup;
import jp.drarelor.treeeditor.js.JSStartup;
import jp.drarelor.treeeditor.updater.UpdateService;
import jp.drarelor.treeeditor.updater.UpdaterProperties;
import jp.drarelor.updater.DirectoryConfiguration;
import jp.drarelor.updater.PackageConfiguration;
import jp.drarelor.updater.PendingChanges;

/**
 * Main class of the tree editor.
 */
public class TreeEditor {
    
    /** URL for update-site.xml */
    public static final String DEFAULT_UPDATE_SITE_URL
            = "https://updates.example/binaries/update-site.xml";
    
    /** ID of the main package. */
    public static final String MAIN_PACKAGE_ID =
            "jp.drarelor.beitel";
    
    /** Updater property file. */
    private static final File UPDATER_PROPS = new File("updater.properties");
    
    /** Directory where the applications are installed. */
    private static final File APP_DIR = new File("apps");
    
    /** Directory where the updated files are stored. */
    private static final File UPDATE_DIR = new File("update");
        
    /**
     * Created lazily by getActiveFrames; a frame stays listed from createNewFrame until exit
     * removes it.
     */
    private static ArrayList<TreeEditorFrame> activeFrames = null;

    /**
     * Entry point of the application.
     * @param args Arguments.
     */
    public static void main(String[] args) {
        
        // Any exception during startup is shown in a dialog on the event dispatch thread instead
        // of ending main with a stack trace.
        try {

            // 前回の起動で準備された更新と削除を反映する。
            PendingChanges.apply(UPDATE_DIR);

            // 予期しない例外を捕捉するためのハンドラーを登録する。
            System.setProperty("sun.awt.exception.handler",
                    UncaughtExceptionHandler.class.getName());
            // このJDKでは上のプロパティは効かないので、既定のハンドラーとしても登録する。
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
            
            // アップデーターのインスタンスを生成する。
            UpdaterProperties props = new UpdaterProperties(UPDATER_PROPS);
            TreeEditorUpdateService updateService =
                    new TreeEditorUpdateService(props, APP_DIR, UPDATE_DIR);

            // 必要に応じてZIPファイルを展開する。
            Task expandZipTask = new ApplicationManager(updateService, APP_DIR).
                    getExpandZipFilesTask();
            // A null task means nothing needs expanding, so no progress dialog appears. Expansion
            // runs before package properties are read from APP_DIR, so the files it writes there
            // are included in that scan.
            if(expandZipTask != null) {
                ProgressDialog dlg = new ProgressDialog((Dialog)null);
                dlg.start(expandZipTask);
            }
            
            // プロパティファイルを読み込んで、パッケージリストを作成する。
            PackageConfiguration.getInstance().addPackageProperties(
                    PackageConfiguration.findPackagePropertiesFromFiles(APP_DIR));
            
            // プラグインのディレクトリを設定する。
            DirectoryConfiguration.getInstance().setPluginsPath(
                    APP_DIR.getPath());

            // ファイルが指定されていれば開く。
            boolean opened = false;
            // This frame is built before any argument is handled. For example, with one argument
            // whose load fails, startFrame returns null, opened stays false, and this frame is
            // shown empty; if any file opens, this frame is closed instead.
            TreeEditorFrame frame = createNewFrame(updateService);
            for(int i = 0; i < args.length; ++i) {
                String path = args[i];
                TreeEditorFrame openedFrame = startFrame(updateService, path);
                if(openedFrame != null) {
                    // The first version check starts at most once, in the window of the first file
                    // that opens.
                    if(! opened) {
                        updateService.startFirstCheck(openedFrame);
                    }
                    opened = true;
                }
            }

            // 開かれなかった場合は、最初の１回目のバージョンチェックのスレッドを起動する。
            if(! opened) {
                // All four arguments are null, which starts the window without a file.
                frame.start(null, null, null, null);
                updateService.startFirstCheck(frame);
                
            // 開いた場合は、いま作ったフレームを閉じる。
            } else {
                frame.close(false);
            }
        } catch(Exception e) {
            ExceptionDialog.showDialogOnEventDispatchThread(e);
        }
    }
    
    /**
     * Each call makes a new injector with toInstance bindings, so every window gets its own
     * ComponentMaker, TreeEditorContext and TreeEditorFrame. The frame joins the active list
     * before listeners are attached and before anyone starts it.
     */
    public synchronized static TreeEditorFrame createNewFrame(
            final UpdateService updateService) {
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ComponentMaker.class).toInstance(
                        new ComponentMaker("conf/treeeditor.xml", "sjis",
                        WidgetMaker.PLASTICXP));
                bind(TreeEditorContext.class).toInstance(
                        new TreeEditorContext());
                bind(TreeEditorFrame.class).toInstance(
                        new TreeEditorFrame(updateService));
            }
        });
        TreeEditorContext context =
                injector.getInstance(TreeEditorContext.class);
        // Hands the injector to the ComponentMaker reached through this injector's context, before
        // the frame is fetched and any listener is added.
        context.getComponentMaker().setInjector(injector);
            
        TreeEditorFrame frame =
                injector.getInstance(TreeEditorFrame.class);
        getActiveFrames().add(frame);
        
        // アプリを準備する。
        JSStartup startups[] =
                new ApplicationManager(updateService, APP_DIR).prepareApps();
        // prepareApps runs on a fresh ApplicationManager for every frame, so each window gets its
        // own startup listeners, with ExtJSStartup attached after all of them.
        for(int i = 0; i < startups.length; i++) {
            frame.addTreeEditorFrameListener(startups[i]);
        }
        frame.addTreeEditorFrameListener(new ExtJSStartup());
        
        return frame;
    }
            
    /**
     * Rejects null with IllegalArgumentException. Removing a frame that is not listed changes
     * nothing, but if the list is then empty the process still exits with status 0.
     */
    public synchronized static void exit(TreeEditorFrame source) {
        
        if(source == null) {
            throw new IllegalArgumentException();
        }
        final ArrayList<TreeEditorFrame> frames = getActiveFrames();
        frames.remove(source);
        if(frames.size() == 0) {
            System.exit(0);
        }
    }
    
    /**
     * Paths are compared in canonical form, so "./a.xml" and "a.xml" in the working directory
     * match. The caller's own frame and frames with no current file are skipped. A null path
     * throws IllegalArgumentException, and an IOException from canonicalization reaches the
     * caller.
     */
    public synchronized static boolean isOpened(TreeEditorFrame currentFrame,
            String path) throws IOException {
        
        if(path == null) {
            throw new IllegalArgumentException();
        }
        
        File targetFile = new File(path);
        String targetPath = targetFile.getCanonicalPath();
        
        final ArrayList<TreeEditorFrame> frames = getActiveFrames();       
        for(int i = 0; i < frames.size(); i++) {
            TreeEditorFrame frame = frames.get(i);
            if(frame != currentFrame) {
                String currentPath = frame.getCurrentFilename();
                if(currentPath != null) {
                    File file = new File(currentPath);
                    String absPath = file.getCanonicalPath();
                    if(absPath.equals(targetPath)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the frame whose load opened the file, or null. A path that cannot be canonicalized
     * shows a dialog and returns null instead of throwing, so main goes on with the remaining
     * arguments.
     */
    private static TreeEditorFrame startFrame(
            UpdateService updateService, String path) {
        if(updateService == null || path == null) {
            throw new IllegalArgumentException();
        }
        try {
            path = new File(path).getCanonicalPath();
        } catch(IOException e) {
            new ExceptionDialog(e).show();
            return null;
        }
        TreeEditorFrame frame = createNewFrame(updateService);
        LoadTask task = new LoadTask(
                3, frame, path, null);
        ProgressDialog dlg = new ProgressDialog(frame);
        dlg.start(task);
        // The result is read as soon as start() returns. A frame whose load did not open a file is
        // closed again and null is returned.
        if(! task.isOpened()) {
            frame.close(false);
            return null;
        }
        return frame;
    }
    
    /**
     * Not synchronized itself; each of its callers (createNewFrame, exit, isOpened) holds the
     * class lock.
     */
    private static ArrayList<TreeEditorFrame> getActiveFrames() {
        
        if(activeFrames == null) {
            activeFrames = new ArrayList<TreeEditorFrame>();
        }
        return activeFrames;
    }
}
