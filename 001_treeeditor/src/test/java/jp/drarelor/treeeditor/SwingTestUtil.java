/*
 * Holds edt, which the Swing tests use to run a Callable on the event dispatch thread and get its
 * result.
 */
package jp.drarelor.treeeditor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

/**
 * Swing のテストで共有する処理。
 */
final class SwingTestUtil {

    private SwingTestUtil() {
    }

    /** イベントディスパッチスレッドで実行して結果を返す。そこで投げられた例外はそのまま投げる。 */
    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // An Exception cause is rethrown unwrapped, while any other cause stays inside the
            // ExecutionException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }
}
