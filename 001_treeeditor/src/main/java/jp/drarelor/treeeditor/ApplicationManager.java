/*
 * Finds the applications installed under one application directory and unpacks zipped application
 * packages into it. prepareApps turns each subdirectory into a startup entry and sorts the entries
 * with AppComparator. It skips directories with the local prefix and packages that the update
 * service reports as disabled. getExpandZipFilesTask deletes empty subdirectories and gathers the
 * top-level .zip files into a Task. Running that task reads each zip's package.properties,
 * extracts the entries under it into a directory named by the package id, and then renames the zip
 * with a numbered suffix so later scans no longer see it.
 */
package jp.drarelor.treeeditor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.tarp.desktop.ui.Task;
import jp.drarelor.tarp.desktop.ui.TaskStatus;
import jp.drarelor.treeeditor.js.AppComparator;
import jp.drarelor.treeeditor.js.AppJSStartup;
import jp.drarelor.treeeditor.js.JSStartup;
import jp.drarelor.treeeditor.updater.PackageProperties;
import jp.drarelor.treeeditor.updater.PackageStatus;
import jp.drarelor.treeeditor.updater.UpdateService;
import jp.drarelor.updater.version.VersionFormatException;

public class ApplicationManager {

    private static final String PREFIX_LOCAL = ".local.";
    private static final String PACKAGE_PROPERTIES = "package.properties";
    private static final String ZIP_SUFFIX = ".zip";
    private static final String BACKUP_SUFFIX = ".";
    private static final String NAME_EXPANDING = "アプリケーションの展開中";
    private static final String MESSAGE_EXPANDING = "アプリケーションを展開しています...";

    /**
     * For example, a base name of "app" gives ".local.app". prepareApps skips any directory with
     * this prefix, so such directories are never listed as applications.
     */
    public static String getLocalDirectoryName(String baseName) {
        if (baseName == null) throw new IllegalArgumentException();
        return new StringBuilder(PREFIX_LOCAL).append(baseName).toString();
    }

    public static boolean isLocalDirectoryName(String name) {
        if (name == null) throw new IllegalArgumentException();
        return name.startsWith(PREFIX_LOCAL);
    }

    private UpdateService updateService;
    private File appDir;

    public ApplicationManager(UpdateService updateService, File appDir) {
        if (updateService == null || appDir == null) throw new IllegalArgumentException();
        this.updateService = updateService;
        this.appDir = appDir;
    }

    /**
     * アプリケーションディレクトリからインストール済みのアプリケーションを検出します。
     */
    public JSStartup[] prepareApps() {

        if (!this.appDir.isDirectory()) {
            return new JSStartup[0];
        }
        
        // listFiles returns null when the directory cannot be read, and that case is treated the
        // same as an empty directory.
        File[] files = this.appDir.listFiles();
        if (files == null) return new JSStartup[0];
        ArrayList<JSStartup> startups = new ArrayList<JSStartup>();

        for (int i = 0; i < files.length; i++) {
            File childFile = files[i];
            if (childFile.isDirectory() && !isLocalDirectoryName(childFile.getName())) {
                try {
                    // Only an explicitly disabled package is skipped. If the lookup returns null
                    // or throws, the error is printed and the directory is still added.
                    PackageStatus packageStatus = this.updateService.findPackageById(childFile.getName());
                    if (packageStatus != null && packageStatus.isDisabled()) {
                        continue;
                    }
                }
                catch (IOException e) { e.printStackTrace(); }
                catch (VersionFormatException e) { e.printStackTrace(); }
                startups.add(new AppJSStartup(childFile));
            }
        }

        // Every element added above is an AppJSStartup, so the list can be copied into that array
        // type and returned as JSStartup[].
        AppJSStartup[] ret = startups.toArray(new AppJSStartup[0]);
        Arrays.sort(ret, new AppComparator());

        return ret;
    }

