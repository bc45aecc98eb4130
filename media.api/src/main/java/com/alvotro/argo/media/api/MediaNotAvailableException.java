/*
 * Checked exception declared by the media provider's URL, snapshot and coverage calls, so callers
 * must catch or propagate it.
 */
package com.alvotro.argo.media.api;

import java.io.Serializable;

/** exception raised when media is not available */
public class MediaNotAvailableException extends Exception implements Serializable {
	private static final long serialVersionUID = -829573780945953215L;

	/**
	 * No-argument form leaves getMessage returning null.
	 */
	public MediaNotAvailableException() {
		super();
	}

	public MediaNotAvailableException(String msg) {
		super(msg);
	}
	
}
