package com.privalor.basket.resources;

import java.io.InputStream;

/**
 * Where a resource's bytes come from.
 */
public interface Location {
	/**
	 * A fresh stream each call; the caller closes it.
	 */
	InputStream open();

	/**
	 * All the bytes at once, with no stream left to close.
	 */
	byte[] content();
}
