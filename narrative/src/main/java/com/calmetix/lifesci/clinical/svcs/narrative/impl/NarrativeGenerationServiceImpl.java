package com.calmetix.lifesci.clinical.svcs.narrative.impl;

import com.calmetix.lifesci.clinical.svcs.narrative.client.NarrativeGenerationService;
import com.calmetix.lifesci.clinical.svcs.narrative.client.exceptions.NarrativeGenerationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

public class NarrativeGenerationServiceImpl implements NarrativeGenerationService {
	/**
	 * Command-line entry. The first five arguments may be URL-encoded. Any failure is printed, not
	 * rethrown, and ends the process with status 1.
	 */
	public static void main(String args[]) {
		NarrativeGenerationService ngs = null;

		// templateRootPath, templateName, narrativeMetadata, narrativeData, outputMasterDocFile, overwrite, recordsPerDocument
		ngs = new NarrativeGenerationServiceImpl();

		try {
			if (args.length < 7) {
				throw new NarrativeGenerationException(String.format("Wrong argument count. Expected these 7: templateRootPath, templateName, narrativeMetadata, narrativeData, outputPath, overwrite, and recordsPerPage. Got %d: %s", args.length, Arrays.toString(args)));
			} else {
				// An argument that fails to decode is passed on unchanged.
				try {
					args[0] = URLDecoder.decode(args[0], "UTF-8");
				} catch(Exception e) {
				}
				
				try {
					args[1] = URLDecoder.decode(args[1], "UTF-8");
				} catch(Exception e) {
				}
				
				try {
					args[2] = URLDecoder.decode(args[2], "UTF-8");
				} catch(Exception e) {
				}
				
				try {
					args[3] = URLDecoder.decode(args[3], "UTF-8");
				} catch(Exception e) {
				}
				
				try {
					args[4] = URLDecoder.decode(args[4], "UTF-8");
				} catch(Exception e) {
				}
				
				// Only "true", in any case, enables overwrite. The record count must be a positive
				// integer, since zero makes the part-split modulo divide by zero.
				ngs.generateNarrative(
						args[0],
						args[1],
						args[2],
						args[3],
						args[4],
						Boolean.parseBoolean(args[5]),
						Integer.parseInt(args[6])
				);
			}
		} catch (Exception ex) {
			System.out.printf("Error:\n\n%s", ex.getMessage());
			System.exit(1);
		}
	}

	@Override
	public void generateNarrative(String templateRootPath, String templateName, String narrativeMetadata,
			String narrativeData, String outputPath, boolean overwrite, int recordsPerDocument)
					throws NarrativeGenerationException {
		// The output checks run first, so nothing is rendered when the target cannot be written.
		File generatedNarrativeFile = new File(outputPath);

		if (generatedNarrativeFile.isDirectory()) {
			throw new NarrativeGenerationException(String.format(
					"File %s is a directory. You must specify a new file or an existing file with the overwrite option.",
					outputPath));
		}
		if (generatedNarrativeFile.exists()) {
			if (!overwrite) {
				throw new NarrativeGenerationException(String.format(
						"File %s exists and you've not specified the overwrite option.", outputPath));
			}
			if (!generatedNarrativeFile.canWrite()) {
				throw new NarrativeGenerationException(String.format(
						"File %s exists and you've specified the overwrite option. However, you do not have permission to write the file.",
						outputPath));
			}
		}

		List<DocFileEntry> filesList = new ArrayList<DocFileEntry>();
		int recordCount = 1;
		BufferedWriter fw = null;
		File tempFile = null;
		File tempInputFile = null;
		try {
			// initialize velocity for file i/o
			VelocityEngine velocityEngine = new VelocityEngine();
			// Templates resolve only from the temp directory, so every .vm file is copied there
			// before use. With caching on and no modification check, each template is read once
			// per engine.
			velocityEngine.setProperty("file.resource.loader.path", System.getProperty("java.io.tmpdir"));
			velocityEngine.setProperty("resource.loader", "file");
			velocityEngine.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
			velocityEngine.setProperty("file.resource.loader.cache", "true");
			velocityEngine.setProperty("file.resource.loader.modificationCheckInterval", "0");
			velocityEngine.init();

			// get metadata first
			VelocityContext metadataContext = readMetadata(narrativeMetadata);
			// Class references let templates call static helpers such as $Math.max.
			metadataContext.put("Integer", Integer.class);
			metadataContext.put("Math", Math.class);
			metadataContext.put("System", System.class);
			SimpleDateFormat simpleDateFormatter = new SimpleDateFormat();
			Date documentCreationDate = new Date();
			metadataContext.put("simpleDateFormatter", simpleDateFormatter);
			metadataContext.put("documentCreationDate", documentCreationDate);
			metadataContext.put("documentCreationDateFormatted", simpleDateFormatter.format(documentCreationDate));

			Template template = null;

			// Part prefixes number from filesList.size()+1, e.g. aeNarrative0001 for the first
			// part.
			tempFile = File.createTempFile("aeNarrative" + String.format("%04d", (filesList.size() + 1)), ".RTF");
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));

