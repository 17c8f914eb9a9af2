/*
 * Takes the user from a package selection to a prepared update or install. The entry points taking
 * a PackageListDialog reject an empty selection with a warning. The overloads taking a parent
 * window build a PackageInstallerDialog with an in-progress title, and one core method per action
 * runs it. Update and install follow the same path and differ only in titles and messages. Each
 * method returns true only when preparation finished without cancellation and the user has been
 * told the change applies on the next restart.
 */
package jp.drarelor.updater.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jp.drarelor.updater.site.PackageEntry;
import jp.drarelor.updater.site.UpdateSite;
import jp.drarelor.widget.DialogUtils;

public class ProgressDialogUtil
{
	public static boolean updatePackages(PackageListDialog packageListDialog)
	{
		// The dialog is passed as its own parent, so whether the Dialog or Frame overload runs
		// depends on the dialog's own class.
		return updatePackages(packageListDialog, packageListDialog);
	}

	public static boolean updatePackages(Dialog parent, PackageListDialog packageListDialog)
	{
		// The selection is checked before any installer dialog is created, so an empty list never
		// reaches the installer.
		if (packageListDialog.getSelectedPackageEntryList().isEmpty()) {
			// パッケージが選択されていない
			JOptionPane.showMessageDialog(parent, "パッケージが選択されていません",
					UIManager.getString("OptionPane.messageDialogTitle"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return updatePackages(parent, packageListDialog.getUpdateSite(),
				packageListDialog.getSelectedPackageEntryList());
	}

	public static boolean updatePackages(Frame parent, PackageListDialog packageListDialog)
	{
		if (packageListDialog.getSelectedPackageEntryList().isEmpty()) {
			// パッケージが選択されていない
			JOptionPane.showMessageDialog(parent, "パッケージが選択されていません",
					UIManager.getString("OptionPane.messageDialogTitle"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return updatePackages(parent, packageListDialog.getUpdateSite(),
				packageListDialog.getSelectedPackageEntryList());
	}

	public static boolean updatePackages(Dialog parent, UpdateSite updateSite, List<PackageEntry> packageList)
	{
		// 更新準備ダイアログ
		PackageInstallerDialog installerDialog = new PackageInstallerDialog(parent);
		installerDialog.setTitle("更新中...");

		return updatePackages(installerDialog, parent, updateSite, packageList);
	}

	public static boolean updatePackages(Frame parent, UpdateSite updateSite, List<PackageEntry> packageList)
	{
		// 更新準備ダイアログ
		PackageInstallerDialog installerDialog = new PackageInstallerDialog(parent);
		installerDialog.setTitle("更新中...");

		return updatePackages(installerDialog, parent, updateSite, packageList);
	}

	public static boolean updatePackages(PackageInstallerDialog installerDialog,
			Component parent, UpdateSite updateSite, List<PackageEntry> packageList)
	{
		// The state checks read the dialog after start returns. An unfinished or cancelled run
		// returns false without any message. An IOException shows an error dialog and also returns
		// false, while other exceptions reach the caller.
		try {
			// 更新パッケージの準備
			installerDialog.start(updateSite, packageList);
			// 結果ダイアログの表示
			if(!installerDialog.isDone() || installerDialog.isCanceled()) {
				// 中断
				return false;
			}

			// 次回起動時に更新される旨を通知
			JOptionPane.showMessageDialog(parent,
					"更新準備ができました。\n次回、再起動時に更新されます。",
					"更新準備完了",
					JOptionPane.INFORMATION_MESSAGE);

			return true;

		} catch (IOException e) {
			DialogUtils.showErrorMessageDialog(parent, "更新失敗");
		}
		return false;
	}

	public static boolean installPackages(PackageListDialog packageListDialog)
	{
		return installPackages(packageListDialog, packageListDialog);
	}

	public static boolean installPackages(Dialog parent, PackageListDialog packageListDialog)
	{
		if (packageListDialog.getSelectedPackageEntryList().isEmpty()) {
			// パッケージが選択されていない
			JOptionPane.showMessageDialog(parent, "パッケージが選択されていません",
					UIManager.getString("OptionPane.messageDialogTitle"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return installPackages(parent, packageListDialog.getUpdateSite(),
				packageListDialog.getSelectedPackageEntryList());
	}

	public static boolean installPackages(Frame parent, PackageListDialog packageListDialog)
	{
		if (packageListDialog.getSelectedPackageEntryList().isEmpty()) {
			// パッケージが選択されていない
			JOptionPane.showMessageDialog(parent, "パッケージが選択されていません",
					UIManager.getString("OptionPane.messageDialogTitle"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return installPackages(parent, packageListDialog.getUpdateSite(),
				packageListDialog.getSelectedPackageEntryList());
	}

	public static boolean installPackages(Dialog parent, UpdateSite updateSite, List<PackageEntry> packageList)
	{
		// インストール準備ダイアログ
		PackageInstallerDialog installerDialog = new PackageInstallerDialog(parent);
		installerDialog.setTitle("インストール中...");

		return installPackages(installerDialog, parent, updateSite, packageList);
	}

	public static boolean installPackages(Frame parent, UpdateSite updateSite, List<PackageEntry> packageList)
	{
		// インストール準備ダイアログ
		PackageInstallerDialog installerDialog = new PackageInstallerDialog(parent);
		installerDialog.setTitle("インストール中...");

		return installPackages(installerDialog, parent, updateSite, packageList);
	}

	public static boolean installPackages(PackageInstallerDialog installerDialog, Component parent,
			UpdateSite updateSite, List<PackageEntry> packageList)
	{
		// Same logic as the update core, written as a positive condition: an unfinished or
		// cancelled run falls through to return false with no message.
		try {
			// 更新パッケージの準備
			installerDialog.start(updateSite, packageList);
			// 結果ダイアログの表示
			if(installerDialog.isDone() && !installerDialog.isCanceled()) {
				// インストールの場合は更新と結果のメッセージを変える
				JOptionPane.showMessageDialog(parent,
						"インストールの準備ができました。\n次回、再起動時にインストールされます。",
						"インストール準備完了",
						JOptionPane.INFORMATION_MESSAGE);
				return true;
			}

		} catch (IOException e) {
			DialogUtils.showErrorMessageDialog(parent, "インストール失敗");
		}
		return false;
	}

}
