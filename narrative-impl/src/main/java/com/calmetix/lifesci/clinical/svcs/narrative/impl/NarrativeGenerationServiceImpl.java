/*
 * Renders a tab-separated data file through Velocity templates into one or more documents, then
 * writes the final output file. The first phase merges an optional header, one main-template merge
 * per data record and an optional footer into UTF-8 temp files, starting a new part after every
 * recordsPerDocument records. Each temp file is recorded as a DocFileEntry with the number of its
 * first record. The second phase copies a single part straight into the output file, or writes
 * each part beside it and turns the output into a manifest of RTF hyperlinks. For RTF output,
 * non-ASCII characters become RTF unicode escapes on the way.
 */
package com.calmetix.lifesci.clinical.svcs.narrative.impl;

import com.calmetix.lifesci.clinical.svcs.narrative.client.NarrativeGenerationService;
import com.calmetix.lifesci.clinical.svcs.narrative.client.exceptions.NarrativeGenerationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;

/**
 * Command-line entry point and implementation of the narrative generation service.
 */
public class NarrativeGenerationServiceImpl implements NarrativeGenerationService {

	/**
	 * Expects at least six arguments; any beyond the sixth are ignored. A failure is printed and
	 * ends the process with status 1.
	 */
	public static void main(String[] args) {
		NarrativeGenerationService narGen = new NarrativeGenerationServiceImpl();

		try {
			if (args.length < 6) {
				throw new NarrativeGenerationException(String.format(
						"Wrong argument count. Expected these 6: templateRootPath, templateName, narrativeMetadata, " +
								"narrativeData, outputPath, overwrite, and recordsPerPage. " + 
								"Got %d: %s", args.length, Arrays.toString(args)));
			}
			// Any sixth argument other than a case-insensitive "true" means no overwrite, and the
			// part size is always 10000 records from the command line.
			narGen.generateNarrative(args[0], args[1], args[2], args[3], args[4], Boolean.parseBoolean(args[5]), 10000);

		} catch (Exception ex) {
			// Only the message is printed, so exceptions with a null message print as "null".
			System.out.printf("Error:\n\n%s", ex.getMessage());
			System.exit(1);
		}

	}

	/**
	 * Output checks come first, so nothing is rendered when the target is a directory, or exists
	 * and is either not to be overwritten or not writable.
	 */
	@Override
	public void generateNarrative(String templateRootPath, String templateName, String narrativeMetadata,
			String narrativeData, String outputPath, boolean overwrite, int recordsPerDocument) 
					throws NarrativeGenerationException {

		File generatedNarrativeFile = new File(outputPath);

		if (generatedNarrativeFile.isDirectory()) {
			throw new NarrativeGenerationException(String.format("File %s is a directory. " + 
					"You must specify a new file or an existing file with the overwrite option.", outputPath));
		}

		if (generatedNarrativeFile.exists()) {
			if (!overwrite) {
				throw new NarrativeGenerationException(
						String.format("File %s exists and you've not specified the overwrite option.", outputPath));
			} else {
				if (!generatedNarrativeFile.canWrite()) {
					throw new NarrativeGenerationException(String.format("File %s exists and you've " + 
							"specified the overwrite option. However, you do not have permission to write the file.", outputPath));
				}
			}
		}

		// Lines copied in the second phase always end in "\n", whatever the platform separator.
		final String newLine = "\n";
 
		BufferedWriter fw = null;
		BufferedReader fr = null;

		File tempFile = null;
		File tempInputFile = null;

		// Parts in creation order; its size also numbers the next temp file name.
		List<DocFileEntry> filesList =  new ArrayList<DocFileEntry>();
		int recordCount = 1;

		try {
			VelocityEngine velocityEngine = new VelocityEngine();
			// Templates are loaded from the temp directory they are copied into
			velocityEngine.setProperty("file.resource.loader.path", System.getProperty("java.io.tmpdir"));
			velocityEngine.setProperty("resource.loader", "file");
			velocityEngine.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
			// With caching on and a zero check interval, each template is parsed once per engine
			// and never reloaded.
			velocityEngine.setProperty("file.resource.loader.cache", "true");
			velocityEngine.setProperty("file.resource.loader.modificationCheckInterval", "0");
			velocityEngine.init();

			// Metadata values arrive with a "meta_" prefix, so they cannot clash with record
			// fields of the same name.
			VelocityContext metadataContext = readMetadata(narrativeMetadata);

			// Templates can call static methods on these classes, for example $Math.min.
			metadataContext.put("Integer", Integer.class);
			metadataContext.put("Math", Math.class);
			metadataContext.put("System", System.class);

			SimpleDateFormat simpleDateFormatter = new SimpleDateFormat();
			Date documentCreationDate = new Date();
			metadataContext.put("simpleDateFormatter", simpleDateFormatter);
			metadataContext.put("documentCreationDate", documentCreationDate);
			metadataContext.put("documentCreationDateFormatted", simpleDateFormatter.format(documentCreationDate));
			
			Template template = null;

			// The suffix counts parts from 0001; createTempFile inserts a random part, so names
			// never collide between runs.
			tempFile = File.createTempFile("aeNarrative" + String.format("%04d", filesList.size() + 1), ".RTF");

			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));