			// set up header vm files (if available)
			try {
				// Paths are joined with the platform separator. A missing header file is skipped, but a
				// header that fails to parse aborts the run.
				tempInputFile = new File(templateRootPath + File.separator + templateName + "_Header" + ".vm");
				FileUtils.copyFileToDirectory(tempInputFile, new File(System.getProperty("java.io.tmpdir")));
				FileUtils.forceDeleteOnExit(
						new File(System.getProperty("java.io.tmpdir"), templateName + "_Header" + ".vm"));

				template = velocityEngine.getTemplate(templateName + "_Header" + ".vm", "UTF-8");
				template.merge(metadataContext, fw);
			} catch (IOException e) {
				// NOOP -- No need to write as no header template was found
			} catch (ResourceNotFoundException e) {
				// NOOP -- No need to write as no header template was found
			} catch (VelocityException ve) {
				throw new NarrativeGenerationException("Error reading header template: " + ve.getMessage());
			}

			// set up main vm template file
			tempInputFile = new File(templateRootPath + File.separator + templateName + ".vm");
			FileUtils.copyFileToDirectory(tempInputFile, new File(System.getProperty("java.io.tmpdir")));
			// Copies are removed only at JVM exit, so later header and footer lookups still find
			// them.
			FileUtils.forceDeleteOnExit(new File(System.getProperty("java.io.tmpdir"), templateName + ".vm"));

			template = velocityEngine.getTemplate(templateName + ".vm", "UTF-8");
			// The first part always starts at record 1.
			filesList.add(new DocFileEntry(tempFile, 1));

			// metadata loaded; now process event data
			VelocityContext eventContext = new VelocityContext(metadataContext);
			List<Scanner> ancillaryScanners = new ArrayList<Scanner>();
			List<String[]> ancillaryDomainKeys = new ArrayList<String[]>();
			List<String[]> ancillaryDomainValues = new ArrayList<String[]>();
			List<String> ancillaryDomainNames = new ArrayList<String>();
							
