package com.calmetix.lifesci.clinical.svcs.narrative.client;

import com.calmetix.lifesci.clinical.svcs.narrative.client.exceptions.NarrativeGenerationException;

public interface NarrativeGenerationService {
	/**
	 * Renders the named template over both data files into outputPath, starting a new part every
	 * recordsPerDocument records.
	 */
	void generateNarrative(String templateRootPath, 
							String templateName,
							String narrativeMetadata,
							String narrativeData,
							String outputPath,
							boolean overwrite,
							int recordsPerDocument) throws NarrativeGenerationException;
}