			try {
				// A missing header file makes the copy throw IOException, which is swallowed
				// below, so the part simply starts without a header.
				tempInputFile = new File(templateRootPath + File.separator + templateName + "_Header" + ".vm");
				FileUtils.copyFileToDirectory(tempInputFile, new File(System.getProperty("java.io.tmpdir")));
				FileUtils.forceDeleteOnExit(new File(System.getProperty("java.io.tmpdir"), templateName + "_Header" + ".vm"));

				// The header is merged with the metadata context only, so it never sees record
				// fields.
				template = velocityEngine.getTemplate(templateName + "_Header" + ".vm", "UTF-8");
				template.merge(metadataContext, fw);
			} catch (IOException ioex) {
				// It's okay. The _Header template is optional.
			} catch (ResourceNotFoundException ex) {
				// It's okay. The _Header template is optional.
			} catch (VelocityException ve) {
				throw new NarrativeGenerationException("Error reading header template: " + ve.getMessage());
			}

			// Unlike header and footer, the main template is required: a failed copy escapes as
			// IOException and is rethrown as NarrativeGenerationException.
			tempInputFile = new File(templateRootPath + File.separator + templateName + ".vm");
			FileUtils.copyFileToDirectory(tempInputFile, new File(System.getProperty("java.io.tmpdir")));
			FileUtils.forceDeleteOnExit(new File(System.getProperty("java.io.tmpdir"), templateName + ".vm"));

			template = velocityEngine.getTemplate(templateName + ".vm", "UTF-8");
			
			filesList.add(new DocFileEntry(tempFile, 1));

