package jp.drarelor.updater;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Update sites for the tests: files served by the JDK's HTTP server on 127.0.0.1, package zips,
 * and closing the message dialogs that the library shows.
 */
public class SiteSupport {
	/**
	 * Keyed by request path, such as "/s.xml". It is a concurrent map because the server's handler
	 * reads it on the server's threads while the tests write to it on theirs.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final HttpServer server;
	public final String base;

	public SiteSupport() throws IOException {
		// Port 0 lets the system choose a free port, and base reads that port back once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = files.get(exchange.getRequestURI().getPath());
				// An unknown path gets 404 with length -1, which means no body; a known path gets
				// 200 with its exact length.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				OutputStream os = exchange.getResponseBody();
				if (body != null) {
					os.write(body);
				}
				// Closing the response body ends the exchange, whether or not anything was
				// written.
				os.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		// A delay of 0 stops the server at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** Serves an update-site.xml with the given body at path and returns its URL. */
	public String site(String path, String body) {
		// Wraps the body in an XML declaration and an update-site root element. The returned
		// absolute URL is what relative archive names are resolved against.
		put(path, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update-site>" + body + "</update-site>");
		return base + path;
	}

	public void put(String path, String text) {
		files.put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** A zip of name/content pairs. */
	public static byte[] zip(String... nameContent) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		// Arguments alternate name and content. For example, "lib/", "", "lib/x.jar", "jar" gives
		// a directory entry (the name ends in "/") and a file entry.
		for (int i = 0; i < nameContent.length; i += 2) {
			zos.putNextEntry(new ZipEntry(nameContent[i]));
			zos.write(nameContent[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		zos.close();
		return bytes.toByteArray();
	}

	public static String def(String id, String label) {
		// Values are concatenated without XML escaping, so ids and labels passed here must not
		// contain quotes or ampersands.
		return "<package-def id=\"" + id + "\" label=\"" + label + "\"/>";
	}

	public static String pkg(String id, String version, String archive) {
		return "<package id=\"" + id + "\" version=\"" + version + "\" archive=\"" + archive + "\"/>";
	}

	public static String read(File file) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void delete(File file) {
		// Children are deleted first because File.delete fails on a non-empty directory; for a
		// missing path listFiles returns null and the delete simply does nothing.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Waits (at most 20 s) for a showing option pane dialog with the title, closes it and returns
	 * its message.
	 */
	public static String closeMessage(String title) throws Exception {
		// Polls every 50 ms until 20 seconds have passed.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (final Window w : Window.getWindows()) {
				// Matches only a showing dialog with the exact title whose first content component
				// is a JOptionPane.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					Object message = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					// The dialog is disposed on the event dispatch thread, which lets a modal show
					// waiting in the code under test return; invokeAndWait makes sure it is closed
					// before the message is returned.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							w.dispose();
						}
					});
					return String.valueOf(message);
				}
			}
		}
		throw new AssertionError("no dialog: " + title);
	}
}
