package com.calmetix.lifesci.clinical.svcs.narrative.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmetix.lifesci.clinical.svcs.narrative.client.exceptions.NarrativeGenerationException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs this module's own class, which stands ahead of the narrative module's on the test class path. */
public class NarrativeGenerationServiceImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* Writes the lines into the test folder; '|' stands for a tab. */
	private File write(String name, String... lines) throws IOException {
		File file = new File(tmp.getRoot(), name);
		FileUtils.write(file, String.join("\n", lines).replace('|', '\t') + "\n", "UTF-8");
		return file;
	}

	private String read(String name) throws IOException {
		return FileUtils.readFileToString(new File(tmp.getRoot(), name), "UTF-8");
	}

	/* Each test names its own template, since the copies in the temp folder outlive the test. */
	private void inputs(String name, String main, String... data) throws IOException {
		write("templates/" + name + "_Header.vm", "H $meta_studyid");
		write("templates/" + name + ".vm", main);
		write("templates/" + name + "_Footer.vm", "F");
		write("meta.tsv", "STUDYID|NumEvents", "S2|" + (data.length - 1));
		write("data.tsv", data);
	}

	private void generate(String name, String meta, String data, String output, int recordsPerDocument)
			throws NarrativeGenerationException {
		new NarrativeGenerationServiceImpl().generateNarrative(new File(tmp.getRoot(), "templates").getPath(), name,
				new File(tmp.getRoot(), meta).getPath(), new File(tmp.getRoot(), data).getPath(),
				new File(tmp.getRoot(), output).getPath(), false, recordsPerDocument);
	}

	@Test
	public void rendersHeaderEachRecordAndFooter() throws Exception {
		inputs("p2render", "$recordCount $usubjid $aeterm ($aesev) $isFirstRecord $isNewSubject $isLastRecord",
				"USUBJID|AETERM|AESEV", "01|Headache|Mild", "01|Naus\u00e9e|", "02|Rash|Severe");
		generate("p2render", "meta.tsv", "data.tsv", "out.txt", 10);
		// An empty last field stays empty, and a non-RTF output keeps non-ASCII text as rendered.
		assertEquals("H S2\n1 01 Headache (Mild) true true false\n2 01 Naus\u00e9e () false false false\n"
				+ "3 02 Rash (Severe) false true true\nF\n", read("out.txt"));
	}

	@Test
	public void splitsIntoPartsLinkedFromMaster() throws Exception {
		inputs("p2split", "$recordCount", "USUBJID", "01", "01", "02");
		generate("p2split", "meta.tsv", "data.tsv", "out.txt", 2);
		assertEquals("H S2\n1\n2\nF\n", read("out0001.txt"));
		assertEquals("H S2\n3\nF\n", read("out0002.txt"));
		assertTrue(read("out.txt"), read("out.txt").matches("H S2\n\n[^\n]*out0001\\.txt[^\n]*Records 1 through 2}[^\n]*\n"
				+ "[^\n]*out0002\\.txt[^\n]*Records 3 through 3}[^\n]*\nF\n"));

		// An output named without its folder still gets links that resolve.
		String master = null;
		try {
			new NarrativeGenerationServiceImpl().generateNarrative(new File(tmp.getRoot(), "templates").getPath(), "p2split",
					new File(tmp.getRoot(), "meta.tsv").getPath(), new File(tmp.getRoot(), "data.tsv").getPath(), "p2out.txt",
					false, 2);
			master = FileUtils.readFileToString(new File("p2out.txt"), "UTF-8");
		} finally {
			for (String name : new String[] { "p2out.txt", "p2out0001.txt", "p2out0002.txt" }) {
				new File(name).delete();
			}
		}
		assertTrue(master, master.contains("HYPERLINK \"file://" + new File("p2out0002.txt").getAbsolutePath() + "\""));
	}

	@Test
	public void rtfOutputEscapesNonAsciiOnlyAndKeepsTheLetterAfter() throws Exception {
		inputs("p2rtf", "{\\b $aeterm}\u0009.", "AETERM", "\u00e9clair \"rash\"");
		generate("p2rtf", "meta.tsv", "data.tsv", "out.rtf", 10);
		assertEquals("H S2\n{\\b \\u233\\'3fclair \"rash\"}\t.\nF\n", read("out.rtf"));
	}

	@Test
	public void commandLinePutsTenThousandRecordsInAPartAndChecksArgumentCount() throws Exception {
		String[] data = new String[10002];
		Arrays.fill(data, "Rash");
		data[0] = "AETERM";
		inputs("p2main", "$recordCount", data);
		String root = tmp.getRoot() + File.separator;
		// A seventh argument is ignored.
		NarrativeGenerationServiceImpl.main(new String[] { root + "templates", "p2main", root + "meta.tsv",
				root + "data.tsv", root + "out.txt", "false", "2" });
		assertEquals("H S2\n10001\nF\n", read("out0002.txt"));
		assertTrue(read("out.txt").contains("Records 1 through 10000}"));
		assertTrue(read("out.txt").contains("Records 10001 through 10001}"));

		// A failure ends the process, so this run has its own.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), NarrativeGenerationServiceImpl.class.getName(), root + "templates",
				"p2main", root + "meta.tsv", root + "data.tsv", root + "short.txt").redirectErrorStream(true).start();
		String printed = IOUtils.toString(process.getInputStream(), "UTF-8");
		assertEquals(printed, 1, process.waitFor());
		assertTrue(printed, printed.startsWith("Error:\n\nWrong argument count"));
		assertFalse(new File(root + "short.txt").exists());
	}

	@Test
	public void refusesBadOutputAndMissingInputs() throws Exception {
		inputs("p2refuse", "$aeterm", "AETERM", "Rash");
		write("out.txt", "old");
		refused("meta.tsv", "data.tsv", "templates", "is a directory");
		refused("meta.tsv", "data.tsv", "out.txt", "exists and you've not specified the overwrite option");
		refused("none.tsv", "data.tsv", "new.txt", "Could not find metadata file");
		refused("meta.tsv", "none.tsv", "new.txt", "Could not find data file");
		assertEquals("old\n", read("out.txt"));
		assertFalse(new File(tmp.getRoot(), "new.txt").exists());
	}

	private void refused(String meta, String data, String output, String message) {
		try {
			generate("p2refuse", meta, data, output, 10);
			fail("Not refused: " + message);
		} catch (NarrativeGenerationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