			// Chained context: reads fall back to the metadata values, while record fields put
			// here leave metadataContext untouched.
			VelocityContext eventContext = new VelocityContext(metadataContext);
			Scanner scanner = null;
			try {
				scanner = new Scanner(new File(narrativeData), "UTF-8");
				String[] keys = {};
				String[] values = {};

				// First line is always a header record with data field names.
				if (scanner.hasNextLine()) {
					String line	= scanner.nextLine();
					// No limit on this split, so trailing empty header names are dropped and their
					// columns ignored.
					keys = line.split("\\t");
				}

				// Starts empty, so the first record with a non-empty usubjid is flagged as a new
				// subject.
				String lastSubjectId = "";

				eventContext.put("isFirstRecord", "true");					

				recordCount = 1;
				while(scanner.hasNextLine()) {
					eventContext.put("isNewSubject", "false");					

					String line = scanner.nextLine();
					// The -1 limit keeps trailing empty fields, so a blank last column still
					// overwrites the previous record's value.
					values = line.split("\\t", -1);

					for(int cnt=0; cnt < keys.length; cnt++) {
						String key = keys[cnt].toLowerCase();
						// A short line leaves the remaining keys holding the previous record's
						// values, because the context is never cleared.
						if (cnt < values.length) {
							eventContext.put(key, values[cnt]);
							// Only consecutive records are compared: subject ids A, A, B, A give
							// isNewSubject true, false, true, true.
							if (key.equals("usubjid")
									&& !lastSubjectId.equals(values[cnt])) {
								lastSubjectId = values[cnt];
								eventContext.put("isNewSubject", "true");					
							}
						}
					}

					eventContext.put("recordCount", recordCount);
					// Unlike the other flags, isLastRecord is a Boolean, not the strings
					// "true"/"false".
					eventContext.put("isLastRecord", !scanner.hasNextLine());

					template.merge(eventContext, fw);
					eventContext.put("isFirstRecord", "false");					
					eventContext.put("isNewDocument", "false");					

					// recordsPerDocument must be positive; zero makes the modulo throw
					// ArithmeticException. With 10000 per part and 25000 records, footers follow
					// records 10000, 20000 and 25000.
					if (((recordCount % recordsPerDocument) == 0) || (!scanner.hasNextLine())) {
						try {
							tempInputFile = new File(templateRootPath + File.separator + templateName + "_Footer" + ".vm");
							FileUtils.copyFileToDirectory(tempInputFile, new File(System.getProperty("java.io.tmpdir")));
							FileUtils.forceDeleteOnExit(new File(System.getProperty("java.io.tmpdir"), templateName + "_Footer" + ".vm"));

							template = velocityEngine.getTemplate(templateName + "_Footer" + ".vm", "UTF-8");
							// The footer also sees only metadata, not the last record.
							template.merge(metadataContext, fw);
						} catch (IOException ioex) {
							// It's okay. The _Footer template is optional.
						} catch (ResourceNotFoundException ex) {
							// It's okay. The _Footer template is optional.
						} catch (VelocityException ve) {
							throw new NarrativeGenerationException("Error reading footer template: " + ve.getMessage());
						}

						// Only a further record starts a new part, so 20000 records at 10000 per
						// part yield two parts, not an empty third.
						if (scanner.hasNextLine()) {
							if (fw != null) {
								fw.close();
							}
							tempFile = File.createTempFile("aeNarrative" + String.format("%04d", filesList.size() + 1), ".RTF");

							fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));

							try {
								// No copy is needed here: the header copied into the temp
								// directory earlier stays there until the JVM exits.
								template = velocityEngine.getTemplate(templateName + "_Header" + ".vm", "UTF-8");
								template.merge(metadataContext, fw);
							} catch (ResourceNotFoundException ex) {
								// It's okay. The _Header template is optional.
							} catch (VelocityException ve) {
								throw new NarrativeGenerationException("Error reading header template: " + ve.getMessage());
							}

							// Reloaded because template now holds the footer.
							template = velocityEngine.getTemplate(templateName + ".vm", "UTF-8");
							
							// recordCount is not yet incremented, so the new part starts at the
							// next record, for example 10001.
							filesList.add(new DocFileEntry(tempFile, recordCount + 1));

							// Stays true for exactly one record, the first of each later part; it
							// is reset after that merge.
							eventContext.put("isNewDocument", "true");					
						}
					}
					
