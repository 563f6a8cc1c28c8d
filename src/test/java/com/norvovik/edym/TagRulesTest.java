/*
 * Tests the low-level tag rules that the tag jobs rely on. The ID3v2 tests cover unsynchronisation
 * and size decoding, text encodings and terminators, and conversion of dates when writing ID3v2.3.
 * The MP4 tests cover chunk-offset shifting, 64-bit box sizes and an edit made while a save runs.
 * Further tests cover failure on truncated, unknown or malformed input. Each test builds raw bytes
 * with the statically imported MediaFiles helpers, writes them to a temporary folder through file,
 * opens the file and asserts on the parsed tag or on the saved bytes. Robolectric supplies Android
 * logging through ShadowLog, and two of the writing tests first set shared preferences through
 * TagFilesTest.prefs.
 */
package com.norvovik.edym;

import static com.norvovik.edym.MediaFiles.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

import com.norvovik.edym.box.Mp4Exception;
import com.norvovik.edym.id3.FrameId;
import com.norvovik.edym.id3.Id3Tag;
import com.norvovik.edym.id3.Mp3Document;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.metadata.UnsupportedFeatureException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/** The rules the tag jobs rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class TagRulesTest {
    /**
     * Gives each test a fresh directory that is removed afterwards, so the names "a.mp3" and
     * "b.mp3" can be reused in every test without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, byte[] content) throws Exception {
        return write(tmp.getRoot(), name, content);
    }

    /**
     * The cast holds only for files that open reads as MP3; any other file would fail here with
     * ClassCastException rather than in an assertion.
     */
    private static Id3Tag tagOf(File file) throws Exception {
        return ((Mp3Document) open(file)).getId3v2Tag();
    }

    @Test
    public void undoesUnsynchronisationAndReadsSynchsafeSizes() throws Exception {
        // ID3v2.3: the whole tag is unsynchronised; frame sizes are plain (240 > 127)
        byte[] picture = cat(JPEG, new byte[231]);
        byte[] body = unsync(cat(frame(3, "TIT2", 0, 0, "a\u00ff\u00ff"),
                frame(3, "APIC", 0, 0, "image/jpeg", 0, 3, 0, picture)));
        // Version 3, revision 0, header flag $80 (whole-tag unsynchronisation), and a synchsafe
        // size that covers the body plus 300 zero bytes of padding, which the reader must treat as
        // the end of the frames.
        Id3Tag v23 = tagOf(file("a.mp3", mp3(cat("ID3", 3, 0, 0x80, syncsafe(body.length + 300), body, new byte[300]),
                new byte[0], false)));
        assertEquals(singletonList("a\u00ff\u00ff"), v23.getTextFrames().get(FrameId.TIT2).getValues());
        assertArrayEquals(picture, v23.getPictures().values().iterator().next().getData());

        // ID3v2.4: a frame unsynchronised on its own, with a data length; synchsafe frame sizes
        char[] longTitle = new char[200];
        // 200 characters push the TIT2 size past 127, where synchsafe and plain sizes differ. For
        // example, 201 is stored as $00 $00 $01 $49, which read as a plain integer would be 329.
        Arrays.fill(longTitle, 't');
        byte[] apic = cat(0, "image/png", 0, 3, 0, JPEG);
        // In ID3v2.4, frame flag $0002 marks unsynchronisation and $0001 marks a data length
        // indicator. APIC uses both, with its synchsafe length first, while PRIV is unsynchronised
        // with no length. TALB comes last, so it is read correctly only if the reader steps past
        // frames whose stored size differs from their decoded size.
        Id3Tag v24 = tagOf(file("b.mp3", mp3(id3(4, 0, 300, frame(4, "TIT2", 0, 0, new String(longTitle)),
                frame(4, "APIC", 0x0003, syncsafe(apic.length), unsync(apic)),
                frame(4, "PRIV", 0x0002, unsync(cat("o", 0, JPEG))), frame(4, "TALB", 0, 0, "Album")), new byte[0], false)));
        assertEquals(singletonList(new String(longTitle)), v24.getTextFrames().get(FrameId.TIT2).getValues());
        // The MIME type in apic says PNG while the data is JPEG, and only the data bytes are
        // compared.
        assertArrayEquals(JPEG, v24.getPictures().values().iterator().next().getData());
        assertEquals(singletonList("Album"), v24.getTextFrames().get(FrameId.TALB).getValues());
    }

    @Test
    public void writesALinkedPictureBackAsItsLink() throws Exception {
        TagFilesTest.prefs(false, "2.3", true);
        // In ID3v2, the MIME type "-->" means the picture data is a URL to the image rather than
        // image bytes.
        byte[] link = frame(3, "APIC", 0, 0, "-->", 0, 3, "Front", 0, "http://a.example/c.jpg");
        File f = file("a.mp3", mp3(id3(3, 0, 0, link), new byte[0], false));
        TagFile mp3 = open(f);
        // Editing the title forces a full rewrite, so the linked APIC frame must pass through the
        // writer.
        mp3.setValues(TagKeyword.TITLE, singletonList("New"));
        mp3.write();
        byte[] saved = read(f);
        // The saved bytes from the first "APIC" must equal the original frame, so the link is
        // written back as the same URL frame.
        assertTrue(regionEquals(saved, indexOf(saved, "APIC"), link));
    }

    @Test
    public void readsTextInEachEncodingUpToItsTerminator() throws Exception {
        Id3Tag v24 = tagOf(file("a.mp3", mp3(id3v24(0), new byte[0], false)));
        assertEquals(singletonList("T\u00eftle"), v24.getTextFrames().get(FrameId.TIT2).getValues());
        assertEquals(singletonList("\u0100lbum"), v24.getTextFrames().get(FrameId.TALB).getValues());
        // UTF-16 description "\u0100" (bytes $00 $01 after the BOM) ends at $00 $00 on an even offset
        assertEquals("Comment", v24.getComments().get("ENG-\u0100").getText());

        // The single-byte title $E0 $E1 decodes through the charset passed to open: windows-1251
        // gives Cyrillic letters, and windows-1252 gives accented Latin letters.
        File single = file("b.mp3", mp3(id3(3, 0, 0, frame(3, "TIT2", 0, 0, 0xE0, 0xE1)), new byte[0], false));
        assertEquals(singletonList("\u0430\u0431"), open(single, "windows-1251").getValues(TagKeyword.TITLE));
        assertEquals(singletonList("\u00e0\u00e1"), open(single, "windows-1252").getValues(TagKeyword.TITLE));
        // Other taggers end the last string of a frame with its terminator too.
        File comm = file("c.mp3", mp3(id3(3, 0, 0, frame(3, "COMM", 0, 0, "eng", 0, "hello comment", 0)), new byte[0], false));
        // The trailing $00 must end the text and must not add an empty second value, so the list
        // holds exactly one item.
        assertEquals(singletonList("hello comment"), open(comm).getValues(TagKeyword.COMMENT));
    }

    @Test
    public void convertsFullDatesToId3v23YearAndDayMonth() throws Exception {
        TagFilesTest.prefs(true, "2.3", false);
        File f = file("a.mp3", mp3(id3v24(0), new byte[0], false));
        // The file is written with no edits, so this save only converts the ID3v2.4 tag to ID3v2.3
        // under the preferences set above.
        open(f).write();
        Id3Tag v23 = tagOf(f);
        assertEquals(singletonList("2004"), v23.getTextFrames().get(FrameId.TYER).getValues());
        // ID3v2.3 TDAT holds the day and month as DDMM, so "1507" is 15 July, split from the full
        // v2.4 date whose year went into TYER.
        assertEquals(singletonList("1507"), v23.getTextFrames().get(FrameId.TDAT).getValues());
        assertEquals(singletonList("1999"), v23.getTextFrames().get(FrameId.TORY).getValues());
        // TDRL exists only in ID3v2.4 and is dropped rather than carried over.
        assertFalse(v23.getTextFrames().containsKey(FrameId.TDRL));
        assertEquals(asList("Ann", "Bob"), v23.getTextFrames().get(FrameId.TPE1).getValues());
    }

    @Test
    public void shiftsOnlyOffsetsPastTheMovieBox() throws Exception {
        byte[] original = m4a(0, true);
        File f = file("a.m4a", original);
        TagFile mp4 = open(f);
        mp4.setValues(TagKeyword.TITLE, singletonList("A longer title than before"));
        mp4.write();
        byte[] saved = read(f);
        assertTrue(saved.length > original.length);
        // An stco box has an 8-byte header, 4 bytes of version and flags, and a 4-byte entry
        // count, so offset +16 holds the first chunk offset.
        long chunk = u32(saved, find(saved, "moov", "trak", "mdia", "minf", "stbl", "stco") + 16);
        // The first chunk offset still equals its old value, the position of the audio just past
        // the original mdat header. The audio lies before the grown movie box, so shifting this
        // offset by the growth would point at the wrong bytes.
        assertEquals(find(original, "mdat") + 8, chunk);
        assertTrue(regionEquals(saved, chunk, audio()));
    }

    @Test
    public void keepsA64BitBoxSizeWhenSaving() throws Exception {
        byte[] ftyp = box("ftyp", "M4A ", int32(0), "M4A mp42isom");
        byte[] moov = moov("stco", ftyp.length + moov("stco", 0, 0).length + 16, 0);
        // Size field 1 means a 64-bit size follows the type, so this mdat header is 16 bytes and
        // the audio starts 16 bytes after the box.
        File f = file("a.m4a", cat(ftyp, moov, int32(1), "mdat", int64(16 + audio().length), audio()));
        TagFile mp4 = open(f);
        mp4.setValues(TagKeyword.TITLE, singletonList("A longer title than before"));
        mp4.write();
        byte[] saved = read(f);
        long chunk = u32(saved, find(saved, "moov", "trak", "mdia", "minf", "stbl", "stco") + 16);
        // The chunk offset must be 16 past the new mdat start. Rewriting the header as a 32-bit
        // size would shrink it to 8 bytes and leave the offset 8 bytes off.
        assertEquals(find(saved, "mdat") + 16, chunk);
        assertTrue(regionEquals(saved, chunk, audio()));
    }

    @Test
    public void keepsAnEditMadeWhileAnMp4IsSaved() throws Exception {
        File f = file("a.m4a", m4a(1024, false));
        TagFile.Source plain = TagFile.fileSource(f);
        TagFile[] mp4 = new TagFile[1];
        // The editor sets a value on its own thread while the save writes the file.
        mp4[0] = FileType.MP4.readMetadata(context(), new TagFile.Source() {
            @Override
            public FileInputStream openInputStream() throws FileNotFoundException {
                return plain.openInputStream();
            }

            @Override
            public FileChannel openChannel(boolean truncate) throws IOException {
                Thread editor = new Thread(() -> mp4[0].setValues(TagKeyword.ALBUM, singletonList("Edited")));
                editor.start();
                try {
                    // Joining makes the edit finish before the channel is returned, so the test
                    // does not race.
                    editor.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return plain.openChannel(truncate);
            }

            @Override
            public String getPath() {
                return plain.getPath();
            }
        }, true, "windows-1252");
        mp4[0].setValues(TagKeyword.TITLE, singletonList("Saved"));
        mp4[0].write();
        assertEquals(singletonList("Edited"), mp4[0].getValues(TagKeyword.ALBUM));
        // The album edit arrived during the save and was not written, so the document must still
        // report unsaved edits, while the title reached the file.
        assertTrue(mp4[0].hasUnsavedEdits());
        assertEquals(singletonList("Saved"), open(f).getValues(TagKeyword.TITLE));
    }

    @Test
    public void failsOnTruncatedHeaders() throws Exception {
        try {
            // The header declares a 1000-byte tag, but only part of a frame header follows, so
            // reading must end in EOFException rather than return a partial tag.
            open(file("a.mp3", cat("ID3", 3, 0, 0, syncsafe(1000), "TIT2", 0, 0)));
            fail();
        } catch (EOFException expected) {
        }
        byte[] m4a = m4a(0, false);
        try {
            // find gives a box's start, so cutting at +4 keeps mdat's size field but drops its
            // type.
            open(file("a.m4a", Arrays.copyOf(m4a, find(m4a, "mdat") + 4)));
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void skipsAndReportsAFrameWithAnUnknownEncoding() throws Exception {
        // Clearing the log makes get(0) below the entry written by this test.
        ShadowLog.clear();
        // Encoding byte 5 is outside ID3v2's 0 to 3, while the TALB frame after it is valid.
        TagFile mp3 = open(file("a.mp3", mp3(id3(3, 0, 0, frame(3, "TIT2", 0, 5, "x"), frame(3, "TALB", 0, 0, "Album")),
                new byte[0], false)));
        assertTrue(mp3.getValues(TagKeyword.TITLE).isEmpty());
        assertEquals(singletonList("Album"), mp3.getValues(TagKeyword.ALBUM));
        // The bad frame is skipped, reading goes on with TALB, and the error is logged under this
        // tag with its message.
        assertEquals("Invalid encoding: 5", ShadowLog.getLogsForTag("FirebaseCrash").get(0).throwable.getMessage());
    }

    @Test(expected = UnsupportedFeatureException.class)
    public void refusesAnUnknownId3VersionStrictly() throws Exception {
        // Major version byte 5 must be refused with UnsupportedFeatureException instead of being
        // parsed with some other version's layout.
        open(file("a.mp3", mp3(cat("ID3", 5, 0, 0, syncsafe(10), new byte[10]), new byte[0], false)));
    }

    @Test(expected = Mp4Exception.class)
    public void refusesABoxOverrunningItsParent() throws Exception {
        byte[] m4a = m4a(0, false);
        int udta = find(m4a, "moov", "udta");
        // Adds 16 to udta's 32-bit size, so the box claims more bytes than it holds, and the test
        // expects this to overrun moov.
        System.arraycopy(int32(u32(m4a, udta) + 16), 0, m4a, udta, 4);
        open(file("a.m4a", m4a));
    }
}
