/*
 * Tests that the narrative generator writes one header, one rendered body per data record and one
 * footer, built from templates, a metadata file and data files whose fields are split by U+001E.
 * Each test lays out its inputs in the temporary folder through write and inputs, runs generation
 * through a generate overload, main or a child JVM, and checks the written text or the exception
 * message. The cases cover splitting into parts behind a master document, per-subject ancillary
 * rows, RTF escaping, command-line decoding and refused inputs.
 */
package com.calmetix.lifesci.clinical.svcs.narrative.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmetix.lifesci.clinical.svcs.narrative.client.exceptions.NarrativeGenerationException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NarrativeGenerationServiceImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* Writes the lines into the test folder; '|' stands for the U+001E field separator. */
	private File write(String name, String... lines) throws IOException {
		File file = new File(tmp.getRoot(), name);
		// Joining with newlines and adding one more ends every line with a line break, including
		// the last data row.
		FileUtils.write(file, String.join("\n", lines).replace('|', '\u001e') + "\n", "UTF-8");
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
		// The metadata count excludes the header row, so a header plus three rows gives NumEvents
		// 3.
		write("meta.tsv", "STUDYID|NumEvents", "S1|" + (data.length - 1));
		write("data.tsv", data);
	}

	/**
	 * The metadata path is passed as given while data and output are resolved under the temporary
	 * root, so a caller can pass a missing metadata path; false leaves an existing output
	 * untouched, as the refusal test expects.
	 */
	private void generate(String name, String meta, String data, String output, int recordsPerDocument)
			throws NarrativeGenerationException {
		new NarrativeGenerationServiceImpl().generateNarrative(new File(tmp.getRoot(), "templates").getPath(), name,
				meta, new File(tmp.getRoot(), data).getPath(), new File(tmp.getRoot(), output).getPath(), false,
				recordsPerDocument);
	}

	private void generate(String name, String output, int recordsPerDocument) throws NarrativeGenerationException {
		generate(name, new File(tmp.getRoot(), "meta.tsv").getPath(), "data.tsv", output, recordsPerDocument);
	}

	@Test
	public void rendersHeaderEachRecordAndFooter() throws Exception {
		inputs("p1render", "$recordCount $usubjid $aeterm ($aesev) $isFirstRecord $isNewSubject $isLastRecord",
				"USUBJID|AETERM|AESEV", "01|Headache|Mild", "01|Naus\u00e9e|", "02|Rash|Severe");
		// A limit of 10 is above the three records, so everything lands in out.txt with no parts.
		generate("p1render", "out.txt", 10);
		// An empty last field stays empty, and a non-RTF output keeps non-ASCII text as rendered.
		assertEquals("H S1\n1 01 Headache (Mild) true true false\n2 01 Naus\u00e9e () false false false\n"
				+ "3 02 Rash (Severe) false true true\nF\n", read("out.txt"));
	}

	@Test
	public void splitsIntoPartsLinkedFromMaster() throws Exception {
		inputs("p1split", "$recordCount", "USUBJID", "01", "01", "02");
		// With 2 records per document, three records give two parts, records 1 to 2 and record 3,
		// and $recordCount keeps counting across parts.
		generate("p1split", "out.txt", 2);
		assertEquals("H S1\n1\n2\nF\n", read("out0001.txt"));
		assertEquals("H S1\n3\nF\n", read("out0002.txt"));
		// The master keeps the header and footer, with an empty line after the header and one link
		// line per part naming its record range.
		assertTrue(read("out.txt"), read("out.txt").matches("H S1\n\n[^\n]*out0001\\.txt[^\n]*Events 1 through 2}[^\n]*\n"
				+ "[^\n]*out0002\\.txt[^\n]*Events 3 through 3}[^\n]*\nF\n"));
	}

	@Test
	public void ancillaryRowsFollowEachSubject() throws Exception {
		// A row with an empty value stays its subject's, 02 has no rows, and the row held over
		// for 03 is its only one.
		write("narrativeCMdata.tsv", "USUBJID|CMTRT", "01|Aspirin", "01|Ibuprofen", "01|", "03|Paracetamol");
		// The data name narrativeCMdata.tsv appears to the template as $CM_data, and the body
		// prints only on a subject's first record.
		inputs("p1ancillary", "#if($isNewSubject == \"true\")$usubjid:#foreach($cmtrt in $CM_data.CMTRT) $cmtrt#end;#end",
				"USUBJID|AETERM", "01|Headache", "01|Nausea", "02|Rash", "03|Fever");
		generate("p1ancillary", "out.txt", 10);
		assertEquals("H S1\n01: Aspirin Ibuprofen ;02:;03: Paracetamol;F\n", read("out.txt"));
	}

	@Test
	public void rtfOutputEscapesNonAsciiOnly() throws Exception {
		inputs("p1rtf", "{\\b $aeterm}", "AETERM", "Naus\u00e9e \"x\"\ty");
		generate("p1rtf", "out.rtf", 10);
		// The accented letter becomes an RTF unicode escape with a fallback, while the quotes, tab
		// and template braces pass unchanged.
		assertEquals("H S1\n{\\b Naus\\u233\\'3fe \"x\"\ty}\nF\n", read("out.rtf"));
	}

	@Test
	public void commandLineDecodesArgumentsAndChecksTheirCount() throws Exception {
		inputs("p1main", "$aeterm", "AETERM", "Rash");
		// The renamed folder holds a space, so main only finds it by decoding %20 in its first
		// argument.
		new File(tmp.getRoot(), "templates").renameTo(new File(tmp.getRoot(), "my templates"));
		String root = tmp.getRoot() + File.separator;
		NarrativeGenerationServiceImpl.main(new String[] { root + "my%20templates", "p1main", root + "meta.tsv",
				root + "data.tsv", root + "out.txt", "false", "10" });
		assertEquals("H S1\nRash\nF\n", read("out.txt"));

		// A failure ends the process, so this run has its own.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), NarrativeGenerationServiceImpl.class.getName(),
				root + "my%20templates", "p1main", root + "meta.tsv", root + "data.tsv", root + "short.txt", "false")
						.redirectErrorStream(true).start();
		// The output is read to its end before waiting, so the child cannot stall on a full pipe.
		String printed = IOUtils.toString(process.getInputStream(), "UTF-8");
		// Six arguments instead of seven make the child exit with status 1 and create no output.
		assertEquals(printed, 1, process.waitFor());
		assertTrue(printed, printed.startsWith("Error:\n\nWrong argument count"));
		assertFalse(new File(root + "short.txt").exists());
	}

	@Test
	public void metadataAndOutputNamedWithoutFolder() throws Exception {
		inputs("p1local", "$aeterm", "AETERM", "Rash", "Fever");
		// As when run from the folder that holds the metadata file and takes the output.
		File meta = new File("p1meta.tsv");
		FileUtils.copyFile(new File(tmp.getRoot(), "meta.tsv"), meta);
		String master = null;
		try {
			new NarrativeGenerationServiceImpl().generateNarrative(new File(tmp.getRoot(), "templates").getPath(),
					"p1local", meta.getName(), new File(tmp.getRoot(), "data.tsv").getPath(), "p1out.txt", false, 1);
			master = FileUtils.readFileToString(new File("p1out.txt"), "UTF-8");
		} finally {
			// These files sit in the working directory, so they are removed here even when
			// generation fails.
			for (String name : new String[] { "p1meta.tsv", "p1out.txt", "p1out0001.txt", "p1out0002.txt" }) {
				new File(name).delete();
			}
		}
		// One record per document and two records give two parts, and each link carries an
		// absolute path though only a bare output name was given.
		assertTrue(master, master.contains("HYPERLINK \"file://" + new File("p1out0002.txt").getAbsolutePath() + "\""));
	}

	@Test
	public void refusesBadOutputAndMissingInputs() throws Exception {
		inputs("p1refuse", "$aeterm", "AETERM", "Rash");
		write("out.txt", "old");
		String meta = new File(tmp.getRoot(), "meta.tsv").getPath();
		// The templates folder exists as a directory, so it cannot serve as the output file.
		refused(meta, "data.tsv", "templates", "is a directory");
		refused(meta, "data.tsv", "out.txt", "exists and you've not specified the overwrite option");
		refused(meta + ".none", "data.tsv", "new.txt", "Could not find metadata file");
		refused(meta, "none.tsv", "new.txt", "Could not find data file");
		assertEquals("old\n", read("out.txt"));
		assertFalse(new File(tmp.getRoot(), "new.txt").exists());
	}

	/**
	 * Passes only when generation throws with the expected text, and the AssertionError from fail
	 * is not caught here.
	 */
	private void refused(String meta, String data, String output, String message) {
		try {
			generate("p1refuse", meta, data, output, 10);
			fail("Not refused: " + message);
		} catch (NarrativeGenerationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
