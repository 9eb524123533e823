/*
 * Holds source text in memory as UTF-8 bytes, falling back to the platform charset. content
 * returns that array, and open wraps it in a new stream.
 */
package com.privalor.basket.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 字符串内存地址，通常用在代码内存加载
 */
public class StringCodeLocation implements Location {
	private byte[] code;
	public StringCodeLocation(String code) {
		try {
			this.code = code.getBytes("utf-8");
		} catch (Exception e) {
			this.code = code.getBytes();
		}
	}

	@Override
	public InputStream open() {
		return new ByteArrayInputStream(code);
	}

	@Override
	public byte[] content() {
		return code;
	}

	@Override
	public String toString() {
		return "inner";
	}
	

}
