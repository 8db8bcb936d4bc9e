package com.calmetix.lifesci.clinical.svcs.narrative.impl;

import java.io.File;

/* Class to maintain the temporary doc files, and the starting record keys */
class DocFileEntry {
	/**
	 * Temporary part file and the 1-based number of the first data record it holds.
	 */
	public File file;
	public int startingRecord;
	public DocFileEntry(File file, int startingRecord) {
		this.file = file;
		this.startingRecord = startingRecord;
	}
}