			File ancillaryRootPath = new File(narrativeMetadata).getAbsoluteFile().getParentFile();
			// Ancillary domains are files next to the metadata file. For example,
			// narrativeCMdata.tsv gives domain code CM with context keys CM_keys and CM_data.
			String[] ancillaryTSVFiles = ancillaryRootPath.list(
					new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.matches("narrative[A-Z][A-Z][A-Z]*data.tsv");
						}
					}
			);
			for (String ancillaryTSVFile : ancillaryTSVFiles) {
				String domainCode = ancillaryTSVFile.replaceAll("narrative([A-Z][A-Z][A-Z]*)data.tsv", "$1");
				Scanner ancillaryScanner = null;
				File ancillaryDomainFile = null;
				String[] ancillaryKeys = new String[0];
				try {					
					ancillaryDomainFile = new File(ancillaryRootPath, ancillaryTSVFile);
					ancillaryScanner = new Scanner(ancillaryDomainFile, "UTF-8");
					if(ancillaryScanner.hasNextLine()) {
						String ancillaryLine = ancillaryScanner.nextLine();
						ancillaryKeys = ancillaryLine.split("\u001e");
					}
					// These four lists are parallel: index i of each describes the same domain.
					ancillaryScanners.add(ancillaryScanner);
					ancillaryDomainKeys.add(ancillaryKeys);
					// Slot for a row read ahead but not yet used; null means none is held.
					ancillaryDomainValues.add(null);
					ancillaryDomainNames.add(domainCode);
					
					eventContext.put(domainCode + "_keys", ancillaryKeys);
				} catch (FileNotFoundException ex) {
					// A missing ancillary file only produces a warning, and generation continues
					// without that domain.
					System.out.println(String.format("Warning: Could not find ancillary file %s. ", ancillaryDomainFile) + ex.getMessage());
				}
			}
			
			Scanner scanner = null;
			try {
				scanner = new Scanner(new File(narrativeData), "UTF-8");
				// The first line is the header; names are lowercased when used as context keys.
				String[] keys = new String[0];
				String[] values = new String[0];
				if(scanner.hasNextLine()) {
					String line = scanner.nextLine();
					keys = line.split("\u001e");
				}
				
				String lastSubjectId = "";
				eventContext.put("isFirstRecord", "true");
				recordCount = 1;
				while(scanner.hasNextLine()) {
					eventContext.put("isNewSubject", "false"); // set by default, and re-set appropriately further down
					String line = scanner.nextLine();
					values = line.split("\u001e", -1);					
					
					// Keys beyond a short row's length are not reset, so they keep the previous
					// record's values.
					for (int cnt = 0; cnt < keys.length; cnt++) {
						String key = keys[cnt].toLowerCase();
						if(cnt < values.length) {
							eventContext.put(key, values[cnt]);
							
							// Put any ancillary data if record is a new subject
							if(key.equals("usubjid") && !lastSubjectId.equals(values[cnt])) {
								// Ancillary rows are merged only when usubjid changes. Each
								// ancillary file must therefore be grouped by subject in the same
								// order as the data file, with the subject id in its first column.
								lastSubjectId = values[cnt];
								eventContext.put("isNewSubject", "true");
								
								for (int ancillaryFilesCnt = 0; ancillaryFilesCnt < ancillaryScanners.size(); ancillaryFilesCnt++) {
									// Local memory for each domain iteration
									Map<String, List<String>> tableDataListMap = new HashMap<String, List<String>>();
									
									Scanner ancillaryScanner = ancillaryScanners.get(ancillaryFilesCnt);
									String ancillaryDomainName = ancillaryDomainNames.get(ancillaryFilesCnt);
									String[] lastAncillaryValues = ancillaryDomainValues.get(ancillaryFilesCnt);
									String ancillaryKeys[] = ancillaryDomainKeys.get(ancillaryFilesCnt); 
									String[]ancillaryValues = new String[0];
									// A row held over from the previous pass is taken as the first
									// row of this subject when it is that subject's.
									if(lastAncillaryValues != null && lastAncillaryValues[0].equals(lastSubjectId)) {
										// Process the line read ahead in the previous run
										ancillaryValues = lastAncillaryValues;
										lastAncillaryValues = null;
										ancillaryDomainValues.set(ancillaryFilesCnt, null);
										
										// Process the single line
										for (int ancillaryCnt = 0; ancillaryCnt < ancillaryKeys.length; ancillaryCnt++) {
											// Store the values in list structure for that domain
											List<String> tableDataList = tableDataListMap.get(ancillaryKeys[ancillaryCnt].toUpperCase());
											if (tableDataList == null) {
												tableDataList = new ArrayList<String>();
											}
											
											// Missing trailing columns become empty strings, so
											// all column lists for a subject have equal length.
											if (ancillaryValues.length > ancillaryCnt) {
												tableDataList.add(ancillaryValues[ancillaryCnt]);
											} else {
												tableDataList.add("");
											}
											tableDataListMap.put(ancillaryKeys[ancillaryCnt].toUpperCase(), tableDataList);
										}
									}
									// Continue process all the next lines for the domain concerned or till the time all the records for that domain are read
									// A held row of a later subject stops the reading.
									while (lastAncillaryValues == null && ancillaryScanner.hasNextLine()) {
										String ancillaryLine = ancillaryScanner.nextLine();
										ancillaryValues = ancillaryLine.split("\u001e", -1);
																		    			
										// Continue while the next rows belong to the same subject
										if (ancillaryValues[0].equals(lastSubjectId) && ancillaryValues.length > 1) {
											// Process all the key value pairs in the line. This will help to cover all the domains and their key and values
											for (int ancillaryCnt = 0; ancillaryCnt < ancillaryKeys.length; ancillaryCnt++) {
												// Store the values in list structure for that domain
												List<String> tableDataList = tableDataListMap.get(ancillaryKeys[ancillaryCnt].toUpperCase());
												if (tableDataList == null) {
													tableDataList = new ArrayList<String>();
												}
												
												if (ancillaryValues.length > ancillaryCnt) {
													tableDataList.add(ancillaryValues[ancillaryCnt]);
												} else {
													tableDataList.add("");
												}
												tableDataListMap.put(ancillaryKeys[ancillaryCnt].toUpperCase(), tableDataList);
											}
										} else {
											// Row belongs to another subject; keep it for the next run
											lastAncillaryValues = ancillaryValues;
											ancillaryDomainValues.set(ancillaryFilesCnt, lastAncillaryValues);
											break;
										}
									}
									// Maps each uppercased column name to that column's
									// values for the subject, e.g. {DOSE=[10, 20]} after
									// two rows.
									eventContext.put(ancillaryDomainName + "_data", tableDataListMap);
								}
							}
						}
					}

					// Process each Event context
					eventContext.put("recordCount", recordCount);
					// isLastRecord is a Boolean, while isFirstRecord, isNewSubject and
					// isNewDocument are the strings "true"/"false". Templates must compare each
					// accordingly.
					eventContext.put("isLastRecord", !scanner.hasNextLine());
					// Snapshot of the key names at this point, including keys left over from
					// earlier records.
					eventContext.put("availableEventVariables", eventContext.getKeys());
					template.merge(eventContext, fw);
					eventContext.put("isFirstRecord", "false");
					// Resetting here means the "true" set below when a part opens is seen by the
					// next record only.
					eventContext.put("isNewDocument", "false"); // set by default, and re-set appropriately further down

					// If there is no more data available to be processed or if document limit is reached
					if(recordCount % recordsPerDocument == 0 || !scanner.hasNextLine()) {
						// write trailing template if available
						try {
							// Each part is closed with the footer. For example, with 10 records
							// per document and 25 records, this happens after records 10, 20 and
							// 25.
							tempInputFile = new File(templateRootPath + File.separator + templateName + "_Footer" + ".vm");
							FileUtils.copyFileToDirectory(tempInputFile, new File(System.getProperty("java.io.tmpdir")));
							FileUtils.forceDeleteOnExit(
									new File(System.getProperty("java.io.tmpdir"), templateName + "_Footer" + ".vm"));

							template = velocityEngine.getTemplate(templateName + "_Footer" + ".vm", "UTF-8");
							// Header and footer are rendered with the metadata context only, never
							// with per-record values.
							template.merge(metadataContext, fw);
						} catch (IOException e) {
							// NOOP -- No need to write as no footer template was found
						} catch (ResourceNotFoundException e) {
							// NOOP -- No need to write as no footer template was found
						} catch (VelocityException ve) {
							throw new NarrativeGenerationException("Error reading footer template: " + ve.getMessage());
						}

						// No part is opened after the last record, so no part is left empty.
						if(scanner.hasNextLine()) {
							// start new file if there's more data to process
							if (fw != null) {
								fw.close();
							}
							tempFile = File.createTempFile("aeNarrative" + String.format("%04d", (filesList.size() + 1)), ".RTF");
							fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));

							// write starting template (if available), and main template
							try {
								// Reuses the header copy made earlier; if none was copied, the
								// lookup fails and is skipped.
								template = velocityEngine.getTemplate(templateName + "_Header" + ".vm", "UTF-8");
								template.merge(metadataContext, fw);
							} catch (ResourceNotFoundException e) {
								// NOOP -- No need to write as no header template was found
							} catch (VelocityException ve) {
								throw new NarrativeGenerationException("Error reading header template: " + ve.getMessage());
							}

							template = velocityEngine.getTemplate(templateName + ".vm", "UTF-8");
							// The next part starts at the following record, e.g. record 11 when 10
							// records fit in a document.
							filesList.add(new DocFileEntry(tempFile, recordCount + 1));
							eventContext.put("isNewDocument", "true");
						}
					}
					recordCount++;
				}
			} catch (FileNotFoundException ex) {
				throw new NarrativeGenerationException(
						String.format("Could not find data file %s. ", narrativeData) + ex.getMessage());
			} finally {
				if (scanner != null) {
					scanner.close();
				}
				for (Scanner ancillaryScanner : ancillaryScanners) {
					ancillaryScanner.close();
				}
			}
			// Closing the last part here reports a failed flush.
			fw.close();
		} catch (IOException | VelocityException ex) {
			throw new NarrativeGenerationException(ex.getMessage());
		} finally {
			// close last file
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}

		BufferedReader fr = null;
		BufferedWriter manifestDocFw = null;
		try {
			// Opening this stream truncates an existing output file. With one part, it receives
			// the rendered text directly. With several, it becomes a master file linking to
			// numbered part files.
			manifestDocFw = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(generatedNarrativeFile), "UTF-8"));

			int fileCnt = 1;
			boolean multiDoc = filesList.size() > 1;
			if (multiDoc) { // generate master file
				try {
					// initialize velocity for file i/o
					VelocityEngine velocityEngine = new VelocityEngine();
					velocityEngine.setProperty("file.resource.loader.path",
							System.getProperty("java.io.tmpdir"));
					velocityEngine.setProperty("resource.loader", "file");
					velocityEngine.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
					velocityEngine.setProperty("file.resource.loader.cache", "true");
					velocityEngine.setProperty("file.resource.loader.modificationCheckInterval", "0");
					velocityEngine.init();

					// The master file gets a fresh engine and context, so its creation date is
					// taken again here.
					Template template = velocityEngine.getTemplate(templateName + "_Header" + ".vm", "UTF-8");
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
					manifestDocFw.write("\n");
				} catch (ResourceNotFoundException e) {
					// NOOP -- No need to write as no header template was found
				} catch (VelocityException ve) {
					throw new NarrativeGenerationException("Error reading header template: " + ve.getMessage());
				}
			}

			for (DocFileEntry dfe : filesList) {
				tempFile = dfe.file;

				// Part names insert a four-digit counter before the extension, e.g. out/narr.rtf
				// gives out/narr0001.rtf. The path is absolute, so the master's links resolve.
				String path = FilenameUtils.getFullPath(generatedNarrativeFile.getAbsolutePath());
				String baseName = FilenameUtils.getBaseName(generatedNarrativeFile.getName());
				String extension = FilenameUtils.getExtension(generatedNarrativeFile.getName());
				baseName += String.format("%04d", fileCnt) + '.'
						+ extension;

				fr = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile), "UTF-8"));
				if (multiDoc) {
					fw = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(new File(path + baseName)), "UTF-8"));
				} else {
					// With one part, the output file itself is the target. Closing it here and
					// again later is harmless for a BufferedWriter.
					fw = manifestDocFw;
				}

				String line = null;
				Pattern regex = Pattern.compile("\\\\u([a-fA-F0-9]{4,4})");
				// Unicode conversion applies only when the output extension is RTF, in any case.
				boolean rtfEncode = "RTF".equalsIgnoreCase(extension);
				while ((line = fr.readLine()) != null) {
					if (rtfEncode) {
						// Only non-ASCII characters become backslash-u hex escapes, so quotes, tabs
						// and RTF control words are written as they stand.
						line = JavaUnicodeEscaper.above(0x7f).translate(line);
						Matcher regexMatcher = regex.matcher(line);
						StringBuffer sb = new StringBuffer();
						// Each escape becomes an RTF Unicode control word with the decimal code
						// point and a hex 3f fallback. For example, U+00E9 is written as
						// backslash-u233 followed by that fallback.
						while (regexMatcher.find()) {
							regexMatcher.appendReplacement(sb,
									"\\\\u" + Integer.parseInt(regexMatcher.group(1), 16) + "\\\\'3f");
						}
						regexMatcher.appendTail(sb);
						fw.write(sb.toString() + "\n");
					} else {
						fw.write(line + "\n");
					}
				}
				if (fr != null) {
					try {
						fr.close();
						// A temp part is deleted only after it has been read in full.
						tempFile.delete();
					} catch (IOException e) {
					}
				}
				if (fw != null) {
					fw.close();
				}

				if (multiDoc) {
					manifestDocFw.write(
							"{\\tc {\\field{\\*\\fldinst {\\rtlch\\fcs1 \\af31507 \\ltrch\\fcs0 \\insrsid15685794  HYPERLINK \"file:///"
									+ path.replaceAll("\\\\", "/").replaceFirst("^/", "") + baseName
									+ "\" }}{\\fldrslt {\\rtlch\\fcs1 \\af31507 \\ltrch\\fcs0 \\cs15\\ul\\cf17\\insrsid15685794\\charrsid15685794 Events "
									+ dfe.startingRecord + " through " + (Math.min(dfe.startingRecord + recordsPerDocument, recordCount) - 1)
									+ "}}}}\\par\n");
				}
				fileCnt++;
			}

			if (multiDoc) {
				try {
					VelocityEngine velocityEngine = new VelocityEngine();
					velocityEngine.setProperty("file.resource.loader.path",
							System.getProperty("java.io.tmpdir"));
					velocityEngine.setProperty("resource.loader", "file");
					velocityEngine.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
					velocityEngine.setProperty("file.resource.loader.cache", "true");
					velocityEngine.setProperty("file.resource.loader.modificationCheckInterval", "0");
					velocityEngine.init();

					Template template = velocityEngine.getTemplate(templateName + "_Footer" + ".vm", "UTF-8");
					// The master footer gets an empty context, so no metadata variables are
					// available to it.
					VelocityContext context = new VelocityContext();
					template.merge(context, manifestDocFw);
				} catch (ResourceNotFoundException e) {
					// NOOP -- No need to write as no footer template was found
				} catch (VelocityException ve) {
					throw new NarrativeGenerationException("Error reading footer template: " + ve.getMessage());
				}
			}

			if (manifestDocFw != null) {
				manifestDocFw.close();
			}
		} catch (IOException ex) {
			throw new NarrativeGenerationException(
					"Error processing file for unicode support. " + ex.getMessage());
		} finally {
			if (fr != null) {
				try {
					fr.close();
					tempFile.delete();
				} catch (IOException e) {
				}
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
			if (manifestDocFw != null) {
				try {
					manifestDocFw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Line one holds names, which are lowercased; line two holds values. Each pair becomes
	 * meta_<name>, and any later lines are ignored.
	 */
	private VelocityContext readMetadata(String narrativeMetadata) throws NarrativeGenerationException {
		Scanner scanner = null;
		VelocityContext context = new VelocityContext();
		try {
			scanner = new Scanner(new File(narrativeMetadata), "UTF-8");
			String[] keys = new String[0];
			String[] values = new String[0];
			if (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				line = line.toLowerCase();
				keys = line.split("\u001e");
			}
			if (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				values = line.split("\u001e");
			}

			for (int cnt = 0; cnt < keys.length; cnt++) {
				// Names without a value are left out rather than set to empty.
				if (cnt < values.length) {
					context.put("meta_" + keys[cnt], values[cnt]);
				}
			}
			// Taken before the caller adds helpers and dates, so the list names only meta_ keys.
			context.put("availableMetadataVariables", context.getKeys());
			// A numevents column must be present and must hold an integer.
			if ((Integer.parseInt((String) context.get("meta_numevents"))) >= Short.MAX_VALUE) { // 32,767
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