					recordCount++;
				}
			} catch (FileNotFoundException ex) {
				// Only a missing data file gets this message; other I/O errors reach the outer
				// catch.
				throw new NarrativeGenerationException(
						String.format("Could not find data file %s. ", narrativeData) + ex.getMessage());
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
			// Closing the last part here reports a failed flush.
			fw.close();

		} catch (IOException | VelocityException ex) {
			// Failures here leave the output file untouched, because it is opened only in the
			// second phase.
			throw new NarrativeGenerationException(ex.getMessage());
		} finally {
			if (fw != null) {
				try { fw.close(); } catch (IOException io) {}
			}
		}

		BufferedWriter manifestDocFw = null;
			
		try {
			// Opening the stream truncates any existing output file.
			manifestDocFw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(generatedNarrativeFile), "UTF-8"));

			int fileCnt = 1;

			// With a single part there is no manifest: the output file holds the rendered content
			// directly.
			boolean multiDoc = filesList.size() > 1;
			
			if (multiDoc) {
				try {
					VelocityEngine velocityEngine = new VelocityEngine();
					velocityEngine.setProperty("file.resource.loader.path", System.getProperty("java.io.tmpdir"));
					velocityEngine.setProperty("resource.loader", "file");
					velocityEngine.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
					velocityEngine.setProperty("file.resource.loader.cache", "true");
					velocityEngine.setProperty("file.resource.loader.modificationCheckInterval", "0");
					velocityEngine.init();
		
					// Fetched before the metadata is read, so a missing header skips the metadata
					// read as well.
					Template template = velocityEngine.getTemplate(templateName + "_Header" + ".vm", "UTF-8");

					// Read again into a new context, so the manifest gets its own creation date.
					VelocityContext metadataContext = readMetadata(narrativeMetadata);

					metadataContext.put("Integer", Integer.class);
					metadataContext.put("Math", Math.class);
					metadataContext.put("System", System.class);

					SimpleDateFormat simpleDateFormatter = new SimpleDateFormat();
					Date documentCreationDate = new Date();
					metadataContext.put("simpleDateFormatter", simpleDateFormatter);
					metadataContext.put("documentCreationDate", documentCreationDate);
					metadataContext.put("documentCreationDateFormatted", simpleDateFormatter.format(documentCreationDate));
					
					template.merge(metadataContext, manifestDocFw);
					manifestDocFw.write(newLine);
				} catch (ResourceNotFoundException ex) {
					// It's okay. The _Header template is optional.
				} catch (VelocityException ve) {
					throw new NarrativeGenerationException("Error reading header template: " + ve.getMessage());
				}
			}

			for (DocFileEntry dfe : filesList) {
				tempFile = dfe.file;

				// Absolute, so the manifest's links resolve.
				String path = FilenameUtils.getFullPath(generatedNarrativeFile.getAbsolutePath());
				// Part names take the output's base name and extension: /out/narr.rtf gives
				// /out/narr0001.rtf, /out/narr0002.rtf and so on.
				String baseName = FilenameUtils.getBaseName(generatedNarrativeFile.getName());
				String extension = FilenameUtils.getExtension(generatedNarrativeFile.getName());

				baseName = String.format("%s%04d.%s", baseName, fileCnt, extension);

				fr = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile), "UTF-8"));
					
				if (multiDoc) {
					fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
							new File(path + baseName)), "UTF-8"));
				} else {
					// In the single-part case the part is copied into the output file itself.
					fw = manifestDocFw;
				}

				String line = null;
				final Pattern regex = Pattern.compile("\\\\u([a-fA-F0-9]{4,4})");

				// Escaping depends on the output extension only, not on the template.
				boolean rtfEncode = "RTF".equalsIgnoreCase(extension);
				while((line = fr.readLine()) != null) {

					if (rtfEncode) {
						// Turn non-ASCII characters into RTF unicode escapes; quotes, tabs and
						// backslashes stay as they are
						line = JavaUnicodeEscaper.above(0x7f).translate(line);
				    
						Matcher regexMatcher = regex.matcher(line);
				    
						StringBuffer sb = new StringBuffer();
						while (regexMatcher.find()) {
							regexMatcher.appendReplacement(sb, 
			                   "\\\\u" + Integer.parseInt(regexMatcher.group(1), 16) + "\\\\'3f"
			                );
			            }
						
				          regexMatcher.appendTail(sb);
				          
				          fw.write(sb.toString()+newLine);
					} else {
						fw.write(line+newLine);
					} 
				}

				if (fr != null) {
					// Each temp part is deleted as soon as it has been copied.
					try { fr.close(); tempFile.delete(); } catch (IOException io) {}
				}
				if (fw != null) {
					// In the single-part case this closes the output stream too, which is closed
					// again later without effect.
					fw.close();
				}
				if (multiDoc) {
					manifestDocFw.write(
							new StringBuilder()
							.append("{\\tc {\\field{\\*\\fldinst {\\rtlch\\fcs1 ").append("\\af31507 ")
							.append("\\ltrch\\fcs0 \\insrsid15685794  HYPERLINK \"file:///")
					    .append(path.replaceAll("\\\\","/").replaceFirst("^/", "")).append(baseName)
							.append("\" }}{\\fldrslt {\\rtlch\\fcs1 ").append("\\af31507 \\ltrch\\fcs0 ")
							.append("\\cs15\\ul\\cf17\\insrsid15685794\\charrsid15685794 ")
							.append("Records ").append(dfe.startingRecord).append(" through ")
							.append(Math.min(dfe.startingRecord+recordsPerDocument, recordCount)-1).append("}}}}\\par")
							.append(newLine).toString()
							);
				}
				
				fileCnt++;
			}

			if (multiDoc) {
				try {
					VelocityEngine velocityEngine = new VelocityEngine();
					velocityEngine.setProperty("file.resource.loader.path", System.getProperty("java.io.tmpdir"));
					velocityEngine.setProperty("resource.loader", "file");
					velocityEngine.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
					velocityEngine.setProperty("file.resource.loader.cache", "true");
					velocityEngine.setProperty("file.resource.loader.modificationCheckInterval", "0");
					velocityEngine.init();
		
					Template template = velocityEngine.getTemplate(templateName + "_Footer" + ".vm", "UTF-8");

					// The manifest footer gets an empty context, so no metadata or dates are
					// available to it.
					VelocityContext context = new VelocityContext();
					
					template.merge(context, manifestDocFw);

				} catch (ResourceNotFoundException ex) {
					// It's okay. The _Footer template is optional.
				} catch (VelocityException ve) {
					throw new NarrativeGenerationException("Error reading footer template: " + ve.getMessage());
				}
			}

			
			if (manifestDocFw != null) {
				manifestDocFw.close();
			}
		} catch (IOException ex) {
			// Any I/O failure while copying parts or writing the manifest is reported with this
			// prefix.
			throw new NarrativeGenerationException("Error processing file for unicode support. " + ex.getMessage());
		} finally {
			if (fr != null) {
				try { fr.close(); tempFile.delete(); } catch (IOException io) {}
			}
			if (fw != null) {
				try { fw.close(); } catch (IOException io) {}
			}
			if (manifestDocFw != null) {
				try { manifestDocFw.close(); } catch (IOException io) {}
			}
		}
		
	}

	/**
	 * Reads a two-line tab-separated file: the first line holds field names and the second their
	 * values. Keys are lowercased and prefixed with "meta_". Fields without a value are left out.
	 */
	private VelocityContext readMetadata(String narrativeMetadata) throws NarrativeGenerationException {
		Scanner scanner = null;
		final VelocityContext context = new VelocityContext();

		try {
			scanner = new Scanner(new File(narrativeMetadata), "UTF-8");
			String[] keys = {};
			String[] values = {};

			// First line is always a header record with data field names.
			if (scanner.hasNextLine()) {
				String line	= scanner.nextLine();
				keys = line.split("\\t");
			}

			// Second line holds the metadata values.
			if (scanner.hasNextLine()) {
				String line	= scanner.nextLine();
				// No -1 limit, so trailing empty values are dropped and their keys are never set.
				values = line.split("\\t");
			}

			for(int cnt=0; cnt < keys.length; cnt++) {
				if (cnt < values.length) {
					context.put("meta_" + keys[cnt].toLowerCase(), values[cnt]);
				}
			}
			
			// The metadata must hold a numeric NumEvents field (any case). Otherwise parseInt
			// throws an unchecked NumberFormatException, which is not wrapped in
			// NarrativeGenerationException.
			if (Integer.parseInt((String)context.get("meta_numevents")) >= Short.MAX_VALUE) {
				System.out.printf("Warning: The generated narrative has over 32,767 events.");
			}
			return context;
		} catch (FileNotFoundException ex) {
			throw new NarrativeGenerationException(
					String.format("Could not find metadata file %s. ", narrativeMetadata) + ex.getMessage());
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
	}

}
