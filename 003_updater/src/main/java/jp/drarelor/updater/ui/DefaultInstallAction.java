/*
 * Button action labelled インストール that runs ProgressDialogUtil.installPackages on the given package
 * list dialog. It hides that dialog only when the call returns true, so on false the list stays
 * open for another try.
 */
package jp.drarelor.updater.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * パッケージのインストールを行うAction。
 * <p>
 * パッケージのインストールが終了した場合にPackageListDialogを閉じる。
 *
 */
public class DefaultInstallAction extends AbstractAction {

    /** インストールボタンが押された場合に表示していたPackageListDialog。 */
    private PackageListDialog packageListDialog;

    public DefaultInstallAction(PackageListDialog packageListDialog) {
        super("インストール");

        this.packageListDialog = packageListDialog;
    }

    public void actionPerformed(ActionEvent e) {
        if(ProgressDialogUtil.installPackages(packageListDialog)) {
            // インストールまで完了したらリストのダイアログを閉じる
            packageListDialog.setVisible(false);
        }
    }

}
