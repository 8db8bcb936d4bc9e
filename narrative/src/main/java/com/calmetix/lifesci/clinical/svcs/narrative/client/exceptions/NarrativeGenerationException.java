/*
 * Checked exception holding only a message, which the narrative service throws for bad arguments,
 * missing files and template errors.
 */
package com.calmetix.lifesci.clinical.svcs.narrative.client.exceptions;

import java.io.Serializable;

public class NarrativeGenerationException extends Exception implements Serializable {
	private static final long serialVersionUID = -5046750504921678445L;

	public NarrativeGenerationException(String msg) {
		super(msg);
	}
}
