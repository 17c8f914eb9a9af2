// 更新プラグインの起動スクリプト。
// ウィンドウのメニューバーに「ツール」メニューを加え、アップデートの管理ダイアログを開く項目を置く。
// frame: このウィンドウ (TreeEditorFrame)。このディレクトリのjarがクラスパスにある。

var updaterMenu = new javax.swing.JMenu("ツール");
var updaterItem = new javax.swing.JMenuItem("アップデートの管理...");
updaterItem.addActionListener(new java.awt.event.ActionListener({
    actionPerformed: function (event) {
        var dialog = new Packages.jp.drarelor.treeeditor.plugin.updater.UpdaterDialog(
                frame, frame.getUpdateService());
        dialog.setVisible(true);
    }
}));
updaterMenu.add(updaterItem);
frame.getJMenuBar().add(updaterMenu);
frame.getJMenuBar().revalidate();
