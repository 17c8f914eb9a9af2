/*
 * Checks Version through its constructor, compareTo and getStringRepresentation: how dotted texts
 * are ordered, and that malformed texts are refused with VersionFormatException.
 */
package jp.drarelor.updater.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VersionTest {

	/** Parts compare as numbers, missing parts count as 0, and the text is kept as given. */
	@Test
	public void comparesPartByPart() throws Exception {
		// The parts compare as numbers, not as text: 10 is greater than 9, though "1.10" sorts
		// before "1.9" as a string.
		assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
		assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
		assertTrue(new Version("1.2.0.1").compareTo(new Version("1.2")) > 0);
		assertEquals("01.2", new Version("01.2").getStringRepresentation());
	}

	@Test
	public void malformedTextIsRefused() {
		String[] texts = {null, "1.a"};
		for (String text : texts) {
			try {
				new Version(text);
				// This line runs only if the constructor accepted the text, and fail then names
				// that text.
				fail(text);
			} catch (VersionFormatException expected) {
			}
		}
	}
}
