/*
 * Checks how a download splits a file into byte ranges and how new items get their names from the
 * URL.
 */
package com.norneren.HighSpeedDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class DownloadRulesTest extends JobTestBase {

	@Test
	public void threeRangesCoverEveryByteOnceAndTheLastEndsAtTheSize() throws Exception {
		// For 300000 bytes over three threads, each range spans 100000: 0-100000, 100001-200000
		// and 200001-300000.
		threads(3, 3);
		launch(null);
		activity.download(server.url("s.bin"), null, null);
		waitFor(() -> item(0).isComplete());
		assertTrue(server.ranges.contains("bytes=0-100000"));
		assertTrue(server.ranges.contains("bytes=100001-200000"));
		assertTrue(server.ranges.contains("bytes=200001-300000"));
		assertArrayEquals(server.data, read(dir + "s.bin"));
	}

	@Test
	public void newNamesComeFromTheUrlAndNeverClashWithAFileOrAListedItem() throws Exception {
		launch(null);
		server.hold();
		// A file n.tar.gz already exists, so the first new item gets n(1).tar.gz. The second
		// clashes with the listed n(1) and gets n(2), with the number placed before the whole
		// .tar.gz. A URL ending in a slash gives Untitled, the characters ?, " and | are dropped,
		// and a long name is cut to 60 characters.
		assertTrue(new File(dir + "n.tar.gz").createNewFile());
		app.download(server.url("n.tar.gz"), null, null);
		app.download(server.url("n.tar.gz"), null, null);
		app.download(server.url("dir/"), null, null);
		app.download(server.url("q?a=\"1\"|2"), null, null);
		String longName = "x0123456789012345678901234567890123456789012345678901234567890123456789";
		app.download(server.url(longName), null, null);
		assertEquals("n(1).tar.gz", item(0).getName());
		assertEquals("n(2).tar.gz", item(1).getName());
		assertEquals("Untitled", item(2).getName());
		assertEquals("qa=12", item(3).getName());
		assertEquals(longName.substring(0, 60), item(4).getName());
		assertEquals(dir + "n(1).tar.gz", item(0).getDownloadPath());
	}
}
