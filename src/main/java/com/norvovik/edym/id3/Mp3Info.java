package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.FileUtil;
import com.norvovik.edym.metadata.LongPair;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;
import java.util.Locale;

/**
 * Utilities to compute MP3 info.
 * 
 */
final class Mp3Info {

	/**
	 * Reads the first two bytes and checks that they form a sync signal.
	 * 
	 * @param channel
	 *            the channel to read from
	 * @return {@code true} if the first two bytes start with an MP3 sync
	 *         signal
	 * @throws IOException
	 *             if any exception occurs reading from the file
	 */
	static boolean startsWithSync(ReadableByteChannel channel) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		boolean success = FileUtil.tryReadFully(channel, buffer);
		// A channel shorter than two bytes counts as having no sync.
		return success && isSyncAt(buffer);
	}

	/**
	 * Returns MP3 info through computation on a given MP3 file and a region of
	 * audio data to consider.
	 * 
	 * @param source
	 *            the MP3 file to read from
	 * @param audioData
	 *            the chunks of the file on which to perform computation
	 * @param optimistic
	 *            whether to scan all frames when the first frame has no frame
	 *            count header
	 * @return the MP3 info, or {@code null} if it cannot be determined
	 * @throws IOException
	 *             if any exception occurs reading from the file
	 */
	static Mp3Info probe(final FileChannel source, Iterable<LongPair> audioData,
			final boolean optimistic) throws IOException {
		// Holds the four-byte frame header; it is reused for every frame.
		final ByteBuffer BUFFER = ByteBuffer.allocate(4);
		long sampleCount = 0;
		boolean firstFrame = true;
		int firstSampleRate = -1;

		outer: for (Iterator<LongPair> iter = audioData.iterator(); iter.hasNext();) {
			LongPair region = iter.next();
			long location = region.getFirst();
			while (location < region.sum()) {
				source.position(location);
				BUFFER.clear();
				// A short read means the region ends here, so scanning moves on to the next
				// region.
				if (source.read(BUFFER) < BUFFER.capacity()) {
					continue outer;
				}
				BUFFER.flip();
				if (!isSyncAt(BUFFER)) {
					// Only the first frame may be preceded by junk; a lost sync later ends the
					// region.
					if (firstFrame) {
						// search for the first sync signal in the region
						ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(0x2000,
								region.getSecond()));
						source.position(location)
								.read(buffer);
						((Buffer) buffer).flip();
						boolean found = false;
						while (buffer.remaining() >= 2) {
							if (isSyncAt(buffer)) {
								location = region.getFirst() + buffer.position();
								found = true;
								break;
							}
							buffer.position(buffer.position() + 1);
						}
						if (!found) {
							return null;
						}
						BUFFER.clear();
						if (source.position(location)
								.read(BUFFER) < BUFFER.capacity()) {
							continue outer;
						}
						BUFFER.flip();
					} else {
						continue outer;
					}
				}

				// Bits 4-3 of the second byte choose the version; 01 is reserved and maps to null.
				Version version = Version.fromVersionBits((BUFFER.get(1) & 0x18) >>> 3);
				if (version == null) {
					return null;
				}
				// the layer bits must be 01
				if (((BUFFER.get(1) & 0x06) >>> 1) != 1) {
					return null;
				}
				// A clear protection bit means a 16-bit CRC follows the header, which has to be
				// skipped.
				boolean crc = (BUFFER.get(1) & 0x01) == 0;
				// Channel mode 3 is mono, which uses the shorter side information.
				boolean mono = (BUFFER.get(3) & 0xC0) >>> 6 == 3;
				// Moves past the CRC and side info to where a Xing or Info tag would begin.
				source.position(source.position() + (crc ? 2 : 0) + version.getSideInfoSize(mono));

				int sampleRate = version.sampleRates[(BUFFER.get(2) & 0x0C) >>> 2];
				if (sampleRate < 0) {
					return null;
				}

				// check the first frame for a frame count header
				if (firstFrame) {
					firstSampleRate = sampleRate;
					ByteBuffer xingBuffer = ByteBuffer.allocate(4);
					source.read(xingBuffer);
					((Buffer) xingBuffer).flip();
					// Xing and Info are both ASCII tags, so decoding them as UTF-8 is exact.
					String xingCheck = new String(xingBuffer.array(), "UTF-8");
					if (xingCheck.equals("Info") || xingCheck.equals("Xing")) {
						((Buffer) xingBuffer).clear();
						source.read(xingBuffer);
						((Buffer) xingBuffer).flip();
						// Flag bit 0 means a frame count field follows the flags.
						if ((xingBuffer.get(3) & 1) != 0) {
							// frames flag
							((Buffer) xingBuffer).clear();
							source.read(xingBuffer);
							((Buffer) xingBuffer).flip();
							// The sample count is the frame count times the samples per frame.
							sampleCount = xingBuffer.getInt()
									* version.samplesPerFrame;
							break outer;
						}
					}
					// If the first frame has no frame count, a full scan happens only in
					// optimistic mode.
					if (!optimistic) {
						return null;
					}
					firstFrame = false;
				}
				sampleCount += version.samplesPerFrame;

				int bitrate = (BUFFER.get(2) & 0xF0) >>> 4;
				int kbps = version.bitrates[bitrate];
				if (kbps < 0) {
					// invalid bitrate bits
					return null;
				}

				// Layer III frame length is kbps*1000*samples/8/sampleRate plus padding; 128 kbps
				// at 44100 Hz gives 417 or 418 bytes.
				int frameSize = kbps * version.samplesPerFrame * 1000 / 8;
				boolean padded = (BUFFER.get(2) & 0x02) != 0;
				frameSize /= sampleRate;
				frameSize += padded ? 1 : 0;
				location += frameSize;
			}
		}
		if (sampleCount <= 0) {
			return null;
		}
		// Dividing the sample count by the sample rate gives seconds.
		int durationMillis = (int) (sampleCount * 1000L / firstSampleRate);
		int sizeBytes = 0;
		for (LongPair pair : audioData) {
			sizeBytes += pair.getSecond();
		}
		// Bytes*8 per millisecond equals kilobits per second, rounded to nearest.
		int kbps = (int) (sizeBytes * 8.0 / durationMillis + 0.5d);
		return new Mp3Info(durationMillis, kbps);
	}

	private static boolean isSyncAt(ByteBuffer content) {
		// Gathers 8 bits of the first byte and the top 3 of the second; sync means all 11 are set.
		int frame = ((content.get(content.position()) & 0xFF) << 3) | ((content
				.get(content.position() + 1) & 0xE0) >>> 5);
		frame = ~frame & 0x7FF;
		return frame == 0;
	}

	private final int durationMillis;
	private final int kbps;

	private Mp3Info(int durationMillis, int kbps) {
		this.durationMillis = durationMillis;
		this.kbps = kbps;
	}

	@Override
	public String toString() {
		// Formats as minutes:seconds; minutes are not capped at 60.
		return String.format(Locale.ENGLISH, "MP3 %02d:%02d %d kbps",
				durationMillis / 60000, durationMillis / 1000 % 60, kbps);
	}

	public int getDurationMillis() {
		return durationMillis;
	}

	public int getKbps() {
		return kbps;
	}

	private enum Version {

		/**
		 * Tables are indexed by header bits; -1 marks free or invalid entries.
		 */
		VER_1(0x3, new int[] { -1, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192,
				224, 256, 320, -1 }, new int[] { 44100, 48000, 32000, -1 }, 17, 32,
				1152),

		VER_2(0x2, new int[] { -1, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144,
				160, -1 }, new int[] { 22050, 24000, 16000, -1 }, 9, 17, 576),

		VER_2_5(0x0, new int[] { -1, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128,
				144, 160, -1 }, new int[] { 11025, 12000, 8000, -1 }, 9, 17, 576);

		private final int versionBits;

		final int[] bitrates;

		final int[] sampleRates;

		private final int sideInfoMono;

		private final int sideInfoStereo;

		final int samplesPerFrame;

		Version(int versionBits, int[] bitrates, int[] sampleRates, int sideInfoMono,
				int sideInfoStereo, int samplesPerFrame) {
			this.versionBits = versionBits;
			this.bitrates = bitrates;
			this.sampleRates = sampleRates;
			this.sideInfoMono = sideInfoMono;
			this.sideInfoStereo = sideInfoStereo;
			this.samplesPerFrame = samplesPerFrame;
		}

		public int getSideInfoSize(boolean mono) {
			return mono ? sideInfoMono : sideInfoStereo;
		}

		public static Version fromVersionBits(int versionBits) {
			for (Version ver : values()) {
				if (ver.versionBits == versionBits) {
					return ver;
				}
			}
			return null;
		}
	}

}
