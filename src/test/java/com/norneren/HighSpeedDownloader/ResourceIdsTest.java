/*
 * Compares each resource id that aapt writes into target/aapt-r with the R class on the test
 * classpath. Regexes pick out each static final class and its hex int fields, and reflection reads
 * the same field for the comparison. Over 200 matches are required, so an empty or unparsed file
 * fails.
 */
package com.norneren.HighSpeedDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceIdsTest {
	@Test
	public void theIdsAaptGeneratesAreTheCommittedOnes() throws Exception {
		String generated = new String(Files.readAllBytes(
				Paths.get("target/aapt-r/com/norneren/HighSpeedDownloader/R.java")), "UTF-8");
		Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(generated);
		int count = 0;
		while (type.find()) {
			Matcher id = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
			while (id.find()) {
				int committed = Class.forName("com.norneren.HighSpeedDownloader.R$" + type.group(1))
						.getField(id.group(1)).getInt(null);
				assertEquals(type.group(1) + "." + id.group(1), Integer.decode(id.group(2)).intValue(), committed);
				count++;
			}
		}
		assertTrue(count > 200);
	}
}
