package jp.drarelor.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * PendingChanges: the removals and unpacked files prepared in update/ take effect at the next
 * start, relative to the working directory.
 */
public class PendingChangesTest {

	private static final File APPS = new File("apps");
	private static final File UPDATE = new File("update");

	@Before
	@After
	public void clean() {
		delete(APPS);
		delete(UPDATE);
	}

	@Test
	public void appliesUninstallListsThenMovesUnpackedFilesAndEmptiesUpdateDir() throws IOException {
		// Without an update directory there is nothing to do.
		PendingChanges.apply(UPDATE);
		assertFalse(UPDATE.exists());

		write("apps/old.app/startup.js", "old");
		write("apps/.local.old.app/disable.properties", "");
		write("apps/kept.app/a.txt", "before");
		write("apps/kept.app/b.txt", "untouched");
		// As TreeEditorUpdateService.removeApplication writes it (with settings).
		write("update/old.app.uninstall-list", "apps/old.app\napps/.local.old.app\n");
		// As PackageInstallerDialog leaves an installed plug-in and an update of a file.
		write("update/new.app.uninstall-list", "apps/new.app\n");
		write("update/apps/new.app/package.properties", "package.id=new.app");
		write("update/apps/new.app/lib/x.jar", "jar");
		write("update/apps/kept.app/a.txt", "after");

		PendingChanges.apply(UPDATE);

		assertFalse(new File("apps/old.app").exists());
		assertFalse(new File("apps/.local.old.app").exists());
		assertEquals("package.id=new.app", read("apps/new.app/package.properties"));
		assertEquals("jar", read("apps/new.app/lib/x.jar"));
		assertEquals("after", read("apps/kept.app/a.txt"));
		assertEquals("untouched", read("apps/kept.app/b.txt"));
		assertEquals(0, UPDATE.list().length);
	}

	private static void write(String path, String text) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