    /**
     * これから展開すべきファイルを取得します。何もなければnullを返します。
     * ディレクトリ自体ないか、中身が空の場合はnullを返します。
     */
    public Task getExpandZipFilesTask()
    throws IOException, VersionFormatException {

        if (!this.appDir.isDirectory()) {
            return null;
        }

        File[] files = this.appDir.listFiles();
        if (files == null) return null;

        ArrayList<ZippedApp> targetFiles = new ArrayList<ZippedApp>();

        for (int i = 0; i < files.length; i++) {
            File childFile = files[i];

            // Only empty subdirectories are deleted. Subdirectories that have contents, or whose
            // listing fails, are left alone and are not candidates for expansion.
            if (childFile.isDirectory()) {
                // 中身が空のいらないディレクトリを消す
                File[] childContents = childFile.listFiles();
                if (childContents != null && childContents.length == 0) {
                    childFile.delete();
                }
                continue;
            }
            
            String name = childFile.getName();
            // The match ignores case, so "App.ZIP" qualifies. Renamed backups such as "app.zip.0"
            // no longer end with the suffix and are never picked up again.
            if (name.toLowerCase().endsWith(ZIP_SUFFIX)) {
                targetFiles.add(new ZippedApp(childFile));
            }
        }

        // 1 件もなければ、不要。
        if (targetFiles.isEmpty()) {
            return null;
        }

        return new ExpandZipTask(targetFiles.toArray(new ZippedApp[0]));
    }

    /**
     * zipファイル内のpackage.propertiesをpropsに読み込み、そのエントリのパスを返します。
     * 見つからなければnullを返します。
     */
    private String getPackageProperties(
            File zipFile,
            PackageProperties props)
        throws IOException, VersionFormatException {

        if (zipFile == null || props == null) {
            throw new IllegalArgumentException();
        }

        // 検索。最初に見つかったものを使う。
        InputStream fileIn = null;

        try {
            fileIn = new FileInputStream(zipFile);
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(fileIn));
            ZipEntry zipEntry = null;

            while ((zipEntry = in.getNextEntry()) != null) {
                String zipName = zipEntry.getName();
                // A file counts as a match at the archive root or at any depth, for example
                // "package.properties" or "myapp/package.properties", but not
                // "mypackage.properties".
                if (zipName.endsWith("/" + PACKAGE_PROPERTIES)
                    || zipName.equals(PACKAGE_PROPERTIES)) {
                    BufferedInputStream bufIn = new BufferedInputStream(in);
                    // While the current entry is open, ZipInputStream returns only that entry's
                    // bytes, so load reads just the properties file.
                    props.load(bufIn);
                    return zipName;
                }
                in.closeEntry();
            }
        }
        finally {
            // This runs on the early return from inside the loop as well, so the file handle is
            // released whether or not a match was found.
            TreeNodeDataManager.close(fileIn);
            fileIn = null;
        }

