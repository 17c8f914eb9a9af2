/*
 * Drives a modal progress dialog that downloads each selected package to a temporary file, then
 * unpacks each one into the update directory and writes a .uninstall-list file per package.
 * Downloads and unpacks run as chained SwingWorkers held in two queues. The head of each queue is
 * the running worker; it is polled only when its get() succeeds, and its done() starts the next
 * head. The last download's done() calls startInstall, which builds the unpack queue.
 * currentWorker points at the most recently started worker, so the cancel button and isCanceled
 * act on it. start blocks in setVisible(true) until a done() hides the dialog, and isDone reports
 * success as both queues being empty.
 */
package jp.drarelor.updater.ui;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import jp.drarelor.updater.DirectoryConfiguration;
import jp.drarelor.updater.site.PackageDefEntry;
import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;
import jp.drarelor.updater.ui.internal.FileSize;
import jp.drarelor.updater.worker.DownloadProgress;
import jp.drarelor.updater.worker.PackageDownloadWorker;
import jp.drarelor.updater.worker.PackageUnpackWorker;
import jp.drarelor.updater.worker.UnpackProgress;
import jp.drarelor.widget.DialogUtils;

/**
 * パッケージをインストールする際に表示するダイアログ。<br>
 * <p>
 * DirectoryConfigurationを元にテンポラリーディレクトリにダウンロードし、更新ディレクトリへ展開する。<br>
 * また、展開された要素のファイルリストを出力する。
 * <p>
 * アップデートクラスは{@link PackageInstallerDialog#start(UpdateSite, List)}メソッドを利用する。
 *
 */
public class PackageInstallerDialog extends JDialog {

    /** キャンセルなどを処理するワーカー */
    private SwingWorker<?, ?> currentWorker;

    /** ダウンロード処理のキュー */
    private Queue<PackageDownloadWorker> downloadWorkerQueue = new LinkedList<PackageDownloadWorker>();

    /** 展開処理のキュー */
    private Queue<PackageUnpackWorker> unpackWorkerQueue = new LinkedList<PackageUnpackWorker>();

    /** ディレクトリ設定 */
    // TODO Directoryから切り離し
    private DirectoryConfiguration directoryConfiguration = DirectoryConfiguration.getInstance();

    // 各種コンポーネント
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JButton cancelButton;

    /**
     * ダウンロードしたパッケージ。
     * <p>
     * パッケージ情報とファイル情報を同時に持つ。
     *
     */
    static class DownloadedPackage {
        /**
         * Pairs the entry with the temporary file its download worker returned, so startInstall
         * can unpack each file and name its uninstall list after the package id.
         */
        private PackageEntry packageEntry;
        private File file;

        public DownloadedPackage(PackageEntry packageEntry, File file) {
            this.packageEntry = packageEntry;
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public PackageEntry getPackageEntry() {
            return packageEntry;
        }
    }

    /** ダウンロードしたパッケージリスト */
    private List<DownloadedPackage> downloadedPackageList = new ArrayList<DownloadedPackage>();

    public PackageInstallerDialog(Frame parent) {
        // Both constructors make the dialog modal, so setVisible(true) at the end of start blocks
        // the calling code until a worker's done() hides the dialog.
        super(parent, true);

        init();
    }

    public PackageInstallerDialog(Dialog parent) {
        super(parent, true);

        init();
    }

    /**
     * 初期化処理。
     */
    private void init() {
        init(getContentPane());

        // Closing from the window frame is ignored, so the dialog only goes away when a done()
        // handler hides it; the cancel button is the way to stop the work.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setSize(350, 120);
        setLocationRelativeTo(getParent());
    }

