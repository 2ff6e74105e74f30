/*
 * Stores a byte array in one file, XORed with a position-dependent key. write clones the array and
 * scrambles the copy before writing; read scrambles in place after reading. Both reuse one
 * RandomAccessFile that is opened lazily and rewound on each use.
 */
package com.solsatra.android.GAND.GloftMCHP.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A small file whose bytes are stored scrambled. The file is opened on the first read or write
 * after construction or close(), so it may be written again after close().
 */
public class EncryptFile {
	private String mPath;
	private RandomAccessFile mFile;

	public EncryptFile(String path) {
		mPath = path;
	}

	private RandomAccessFile open() throws IOException {
		if (mFile == null)
			mFile = new RandomAccessFile(mPath, "rw");
		// Rewinding on every call makes each read and write start at byte 0, so repeated reads
		// return the same bytes.
		mFile.seek(0);
		return mFile;
	}

	/**
	 * Each byte is XORed with a value that depends on its position; applying it twice gives the
	 * original bytes.
	 */
	private static void scramble(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] ^= (byte) (0xA5 + i * 7);
	}

	/**
	 * Replaces the file's content with the bytes, encrypted. The array is left unchanged.
	 */
	public void write(byte[] data) throws IOException {
		byte[] coded = data.clone();
		scramble(coded);
		RandomAccessFile file = open();
		// Truncating first drops any tail left over from a longer earlier write.
		file.setLength(0);
		file.write(coded);
	}

	/**
	 * Fills the array with the file's first data.length bytes, decrypted.
	 */
	public void read(byte[] data) throws IOException {
		// readFully throws EOFException when the file holds fewer bytes than the array.
		open().readFully(data);
		scramble(data);
	}

	public void close() throws IOException {
		if (mFile != null) {
			mFile.close();
			mFile = null;
		}
	}
}
