package com.norvovik.edym;

import android.content.Context;
import android.net.Uri;

import com.norvovik.edym.metadata.TagFile;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Builds small MP3 and M4A files byte by byte, independently of the app's writers, and opens them
 * the way the app does.
 */
final class MediaFiles {
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4, 5, 6};
    static final String WMP = "Windows Media Player 9 Series";

    private MediaFiles() {
    }

    /** Joins byte arrays, strings (one byte per char, ISO-8859-1) and integers (one byte each). */
    static byte[] cat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // A part that is not a byte[], String or Integer throws ClassCastException; an int
            // keeps only its low 8 bits, so 196 becomes $C4.
            byte[] bytes = part instanceof byte[] ? (byte[]) part : part instanceof String
                    ? ((String) part).getBytes(Charset.forName("ISO-8859-1")) : new byte[]{(byte) (int) (Integer) part};
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    static byte[] text(String s, String charset) {
        return s.getBytes(Charset.forName(charset));
    }

    static byte[] int32(long v) {
        // Big-endian, low 32 bits only.
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static byte[] int64(long v) {
        // The unsigned shift keeps sign bits out of the high half; 0x100000002 gives 00 00 00 01
        // 00 00 00 02.
        return cat(int32(v >>> 32), int32(v));
    }

    static byte[] syncsafe(int v) {
        // Seven bits per byte, so values up to 2^28 − 1; 300 becomes 00 00 02 2C.
        return new byte[]{(byte) (v >> 21 & 0x7F), (byte) (v >> 14 & 0x7F), (byte) (v >> 7 & 0x7F), (byte) (v & 0x7F)};
    }

    static long u32(byte[] b, int at) {
        // The first byte is widened to long, so a top bit of 1 gives up to 4294967295 rather than
        // a negative int.
        return (b[at] & 0xFFL) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    // ---- MP3 ----

    /** MPEG-1 Layer III frames, 128 kbps, 44.1 kHz, stereo, 417 bytes each; optionally a Xing frame count. */
    static byte[] mpegFrames(int count, boolean xing) {
        // 144 × 128000 / 44100 = 417.96, so an unpadded frame is 417 bytes.
        byte[] out = new byte[count * 417];
        for (int i = 0; i < out.length; i++) {
            // Filler is masked to 7 bits so it never holds $FF: there are no false sync words, and
            // unsync() leaves the audio unchanged.
            out[i] = (byte) ((i * 13 + 5) & 0x7F);
        }
        for (int f = 0; f < count; f++) {
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}, 0, out, f * 417, 4);
        }
        if (xing) {
            // In an MPEG-1 stereo frame the Xing header follows the 4-byte header and 32 bytes of
            // side info; flag 1 says only the frame count follows. A count of 0 makes the copy run
            // past the array.
            System.arraycopy(cat("Xing", int32(1), int32(count)), 0, out, 36, 12);
        }
        return out;
    }

    /** An ID3v2 frame: v2.3 has a plain size, v2.4 a synchsafe one. */
    static byte[] frame(int version, String id, int flags, Object... body) {
        byte[] data = cat(body);
        // The frame size excludes its own 10-byte header.
        return cat(id, version == 4 ? syncsafe(data.length) : int32(data.length), flags >> 8, flags & 0xFF, data);
    }

    /** Inserts $00 after each $FF that is followed by $00 or by $E0 or more. */
    static byte[] unsync(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
            // An $FF at the very end gets nothing inserted, as no byte follows it.
            if (data[i] == (byte) 0xFF && i + 1 < data.length && (data[i + 1] == 0 || (data[i + 1] & 0xE0) == 0xE0)) {
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    static byte[] id3(int version, int flags, int padding, byte[]... frames) {
        byte[] body = cat(cat((Object[]) frames), new byte[padding]);
        // The size covers frames and padding but not the 10-byte header.
        return cat("ID3", version, 0, flags, syncsafe(body.length), body);
    }

    /** An ID3v1.1 tag when track is above 0, else ID3v1. */
    static byte[] id3v1(String title, String artist, int track, int genre) {
        byte[] tag = new byte[128];
        System.arraycopy(cat("TAG"), 0, tag, 0, 3);
        // Each field takes as many bytes as the string has chars; beyond 30 they spill into the
        // next field.
        System.arraycopy(cat(title), 0, tag, 3, title.length());
        System.arraycopy(cat(artist), 0, tag, 33, artist.length());
        System.arraycopy(cat("Album One"), 0, tag, 63, 9);
        System.arraycopy(cat("2001"), 0, tag, 93, 4);
        System.arraycopy(cat("v1 note"), 0, tag, 97, 7);
        // Byte 125 stays $00, so a nonzero track makes this v1.1; tracks above 255 wrap.
        tag[126] = (byte) track;
        tag[127] = (byte) genre;
        return tag;
    }

    /** An ID3v2.3 tag with a frame of every kind a v2.3 tag can hold, and an unknown PRIV frame. */
    static byte[] id3v23(int padding) {
        // The first body byte of a text frame is its encoding: 0 with windows-1252 bytes exercises
        // the encoding passed to open(), 1 with Java's UTF-16 brings a big-endian BOM.
        return id3(3, 0, padding,
                frame(3, "TIT2", 0, 0, text("Caf\u00e9", "windows-1252")),
                frame(3, "TPE1", 0, 1, text("Ann/Bob", "UTF-16"), 0, 0),
                frame(3, "TALB", 0, 0, "Album"),
                frame(3, "TCON", 0, 0, "(17)Live"),
                frame(3, "TRCK", 0, 0, "3/12"),
                frame(3, "TBPM", 0, 0, "120"),
                frame(3, "TLAN", 0, 0, "eng"),
                frame(3, "TKEY", 0, 0, "Am"),
                frame(3, "TYER", 0, 0, "2004"),
                frame(3, "TDAT", 0, 0, "1507"),
                frame(3, "TIME", 0, 0, "1530"),
                frame(3, "TORY", 0, 0, "1999"),
                frame(3, "TXXX", 0, 0, "MOOD", 0, "calm"),
                frame(3, "COMM", 0, 0, "eng", 0, "Nice one"),
                frame(3, "USLT", 0, 0, "eng", 0, "La la"),
                frame(3, "WOAR", 0, "http://a.example"),
                frame(3, "WXXX", 0, 0, "Home", 0, "http://b.example"),
                frame(3, "APIC", 0, 0, "image/jpeg", 0, 3, "Front", 0, JPEG),
                frame(3, "PCNT", 0, int32(7)),
                frame(3, "POPM", 0, WMP, 0, 196, int32(5)),
                frame(3, "PRIV", 0, "owner", 0, 1, 2, 3));
    }

    /** An ID3v2.4 tag: UTF-8, UTF-16BE and UTF-16 text, $00-separated values and full dates. */
    static byte[] id3v24(int padding) {
        // The COMM description has a little-endian BOM and its text Java's big-endian one, so both
        // byte orders occur in one frame.
        return id3(4, 0, padding,
                frame(4, "TIT2", 0, 3, text("T\u00eftle", "UTF-8")),
                frame(4, "TPE1", 0, 3, "Ann", 0, "Bob"),
                frame(4, "TALB", 0, 2, text("\u0100lbum", "UTF-16BE")),
                frame(4, "TDRL", 0, 0, "2004-07-15"),
                frame(4, "TDOR", 0, 0, "1999-02"),
                frame(4, "COMM", 0, 1, "eng", 0xFF, 0xFE, 0, 1, 0, 0, text("Comment", "UTF-16")));
    }

    static byte[] mp3(byte[] tag, byte[] v1, boolean xing) {
        return cat(tag, mpegFrames(5, xing), v1);
    }

    // ---- MP4 ----

    static byte[] box(String type, Object... body) {
        byte[] data = cat(body);
        // The size counts the 8-byte header.
        return cat(int32(data.length + 8), type, data);
    }

    static byte[] full(String type, int version, int flags, Object... body) {
        // One version byte, then the 24-bit flags big-endian.
        return box(type, version, flags >> 16 & 0xFF, flags >> 8 & 0xFF, flags & 0xFF, cat(body));
    }

    /** An iTunes item holding one data box of the given type code, after the four locale bytes. */
    static byte[] item(String type, int dataType, Object... value) {
        return box(type, full("data", 0, dataType, int32(0), cat(value)));
    }

    static byte[] meta() {
        return full("meta", 0, 0, full("hdlr", 0, 0, int32(0), "mdir", "appl", new byte[8], 0), box("ilst",
                item("\u00a9nam", 1, "Title"),
                item("\u00a9ART", 1, "Ann/Bob"),
                item("\u00a9day", 1, "2004"),
                item("trkn", 0, 0, 0, 0, 3, 0, 12, 0, 0),
                item("gnre", 0, 0, 18),
                item("tmpo", 21, 0, 120),
                box("covr", full("data", 0, 13, int32(0), JPEG), full("data", 0, 14, int32(0), PNG)),
                box("----", full("mean", 0, 0, "com.apple.iTunes"), full("name", 0, 0, "Mood"),
                        full("data", 0, 1, int32(0), "calm"))));
    }

    static byte[] audio() {
        byte[] audio = new byte[2000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31 + 7);
        }
        return audio;
    }

    /** A movie box whose two chunk offsets, in stco or co64, are the given one and 1000 past it. */
    static byte[] moov(String offsets, long chunkOffset, int free) {
        // Any name other than "co64" gets 32-bit entries under that name.
        byte[] offset = offsets.equals("co64") ? cat(int64(chunkOffset), int64(chunkOffset + 1000))
                : cat(int32(chunkOffset), int32(chunkOffset + 1000));
        // mvhd version 0 holds two times, timescale 1000 and duration 1000, then 80 zero bytes.
        // The free box totals exactly free bytes, so free must be 0 or at least 8.
        return box("moov", full("mvhd", 0, 0, int32(0), int32(0), int32(1000), int32(1000), new byte[80]),
                box("trak", box("mdia", box("minf", box("stbl", full(offsets, 0, 0, int32(2), offset))))),
                box("udta", meta(), free > 0 ? box("free", new byte[free - 8]) : new byte[0]));
    }

    /**
     * ftyp, moov (with free space of the given size in udta, none if 0) and mdat; mdat comes
     * before moov when asked. The stco offset points at the mdat payload.
     */
    static byte[] m4a(int free, boolean mdatFirst) {
        byte[] ftyp = box("ftyp", "M4A ", int32(0), "M4A mp42isom");
        byte[] mdat = box("mdat", audio());
        if (mdatFirst) {
            // Here the payload follows ftyp (28 bytes) and the 8-byte mdat header, so the offset
            // is 36.
            return cat(ftyp, mdat, moov("stco", ftyp.length + 8, free));
        }
        // moov's size does not depend on the stco values, so a copy built with offset 0 gives its
        // length; the payload then starts at 28 (ftyp) plus that length plus the 8-byte mdat
        // header.
        return cat(ftyp, moov("stco", ftyp.length + moov("stco", 0, free).length + 8, free), mdat);
    }

    /**
     * ftyp, moov (co64), moof (tfhd with a base data offset), mdat and mfra (tfra, 64-bit, sizes
     * byte $15); co64 and tfhd point at the mdat payload, tfra at moof.
     */
    static byte[] fragmentedM4a() {
        byte[] ftyp = box("ftyp", "M4A ", int32(0), "M4A mp42isom");
        long moofAt = ftyp.length + moov("co64", 0, 0).length;
        // moof's length is likewise fixed whatever base offset it holds, so probing with 0 places
        // the audio just past moof and the mdat header.
        long audioAt = moofAt + box("moof", box("traf", full("tfhd", 0, 1, int32(1), int64(0)))).length + 8;
        byte[] moov = moov("co64", audioAt, 0);
        byte[] moof = box("moof", box("traf", full("tfhd", 0, 1, int32(1), int64(audioAt))));
        // Version 1 makes time and moof offset 64-bit; sizes byte $15 makes the traf, trun and
        // sample numbers 2 bytes each, hence the three 0, 1 pairs.
        byte[] mfra = box("mfra", full("tfra", 1, 0, int32(1), int32(0x15), int32(1),
                int64(0), int64(moofAt), 0, 1, 0, 1, 0, 1));
        return cat(ftyp, moov, moof, box("mdat", audio()), mfra);
    }

    /** The offset of the box at the given path of types; "meta" is read as a full box. */
    static int find(byte[] file, String... path) {
        int start = 0;
        int end = file.length;
        for (int level = 0; level < path.length; level++) {
            int at = start;
            while (!new String(file, at + 4, 4, Charset.forName("ISO-8859-1")).equals(path[level])) {
                // Siblings are walked by their size fields, never past the parent's end.
                at += (int) u32(file, at);
                if (at >= end) {
                    return -1;
                }
            }
            if (level == path.length - 1) {
                return at;
            }
            end = at + (int) u32(file, at);
            // Children start after the 8-byte header, or 12 in meta for its version and flags.
            start = at + (path[level].equals("meta") ? 12 : 8);
        }
        return -1;
    }

    static int indexOf(byte[] file, String text) {
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset.
        return new String(file, Charset.forName("ISO-8859-1")).indexOf(text);
    }

    static boolean regionEquals(byte[] file, long at, byte[] expected) {
        // A region running past the end is padded with zeros rather than throwing.
        return Arrays.equals(Arrays.copyOfRange(file, (int) at, (int) at + expected.length), expected);
    }

    // ---- files ----

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static File write(File dir, String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Detects the file's type and opens it as the app does, with pictures and windows-1252 text. */
    static TagFile open(File file) throws Exception {
        return open(file, "windows-1252");
    }

    static TagFile open(File file, String encoding) throws Exception {
        Uri uri = Uri.fromFile(file);
        return FileType.detect(context(), uri).open(context(), uri, true, encoding);
    }
}
