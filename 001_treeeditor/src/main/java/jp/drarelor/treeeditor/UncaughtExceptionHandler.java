package jp.drarelor.treeeditor;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;

/**
 * 予期しない例外をダイアログで表示するハンドラー。
 * {@code sun.awt.exception.handler} の形(引数なしのコンストラクタと handle)と、
 * スレッドの既定ハンドラーの形の両方を持つ。
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * 例外を表示する。
     * @param t 例外。
     */
    public void handle(Throwable t) {
        t.printStackTrace();
        ExceptionDialog.showDialogOnEventDispatchThread(t);
    }

    /**
     * @see Thread.UncaughtExceptionHandler#uncaughtException(Thread, Throwable)
     */
    public void uncaughtException(Thread thread, Throwable t) {
        handle(t);
    }
}
