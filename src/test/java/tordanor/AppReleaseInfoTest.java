/*
 * Checks that AppReleaseInfo shows every VALUES string: on standard output with -t, and in a
 * window's two-column table with no arguments.
 */
package tordanor;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.*;

import javax.swing.*;

import org.junit.Test;

public class AppReleaseInfoTest {

	static final String[] VALUES = { "TordaNor", "TS-3.2.0", "20160724-2352", "99", "Example Vendor GmbH.", "office@vendor.example", "http://www.vendor.example", "jenkins 10.10.8.68" };

	@Test
	public void textListsEachValue() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The finally restores standard output even if main throws.
		System.setOut(new PrintStream(buf));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			System.setOut(out);
		}
		for (String v : VALUES) {
			assertTrue(v, buf.toString().contains(v));
		}
	}

	@Test
	public void windowShowsEachValue() throws Exception {
		AppReleaseInfo.main(new String[0]);
		// Assumes the first frame is the window, holding a scroll pane around the table as its
		// first child.
		JFrame frame = (JFrame) Frame.getFrames()[0];
		JTable table = (JTable) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
		StringBuilder shown = new StringBuilder();
		for (int r = 0; r < table.getRowCount(); r++) {
			shown.append(table.getValueAt(r, 0)).append('=').append(table.getValueAt(r, 1)).append('\n');
		}
		assertTrue(frame.isVisible());
		// Disposed before the value checks, so a missing value still closes the window.
		frame.dispose();
		for (String v : VALUES) {
			assertTrue(v, shown.toString().contains(v));
		}
	}
}
