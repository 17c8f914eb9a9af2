package jp.drarelor.updater.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * パッケージのアップデートを実行するAction。
 */
public class DefaultUpdateAction extends AbstractAction {

    private PackageListDialog packageListDialog;

    /**
     * Like DefaultInstallAction, but runs ProgressDialogUtil.updatePackages, with the update title
     * and messages, where DefaultInstallAction runs installPackages.
     */
    public DefaultUpdateAction(PackageListDialog packageListDialog) {
        super("更新");

        this.packageListDialog = packageListDialog;
    }

    public void actionPerformed(ActionEvent e) {
        // On a false result the list dialog stays open.
        if(ProgressDialogUtil.updatePackages(packageListDialog)) {
            // インストールまで完了したらリストのダイアログを閉じる
            packageListDialog.setVisible(false);
        }
    }

}
