package com.norvovik.edym.metadata;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

public final class FileUtil {
	/**
	 * Loops until the name is free. Another process can still create the file before the caller
	 * uses it.
	 */
	public static File randomFile(File directory) {
		Random random = new Random();
		File randomFile;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				sb.append((char) ('a' + random.nextInt(26)));
			}
			sb.append(".tmp");
			randomFile = new File(directory, sb.toString());
		} while (randomFile.exists());

		return randomFile;
	}

	/**
	 * Fills the buffer from the channel and flips it.
	 * 
	 * @param channel
	 *            the channel to read from
	 * @param buffer
	 *            the buffer to be filled
	 * @exception EOFException
	 *                if the channel ended before the buffer was full
	 * @exception IOException
	 *                if reading from the channel fails
	 */
	public static void readFully(ReadableByteChannel channel,
			ByteBuffer buffer) throws IOException {
		if (!tryReadFully(channel, buffer)) {
			throw new EOFException();
		}
	}

	/**
	 * Fills the buffer from the channel and flips it. Reports whether the
	 * buffer could be filled, rather than throwing an exception.
	 * 
	 * @param channel
	 *            the channel to read from
	 * @param buffer
	 *            the buffer to be filled
	 * @return <code>true</code> if the buffer was completely filled,
	 *         <code>false</code> otherwise
	 * @exception IOException
	 *                if reading from the channel fails
	 */
	public static boolean tryReadFully(ReadableByteChannel channel,
			ByteBuffer buffer) throws IOException {
		// A read may return 0 bytes without reaching the end, so the loop continues until the
		// buffer is full or the stream ends.
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) {
				// The buffer is not flipped on this path and keeps whatever partial data was read.
				return false;
			}
		}
		((Buffer) buffer).flip();
		return true;
	}

	/**
	 * Copies count bytes of the channel from the given position to the target. A single
	 * transferTo call may move fewer bytes than requested, so it is repeated from where the last
	 * one stopped.
	 * 
	 * @exception EOFException
	 *                if the channel ends before count bytes were copied
	 */
	public static void transferFully(FileChannel channel, long position, long count,
			WritableByteChannel target) throws IOException {
		for (long done = 0, n; done < count; done += n) {
			n = channel.transferTo(position + done, count - done, target);
			if (n <= 0) {
				throw new EOFException();
			}
		}
	}

	/**
	 * The output source is opened with truncate true, which truncates a file source first, so the
	 * copy replaces its contents.
	 */
	public static void copyToSource(File file, TagFile.Source outputSource)
			throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(file).getChannel();
			outputChannel = outputSource.openChannel(true);
			transferFully(inputChannel, 0, inputChannel.size(), outputChannel);
		} finally {
			if (inputChannel != null) {
				inputChannel.close();
			}
			if (outputChannel != null) {
				outputChannel.close();
			}
		}
	}

	/**
	 * Returns 64 uppercase hex characters, two for each of the 32 digest bytes.
	 */
	public static String sha256Hex(byte[] bytes) {
		byte[] hashBytes;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			hashBytes = digest.digest(bytes);

		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform is required to provide SHA-256, so failing to find it is treated
			// as impossible.
			AssertionError ae = new AssertionError(
					"Couldn't find the algorithm SHA-256");
			ae.initCause(ex);
			throw ae;
		}

		StringBuilder hex = new StringBuilder(64);
		for (byte b : hashBytes) {
			// The mask with 0xFF stops negative bytes from being sign-extended, so -1 gives "FF".
			String twoDigitString = String.format("%02X", b & 0xFF);
			String twoDigitStringCaps = twoDigitString.toUpperCase(Locale.ENGLISH);
			hex.append(twoDigitStringCaps);
		}
		return hex.toString();
	}
}