        return null;
    }

    /**
     * .zipファイルを.zip.〜にリネームします。
     */
    private void disableZipFile(File zipFile) {

        if (zipFile == null) throw new IllegalArgumentException();

        // The method tries suffixes .0 through .126 in turn and stops at the first rename that
        // succeeds. If all 127 fail, it returns and the zip keeps its name.
        for (int count = 0; count < 127; count++) {
            boolean renamed = zipFile.renameTo(new File(
                    zipFile.getParentFile(),
                    zipFile.getName() + BACKUP_SUFFIX + count));
            if (renamed) return;
        }
    }

    private class ZippedApp {

        private File zipFile;

        public ZippedApp(File zipFile) {
            if (zipFile == null) throw new IllegalArgumentException();
            this.zipFile = zipFile;
        }
        
        public void expandZipFile()
            throws IOException, VersionFormatException {

            PackageProperties packageProps = new PackageProperties();
            String packagePropsPath = getPackageProperties(this.zipFile, packageProps);
            if (packagePropsPath == null) {
                return;
            }

            // The target directory sits next to the zip and takes its name from the package id,
            // not from the zip file name.
            File dir = new File(this.zipFile.getParentFile(), packageProps.getId());

            // These returns happen before the try block, so in these cases the zip is not renamed.
            if (dir.exists()) {
                return;
            }
            
            // ディレクトリの開始パス
            String basePath = packagePropsPath.substring(
                    0,
                    packagePropsPath.length() - PACKAGE_PROPERTIES.length());

            // 第一段階：ターゲットディレクトリを作る
            boolean created = dir.mkdir();
            // A mkdir failure also returns before the try block, so the zip keeps its .zip name.
            if (!created) {
                // TODO 例外
                System.err.println("ディレクトリの作成に失敗しました: " + dir.getPath());
                return;
            }

            // 第二段階：展開する
            InputStream fileIn = null;

            System.out.println("展開しています... " + this.zipFile.getPath());

            try {
                fileIn = new FileInputStream(this.zipFile);
                ZipInputStream in = new ZipInputStream(new BufferedInputStream(fileIn));
                ZipEntry zipEntry = null;
                // Canonical paths resolve ".." and links, so the containment check below compares
                // real locations.
                String dirPath = dir.getCanonicalPath();

                while ((zipEntry = in.getNextEntry()) != null) {
                    // basePath is the folder that holds package.properties. With
                    // "myapp/package.properties" it is "myapp/", so "myapp/lib/a.js" becomes
                    // "lib/a.js" and "other/x" is skipped. When the properties file is at the
                    // root, basePath is empty and every entry is kept.
                    if (!zipEntry.getName().startsWith(basePath) && basePath.length() > 0) {
                        System.out.println("  (Skipped) " + zipEntry.getName());
                        continue;
                    }
                    // 展開先にないフォルダは作成します

                    String subPath = zipEntry.getName().substring(basePath.length());
                    System.out.println("  " + subPath);

                    File targetFile = new File(dir, subPath);

                    // 展開先ディレクトリの外を指すエントリは展開しない
                    String targetPath = targetFile.getCanonicalPath();
                    // A subPath such as "../x" resolves outside dir and is skipped. The equals
                    // test lets through the base folder's own entry, whose subPath is empty.
                    if (!targetPath.equals(dirPath)
                            && !targetPath.startsWith(dirPath + File.separator)) {
                        System.out.println("  (Skipped) " + zipEntry.getName());
                        continue;
                    }

                    // Parent folders are created here because a file entry can come before its
                    // directory entry, or the archive may have no directory entry at all.
                    targetFile.getParentFile().mkdirs(); // 親ディレクトリも作成しておく

                    if (zipEntry.isDirectory()) {
                        targetFile.mkdirs();
                        continue;
                    }
                    
                    // TODO Deflater 使わなくてもいいの？ isStoredメソッドとか ushort sizeとか
                    // Inflater で展開できる？
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(targetFile);
                        BufferedOutputStream bufOut = new BufferedOutputStream(out);
                        // The copy goes one byte at a time until read returns -1, which
                        // ZipInputStream reports at the end of the current entry rather than the
                        // end of the archive.
                        BufferedInputStream bufIn = new BufferedInputStream(in);
                        int ch = -1;
                        while ((ch = bufIn.read()) != -1) {
                            bufOut.write(ch);
                        }
                        bufOut.flush();
                        // Closing bufOut also closes out. Setting out to null keeps the finally
                        // block from closing it a second time.
                        bufOut.close();
                        bufOut = null;
                        out = null;
                        in.closeEntry();
                    }
                    finally {
                        TreeNodeDataManager.close(out);
                        out = null;
                    }
                }

                System.out.println("展開完了: " + dir.getPath());
            }
            finally {
                TreeNodeDataManager.close(fileIn);
                fileIn = null;

                // .zip.0 とかにリネームする。
                disableZipFile(this.zipFile);
            }
        }
    }

    /**
     * zipファイルを展開し、元のファイルはリネームします。
     * 失敗した場合は例外ダイアログを表示します。
     */
    private class ExpandZipTask implements Task {

        private ZippedApp[] apps;

        /**
         * An empty array is rejected because getExpandZipFilesTask returns null instead of
         * creating a task when there are no zips.
         */
        public ExpandZipTask(ZippedApp[] apps) {
            if (apps == null) throw new IllegalArgumentException();
            if (apps.length == 0) throw new IllegalArgumentException();
            this.apps = apps;
        }

        @Override
        public String getName() {
            return NAME_EXPANDING;
        }

        @Override
        public void run(TaskStatus status) {
            if (status == null) throw new IllegalArgumentException();

            // The progress total is the number of zips, and each zip advances it by one step.
            status.begin(MESSAGE_EXPANDING, this.apps.length, false);

            for (int i = 0; i < this.apps.length; i++) {
                ZippedApp app = this.apps[i];

                try {
                    app.expandZipFile();
                }
                catch (IOException e) {
                    // Each failure is reported on the event dispatch thread, and the loop goes on
                    // with the next zip instead of stopping the whole task.
                    ExceptionDialog.showDialogOnEventDispatchThread(e);
                }
                catch (VersionFormatException e) {
                    ExceptionDialog.showDialogOnEventDispatchThread(e);
                }
                finally {
                    // Calling progress in finally makes the count reach the total even when some
                    // zips fail, and this must happen before end is called.
                    status.progress();
                }
            }

            status.end();
        }
    }
}