    /**
     * コンテンツ部分の初期化処理。
     * @param container
     */
    private void init(Container container) {

        GridBagLayout layout = new GridBagLayout();
        container.setLayout(layout);

        // 各種コンポーネントを追加
        messageLabel = new JLabel();
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 1;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(6, 0, 3, 0);
        layout.setConstraints(messageLabel, gc);
        container.add(messageLabel);

        progressBar = new JProgressBar();
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 2;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0;
        gc.insets = new Insets(3, 8, 3, 8);
        layout.setConstraints(progressBar, gc);
        container.add(progressBar);

        statusLabel = new JLabel(" ");
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 3;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0;
        gc.insets = new Insets(3, 0, 3, 0);
        layout.setConstraints(statusLabel, gc);
        container.add(statusLabel);

        cancelButton = new JButton("中止");
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 4;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(3, 0, 6, 0);
        layout.setConstraints(cancelButton, gc);
        container.add(cancelButton);

        // キャンセルボタンを押下した時の処理
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // キャンセル
                if(currentWorker != null) {
                    // cancel(false) marks the worker cancelled without interrupting its thread.
                    // Its done() still runs, where get() throws CancellationException, so the
                    // catch block shows the failure message and hides the dialog.
                    currentWorker.cancel(false);
                }

            }

        });
    }

    /**
     * ディレクトリ設定情報を返す。
     */
    public DirectoryConfiguration getDirectoryConfiguration() {
        return directoryConfiguration;
    }

    /**
     * ディレクトリ設定情報を設定する。
     * @param directoryConfiguration ディレクトリ設定情報
     */
    public void setDirectoryConfiguration(DirectoryConfiguration directoryConfiguration) {
        // Must be set before start, since start and startInstall read the update, plugins, temp
        // and main-package paths from it.
        this.directoryConfiguration = directoryConfiguration;
    }

    /**
     * アップデートサイトから選択され、変更のあったアイテムをリストに対して、ダウンロードや展開など
     * 各種処理を行う。
     * @param updateSite アップデートサイト
     * @param packageEntryList 変更のあったリスト
     * @return 成功した場合はtrue
     */
    public boolean startAndWait(UpdateSite updateSite, final List<PackageEntry> packageEntryList) throws IOException {
        // 更新処理を開始
        start(updateSite, packageEntryList);

        // This works because start blocks while the modal dialog is shown. The result is true when
        // every queued worker finished, since heads are only polled after get() succeeds, and the
        // latest worker was not cancelled. On a fresh dialog an empty list leaves both queues
        // empty and currentWorker null, so it also returns true.
        return isDone() && !isCanceled();
    }

    /**
     * アップデートサイトから選択され、変更のあったアイテムをリストに対して、ダウンロードや展開など
     * 各種処理を行う。
     * @param updateSite アップデートサイト
     * @param packageEntryList 変更のあったリスト
     */
    public void start(final UpdateSite updateSite, final List<PackageEntry> packageEntryList) throws IOException {

        // With no entries there is nothing to queue and the dialog is never shown; without this
        // return, peek() below would yield null.
        if(packageEntryList.isEmpty()) {
            return;
        }

        // パッケージIDから作られるパスが更新ディレクトリ内に収まるかを確認
        File updateDir = directoryConfiguration.getUpdateDir();
        String pluginsPath = directoryConfiguration.getPluginsPath();
        // Every id is validated before any temp file or worker is created, so one id escaping the
        // update directory aborts the whole run with IOException. Example: id "../x" under update
        // dir /app/update gives /app/x.uninstall-list, which is not under /app/update/.
        for(PackageEntry packageEntry : packageEntryList) {
            String id = packageEntry.getId();
            checkInside(updateDir, new File(updateDir, id + ".uninstall-list"));

            PackageDefEntry packageDefEntry = updateSite.getPackageDef(id);
            if(!packageDefEntry.isMainPackage()) {
                // Plugin packages are unpacked under pluginsPath/id, so that directory must also
                // stay inside the plugins directory. Main packages unpack at the update directory
                // root and need only the first check.
                checkInside(new File(updateDir, pluginsPath + "/"), new File(updateDir, pluginsPath + "/" + id));
            }
        }

        // テンポラリーファイルのセットアップ
        File tempDir = directoryConfiguration.getTempDir();

        for(final PackageEntry packageEntry : packageEntryList) {

            // テンポラリーファイルを取得
            File downloadFile;
            if(tempDir == null) {
                // A null temp directory makes createTempFile use the default temporary-file
                // directory. deleteOnExit schedules the file for removal when the JVM exits.
                downloadFile = File.createTempFile("package-", ".tmp");
            } else {
                downloadFile = File.createTempFile("package-", ".tmp", tempDir);
            }
            downloadFile.deleteOnExit();

            // 各ダウンロードワーカーを追加
            final PackageDownloadWorker downloadWorker = new PackageDownloadWorker(packageEntry, downloadFile) {

                // Cleared after the first published chunk, so the bar's maximum is taken once per
                // download, from the size reported at that point.
                private boolean first = true;

                @Override
                protected void process(List<DownloadProgress> chunks) {
                    // process may receive several coalesced chunks; only the last and newest one
                    // is shown.
                    DownloadProgress progress = chunks.get(chunks.size() - 1);
                    if(first) {
                        setProgressLength(progress.getDownloadSize());

                        first = false;
                    }
                    setProgressSizeValue(progress.getDownloadProgress(), progress.getDownloadSize());

                }

                @Override
                protected void done() {

                    try {
                        // 失敗時は例外が発生
                        File file = get();

                        // The head is this worker. It is removed only after get() succeeded, so a
                        // failed or cancelled download stays queued and isDone reports false.
                        downloadWorkerQueue.poll();

                        // Downloads complete in queue order, so downloadedPackageList follows
                        // packageEntryList order and startInstall unpacks in that same order.
                        downloadedPackageList.add(new DownloadedPackage(getPackageEntry(), file));

                        if(downloadWorkerQueue.isEmpty()) {
                            // ダウンロード完了後実行

                            // 展開処理
                            startInstall(updateSite, packageEntryList);
                        } else {
                            // Chaining from done(), which runs on the event dispatch thread, keeps
                            // downloads strictly one at a time and lets currentWorker follow the
                            // running worker for the cancel button.
                            PackageDownloadWorker nextWorker = downloadWorkerQueue.peek();
                            currentWorker = nextWorker;
                            nextWorker.execute();
                        }

                    } catch (Exception e) {
                        // Reached when get() throws ExecutionException for a failed download, or
                        // CancellationException after the cancel button. Both end the run by
                        // hiding the dialog, which returns control from start.
                        e.printStackTrace();

                        // 失敗した
                        DialogUtils.showErrorMessageDialog(
                                PackageInstallerDialog.this,
                                "ダウンロード失敗：" + e.getLocalizedMessage());
                        setVisible(false);
                    }

                }

            };

            // プロパティ変更イベントをリスンし、処理開始時にダイアログに情報を設定する。
            downloadWorker.addPropertyChangeListener(new PropertyChangeListener() {
                // SwingWorker fires a "state" property change when it begins. On STARTED the
                // message gets a 1-based position, e.g. the second of three entries shows [2/3].
                public void propertyChange(PropertyChangeEvent evt) {

                    if("state".equals(evt.getPropertyName())) {
                        if(evt.getNewValue() == SwingWorker.StateValue.STARTED) {
                            // 開始時に処理
                            int index = packageEntryList.indexOf(downloadWorker.getPackageEntry()) + 1;
                            int total = packageEntryList.size();
                            PackageEntry entry = downloadWorker.getPackageEntry();
                            setMessage("パッケージをダウンロード中...\r\n" + entry.getFilename() + " [" + index + "/" + total + "]");

                        }
                    }
                }
            });

            // Workers are only queued here. Only the head is executed below; the rest are started
            // one by one from done().
            downloadWorkerQueue.add(downloadWorker);
        }
        // 先頭のワーカーから実行を開始
        PackageDownloadWorker firstWorker = downloadWorkerQueue.peek();
        // currentWorker is set before execute() so that a cancel press right after start reaches
        // the running worker.
        currentWorker = firstWorker;
        firstWorker.execute();

        // ダイアログを表示
        setVisible(true);
    }

    /**
     * Called from the last download's done(), after all downloads succeeded. Builds one unpack
     * worker per downloaded file: main packages unpack at the update directory root (null prefix)
     * and others under pluginsPath/id. The workers then run one at a time, chained as the
     * downloads were.
     */
    protected void startInstall(final UpdateSite updateSite, final List<PackageEntry> packageEntryList) {
        // ダウンロード完了後実行

        unpackWorkerQueue.clear();

        // プラグインディレクトリを取得
        String pluginsPath = directoryConfiguration.getPluginsPath();

        // 各展開ワーカーを追加
        File updateDir = directoryConfiguration.getUpdateDir();

        // Read once here; a main package's uninstall list is filled from this array.
        String[] mainPackagePaths = directoryConfiguration.getMainPackagePaths();

        for(final DownloadedPackage pkg : downloadedPackageList) {

            // パッケージIDに対応するディレクトリ位置を取得
            String pathPrefix = null;
            String id = pkg.getPackageEntry().getId();

            PackageDefEntry packageDefEntry = updateSite.getPackageDef(id);

            if(!packageDefEntry.isMainPackage()) {
                // メインパッケージ以外の場合は取得したファイルを、プラグイン用ディレクトリ以下に展開する
                pathPrefix = pluginsPath + "/" + id;
            }

            // 展開ワーカーを作成
            PackageUnpackWorker unpackWorker = new PackageUnpackWorker(pkg.getFile(), updateDir, pathPrefix) {

                // As in the download worker, the bar's maximum is set from the first progress
                // chunk only, and the long sizes are narrowed to int for the bar.
                private boolean first = true;

                @Override
                protected void process(List<UnpackProgress> progressList) {
                    UnpackProgress progress = progressList.get(progressList.size() - 1);

                    if(first) {
                        setProgressLength((int)progress.getTotalSize());

                        first = false;
                    }
                    setProgressSizeValue((int)progress.getProgressBytes(), (int)progress.getTotalSize());

                }

                @Override
                protected void done() {
                    try {
                        // 失敗時は例外が発生
                        get();

                        // 展開完了したのでキューの先頭を削除
                        unpackWorkerQueue.poll();

                        // 展開完了したファイルリストを作成
                        String id = pkg.getPackageEntry().getId();
                        // One list file per package id sits in the update directory. It holds
                        // either all main-package paths, or the single plugin directory, e.g. id
                        // foo with pluginsPath plugins writes "plugins/foo" and a newline.
                        File filelistFile = new File(updateDir, id + ".uninstall-list");

                        PackageDefEntry packageDefEntry = updateSite.getPackageDef(id);

                        if(packageDefEntry.isMainPackage()) {
                            // メインパッケージはメインパッケージのパス一覧を出力
                            writeText(filelistFile, Arrays.asList(mainPackagePaths));
                        } else {
                            String path = pluginsPath + "/" + id;
                            writeText(filelistFile, Arrays.asList(path));
                        }

                        // 次の展開処理があれば実行
                        if(!unpackWorkerQueue.isEmpty()) {
                            // Unlike the download chain, where workers are also built up front in
                            // start, these unpack workers were all built in startInstall and the
                            // next head is started directly here.
                            PackageUnpackWorker nextWorker = unpackWorkerQueue.peek();
                            currentWorker = nextWorker;
                            nextWorker.execute();
                        }

                    } catch (Exception e) {
                        // 失敗した
                        DialogUtils.showErrorMessageDialog(
                                PackageInstallerDialog.this,
                                "展開失敗：" + e.getLocalizedMessage());
                        // A failed unpack leaves its worker at the queue head, so the check below
                        // does not hide the dialog again and isDone stays false.
                        setVisible(false);
                    }

                    // 展開が完了したら処理終了
                    if(unpackWorkerQueue.isEmpty()) {
                        // Reached after the last unpack succeeded and was polled; hiding the modal
                        // dialog lets start return.
                        setVisible(false);
                    }

                }

            };

            // プロパティ変更イベントをリスンし、処理開始時にダイアログに情報を設定する。
            unpackWorker.addPropertyChangeListener(new PropertyChangeListener() {
                // Same start-of-work message as for downloads, using the entry's position in the
                // original selection.
                public void propertyChange(PropertyChangeEvent evt) {

                    if("state".equals(evt.getPropertyName())) {
                        if(evt.getNewValue() == SwingWorker.StateValue.STARTED) {
                            // 開始時に処理
                            int index = packageEntryList.indexOf(pkg.getPackageEntry()) + 1;
                            int total = packageEntryList.size();
                            setMessage("パッケージを展開中..." + "\r\n" + pkg.getPackageEntry().getFilename() + " [" + index + "/" + total + "]");

                        }
                    }
                }
            });

            unpackWorkerQueue.add(unpackWorker);
        }

        // When called from the download chain, downloadedPackageList has just had an entry added,
        // so peek() returns a worker.
        PackageUnpackWorker firstWorker = unpackWorkerQueue.peek();
        currentWorker = firstWorker;
        firstWorker.execute();

    }

    /**
     * ファイルが指定ディレクトリの配下にあるかを確認する。
     * @param baseDir ディレクトリ
     * @param file ファイル
     * @throws IOException 配下にない場合
     */
    private static void checkInside(File baseDir, File file) throws IOException {
        // A null base means the current working directory. The separator is appended so that a
        // sibling such as /app/update2 cannot pass a prefix test against /app/update. Canonical
        // paths resolve ".." before comparing.
        String base = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        if(!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if(!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid package id: " + file.getPath());
        }
    }

    /**
     * テキストデータの内容をファイルに出力する。
     * @param file ファイル
     * @param text テキスト
     * @throws IOException
     */
    private void writeText(File file, List<String> text) throws IOException {
        // Overwrites the file, writing each entry as a UTF-8 line ended by '\n'. Closing the
        // writer also closes the stream; the stream is closed alone only if the writer could not
        // be created.
        OutputStream os = null;
        OutputStreamWriter writer = null;
        try {
            os = new FileOutputStream(file);
            writer = new OutputStreamWriter(os, "UTF-8");

            // テキストを出力
            for(String line : text) {
                writer.write(line);
                writer.write('\n');
            }

        } finally {
            if(writer != null) {
                writer.close();
            } else if(os != null) {
                os.close();
            }
        }
    }

    /**
     * ダウンロードと展開を完了したかを返す。
     * @return 完了した場合はtrue
     */
    public boolean isDone() {
        // Each queue loses its head only when that worker's get() succeeds, so both being empty
        // means every download and unpack finished. Before any start, both are empty too.
        return downloadWorkerQueue.isEmpty() && unpackWorkerQueue.isEmpty();
    }

    /**
     * 中止された場合はtrueを返す。
     */
    public boolean isCanceled() {
        // Only the latest started worker is checked; earlier workers finished normally, otherwise
        // the chain would have stopped at them.
        return (currentWorker != null && currentWorker.isCancelled());
    }

    /**
     * 現在動作中のWorkerを返す。
     * <p>
     * キャンセル操作に利用出来る。
     */
    public SwingWorker<?,?> getCurrentWorker() {
        return currentWorker;
    }

    /**
     * Like the other UI helpers below, posts the change with invokeLater so it runs on the event
     * dispatch thread whatever thread calls it.
     */
    protected void disableCancelButton() {
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                // 取り消しボタンを塞ぐ
                cancelButton.setEnabled(false);
                repaint();

            }
        });
    }

    /**
     * 処理工程のメッセージを表示する。
     * @param message メッセージ
     */
    protected void setMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                messageLabel.setText(message);
                repaint();

            }
        });
    }

    /**
     * 進捗レベルを設定する。
     * <p>
     * このメソッドを呼び出した段階で進捗は初期化される。<br>
     * 進捗の合計値が0以下の場合は不定。進捗表示を段階的ではなく不定型のものとする。
     */
    protected void setProgressLength(final int total) {
        // A total of 0 or less, e.g. an unknown download size, switches to indeterminate mode and
        // leaves value and label as they were. Otherwise the bar is reset to 0 of total.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                if(total <= 0) {
                    progressBar.setIndeterminate(true);
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setMinimum(0);
                    progressBar.setMaximum(total);
                    progressBar.setValue(0);
                    statusLabel.setText(" ");
                }

            }
        });
    }

    /**
     * 進捗のサイズを設定する。
     * @param value
     * @param total
     */
    protected void setProgressSizeValue(final int value, final int total) {
        // The percentage truncates toward zero: value 512 of total 2048 gives "25%", and 2047 of
        // 2048 gives "99%". With no known total, only the formatted size is shown, followed by MB.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                FileSize fs = new FileSize(value);
                if(total > 0) {
                    progressBar.setValue(value);

                    statusLabel.setText(fs.toString() + " " + String.valueOf((int)((double)value / (double)total * 100d)) + "%");
                } else {
                    progressBar.setValue(value);

                    statusLabel.setText(fs.toString() + "MB");
                }

            }
        });
    }

    /**
     * 進捗の番号（回数）を設定する。
     * @param value
     * @param total
     */
    protected void setProgressCountValue(final int value, final int total) {
        // Shows only the truncated percentage, e.g. step 3 of 4 gives "75%". The bar maximum comes
        // from an earlier setProgressLength call.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                progressBar.setValue(value);
                statusLabel.setText(
                        String.valueOf((int)((double)value / (double)total * 100d)) + "%");
                repaint();

            }
        });
    }
}
