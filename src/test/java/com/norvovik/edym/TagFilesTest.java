/*
 * Robolectric tests of MP3 and MP4 tag handling, driven through FileType exactly as the app opens
 * files. Each test builds a file byte by byte with MediaFiles, writes it into a fresh temporary
 * folder, and opens it with open(). It then checks the values read, or edits and writes the tag
 * and inspects the saved bytes directly. For MP4 that means following box paths to chunk and
 * fragment offsets and checking that the audio payload still sits where they point. Settings in
 * the default SharedPreferences (unicode, ID3v2 version, keep version, MP3 scan) change how files
 * are opened and written, so a test commits the ones it depends on before opening.
 */
package com.norvovik.edym;

import static com.norvovik.edym.MediaFiles.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

import android.net.Uri;
import android.preference.PreferenceManager;

import com.norvovik.edym.box.Mp4Tags;
import com.norvovik.edym.id3.FrameId;
import com.norvovik.edym.id3.Id3Tag;
import com.norvovik.edym.id3.Id3Version;
import com.norvovik.edym.id3.Id3v1Revision;
import com.norvovik.edym.id3.Mp3Document;
import com.norvovik.edym.id3.TextFrame;
import com.norvovik.edym.id3.TimeFrame;
import com.norvovik.edym.metadata.LongPair;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The jobs of the tag libraries, each run from FileType on files made by MediaFiles. */
@RunWith(RobolectricTestRunner.class)
public class TagFilesTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards, so the reuse of names such as
     * a.mp3 across tests does not collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the bytes under the test's temporary root and returns the file for open() and read().
     */
    private File file(String name, byte[] content) throws Exception {
        return write(tmp.getRoot(), name, content);
    }

    /**
     * Commits the three ID3 write settings at once; commit is synchronous, so the next open or
     * write already sees them.
     */
    static void prefs(boolean unicode, String version, boolean preserve) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("unicode_tags", unicode)
                .putString("id3v2_version", version).putBoolean("preserve_id3_version", preserve).commit();
    }

    /**
     * Track 7 is above 0, so this is an ID3v1.1 tag; genre 17 is expected to read back as Rock.
     */
    private static byte[] v11() {
        return id3v1("V1 Title", "V1 Artist", 7, 17);
    }

    /** The encoding byte of the first frame with the given ID in a written tag. */
    private static int encodingOf(byte[] file, String id) {
        // indexOf decodes as ISO-8859-1, so string positions equal byte positions; a frame header
        // is 10 bytes (ID, size, two flag bytes), so +10 is the first body byte, the text
        // encoding. Only the first occurrence of the ID anywhere in the file is found.
        return file[indexOf(file, id) + 10];
    }

    @Test
    public void detectsTypesByContent() throws Exception {
        // Detection goes by content, not by name: MP3 bytes named .m4a and MP4 bytes named .mp3
        // are still recognised, bare MPEG frames without a tag count as MP3, and a RIFF header
        // yields null.
        assertEquals(FileType.MP3, FileType.detect(context(), Uri.fromFile(file("a.m4a", mp3(id3v23(0), new byte[0], false)))));
        assertEquals(FileType.MP3, FileType.detect(context(), Uri.fromFile(file("b", mpegFrames(2, false)))));
        assertEquals(FileType.MP4, FileType.detect(context(), Uri.fromFile(file("c.mp3", m4a(0, false)))));
        assertNull(FileType.detect(context(), Uri.fromFile(file("d.mp3", cat("RIFF", new byte[40])))));
    }

    @Test
    public void opensMp3WithEveryFrameKindId3v11AndMpegInfo() throws Exception {
        // The 100 padding bytes are part of tag.length, so the audio region checked below starts
        // after them.
        byte[] tag = id3v23(100);
        Mp3Document mp3 = (Mp3Document) open(file("a.mp3", mp3(tag, v11(), true)));
        Id3Tag id3 = mp3.getId3v2Tag();
        assertEquals(Id3Version.ID3V23, id3.getVersion());
        Map<FrameId, TextFrame> text = id3.getTextFrames();
        assertEquals(singletonList("Caf\u00e9"), text.get(FrameId.TIT2).getValues());
        assertEquals(asList("Ann", "Bob"), text.get(FrameId.TPE1).getValues());
        // TCON "(17)Live" is expected to become two values: the numbered genre as its name, then
        // the refinement.
        assertEquals(asList("Rock", "Live"), text.get(FrameId.TCON).getValues());
        assertEquals(singletonList("3/12"), text.get(FrameId.TRCK).getValues());
        assertEquals(singletonList("120"), text.get(FrameId.TBPM).getValues());
        assertEquals(singletonList("eng"), text.get(FrameId.TLAN).getValues());
        assertEquals(singletonList("Am"), text.get(FrameId.TKEY).getValues());
        // TYER alone fills only the year of the time value; the missing fields print as xx.
        assertEquals("2004-xx-xx xx:xx:xx", ((TimeFrame) text.get(FrameId.TYER)).getTime().toString());
        assertEquals(singletonList("1507"), text.get(FrameId.TDAT).getValues());
        assertEquals(singletonList("1530"), text.get(FrameId.TIME).getValues());
        assertEquals("1999-xx-xx xx:xx:xx", ((TimeFrame) text.get(FrameId.TORY)).getTime().toString());
        // Comments and lyrics are looked up by a key; language eng with an empty description is
        // expected to give "ENG-".
        assertEquals("Nice one", id3.getComments().get("ENG-").getText());
        assertEquals("La la", id3.getLyrics().get("ENG-").getText());
        assertEquals(196, id3.getPopularimeters().get(WMP).getRating());
        assertArrayEquals(JPEG, id3.getPictures().values().iterator().next().getData());

        assertEquals(Id3v1Revision.ID3V11, mp3.getId3v1Tag().getVersion());
        assertEquals("V1 Title", mp3.getId3v1Tag().getValueString(TagKeyword.TITLE));
        assertEquals("7", mp3.getId3v1Tag().getValueString(TagKeyword.TRACK_NUMBER));
        assertEquals("Rock", mp3.getId3v1Tag().getValueString(TagKeyword.GENRE));
        // One region: it starts right after the ID3v2 tag, padding included, and spans 5 × 417 =
        // 2085 bytes of frames; the trailing 128-byte ID3v1 tag is left out.
        assertEquals(singletonList(new LongPair(tag.length, 5 * 417)), mp3.getRegions());
        // Xing frame count: 5 frames of 1152 samples at 44.1 kHz
        assertEquals(130, mp3.getDurationMillis());
        assertEquals(128, mp3.getBitrate());

        File noXing = file("b.mp3", mp3(id3v24(0), new byte[0], false));
        // This file has no Xing frame and scan_mp3 is still off, so the duration is reported as
        // -1; after scan_mp3 is turned on, counting the frames gives the same 130 ms.
        assertEquals(-1, open(noXing).getDurationMillis());
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("scan_mp3", true).commit();
        Mp3Document scanned = (Mp3Document) open(noXing);
        assertEquals(Id3Version.ID3V24, scanned.getId3v2Tag().getVersion());
        assertEquals(asList("Ann", "Bob"), scanned.getValues(TagKeyword.ARTIST));
        // In the v2.4 tag the year comes from TDRL and keeps the full date.
        assertEquals(singletonList("2004-07-15"), scanned.getValues(TagKeyword.YEAR));
        assertNull(scanned.getId3v1Tag());
        assertEquals(130, scanned.getDurationMillis());
        assertEquals(128, scanned.getBitrate());
    }

    @Test
    public void opensMp4ValuesCoverDurationAndBitrate() throws Exception {
        Mp4Tags mp4 = (Mp4Tags) open(file("a.m4a", m4a(0, false)));
        assertEquals(singletonList("Title"), mp4.getValues(TagKeyword.TITLE));
        assertEquals(asList("Ann", "Bob"), mp4.getValues(TagKeyword.ARTIST));
        assertEquals(singletonList("2004"), mp4.getValues(TagKeyword.YEAR));
        // trkn data 0,0,0,3,0,12,0,0 holds track 3 of 12 in two-byte fields, read as "3/12".
        assertEquals(singletonList("3/12"), mp4.getValues(TagKeyword.TRACK_NUMBER));
        assertEquals(singletonList("Rock"), mp4.getValues(TagKeyword.GENRE));
        assertEquals(singletonList("120"), mp4.getValues(TagKeyword.TEMPO));
        // The freeform "----" item named Mood supplies the MOOD keyword.
        assertEquals(singletonList("calm"), mp4.getValues(TagKeyword.MOOD));
        List<String> covers = new ArrayList<>(mp4.getPictureKeys());
        assertEquals(2, covers.size());
        assertArrayEquals(JPEG, mp4.getPicture(covers.get(0)).getData());
        assertArrayEquals(PNG, mp4.getPicture(covers.get(1)).getData());
        // mvhd holds timescale 1000 and duration 1000, giving 1000 ms; the 2000-byte mdat payload
        // over 1 s is 16000 bit/s, reported as 16.
        assertEquals(1000, mp4.getDurationMillis());
        assertEquals(16, mp4.getBitrate());
    }

    @Test
    public void readsAndEditsValuesByKeyword() throws Exception {
        TagFile mp3 = open(file("a.mp3", mp3(id3v23(0), new byte[0], false)));
        // Several values are joined with "; " into one string.
        assertEquals("Ann; Bob", mp3.getValueString(TagKeyword.ARTIST));
        // acceptsValues only checks the format; it does not change the tag, so hasUnsavedEdits is
        // still false after these calls.
        assertTrue(mp3.acceptsValues(TagKeyword.TRACK_NUMBER, singletonList("4/12")));
        assertFalse(mp3.acceptsValues(TagKeyword.TRACK_NUMBER, singletonList("four")));
        assertFalse(mp3.acceptsValues(TagKeyword.YEAR, singletonList("abcd")));
        assertFalse(mp3.hasUnsavedEdits());
        mp3.setValues(TagKeyword.TITLE, singletonList("New"));
        mp3.setValues(TagKeyword.COMMENT, singletonList("Hi"));
        mp3.setValues(TagKeyword.RATING, singletonList("200"));
        mp3.clearKeyword(TagKeyword.ALBUM);
        assertEquals(singletonList("New"), mp3.getValues(TagKeyword.TITLE));
        assertEquals(singletonList("Hi"), mp3.getValues(TagKeyword.COMMENT));
        assertEquals(singletonList("200"), mp3.getValues(TagKeyword.RATING));
        assertEquals(Collections.emptyList(), mp3.getValues(TagKeyword.ALBUM));
        assertTrue(mp3.hasUnsavedEdits());
        // Edits are held in memory until write; discardEdits restores the values read from the
        // file, so the cleared album returns.
        mp3.discardEdits();
        assertFalse(mp3.hasUnsavedEdits());
        assertEquals(singletonList("Album"), mp3.getValues(TagKeyword.ALBUM));

        TagFile mp4 = open(file("a.m4a", m4a(0, false)));
        assertEquals("Ann; Bob", mp4.getValueString(TagKeyword.ARTIST));
        assertTrue(mp4.acceptsValues(TagKeyword.YEAR, singletonList("2010")));
        assertFalse(mp4.acceptsValues(TagKeyword.TRACK_NUMBER, singletonList("x")));
        mp4.setValues(TagKeyword.TITLE, singletonList("New"));
        mp4.setValues(TagKeyword.GENRE, singletonList("Jazz"));
        mp4.setValues(TagKeyword.TRACK_NUMBER, singletonList("4/10"));
        // A keyword the file never had can be set as well.
        mp4.setValues(TagKeyword.CONDUCTOR, singletonList("Carl"));
        mp4.clearKeyword(TagKeyword.MOOD);
        assertEquals(singletonList("New"), mp4.getValues(TagKeyword.TITLE));
        assertEquals(singletonList("Jazz"), mp4.getValues(TagKeyword.GENRE));
        assertEquals(singletonList("4/10"), mp4.getValues(TagKeyword.TRACK_NUMBER));
        assertEquals(singletonList("Carl"), mp4.getValues(TagKeyword.CONDUCTOR));
        // After clearKeyword the joined string is null, while getValues gives an empty list, as
        // for the MP3 album above.
        assertNull(mp4.getValueString(TagKeyword.MOOD));
        assertTrue(mp4.hasUnsavedEdits());
        mp4.discardEdits();
        assertFalse(mp4.hasUnsavedEdits());
        assertEquals(singletonList("Rock"), mp4.getValues(TagKeyword.GENRE));
    }

    @Test
    public void listsGetsImportsAndRemovesPictures() throws Exception {
        // The same picture steps run on both formats through the TagFile interface.
        for (TagFile tag : Arrays.asList(open(file("a.mp3", mp3(id3v23(0), new byte[0], false))),
                open(file("a.m4a", m4a(0, false))))) {
            String first = tag.getPictureKeys().iterator().next();
            assertArrayEquals(JPEG, tag.getPicture(first).getData());
            // addPicture returns the key under which the picture is stored. The second payload
            // differs from the first because Arrays.copyOf zero-pads PNG to 20 bytes.
            String png = tag.addPicture(PNG, "image/png");
            String other = tag.addPicture(Arrays.copyOf(PNG, 20), "image/png");
            assertTrue(tag.getPictureKeys().containsAll(asList(first, png, other)));
            assertArrayEquals(PNG, tag.getPicture(png).getData());
            tag.removePicture(first);
            assertFalse(tag.getPictureKeys().contains(first));
            assertEquals(png, tag.getPicture(png).getKey());
        }
    }

    @Test
    public void savesMp3AsId3v23ByRewritingWithoutUnicode() throws Exception {
        // Unicode off and version 2.4, but keep version on, so the v2.3 tag is expected to stay
        // v2.3.
        prefs(false, "2.4", true);
        File f = file("a.mp3", mp3(id3v23(0), v11(), false));
        TagFile mp3 = open(f);
        mp3.setValues(TagKeyword.TITLE, singletonList("Neu"));
        mp3.write();
        byte[] saved = read(f);
        // TPE1 was UTF-16 (encoding 1) in the source tag; with Unicode off it is rewritten with
        // encoding 0.
        assertEquals(0, encodingOf(saved, "TPE1"));
        Mp3Document reopened = (Mp3Document) open(f);
        assertEquals(Id3Version.ID3V23, reopened.getId3v2Tag().getVersion());
        // Writing also dropped the ID3v1 tag that was at the end of the file.
        assertNull(reopened.getId3v1Tag());
        assertEquals(singletonList("Neu"), reopened.getValues(TagKeyword.TITLE));
        assertEquals(asList("Ann", "Bob"), reopened.getValues(TagKeyword.ARTIST));
        assertEquals(singletonList("2004"), reopened.getValues(TagKeyword.YEAR));
        assertEquals(singletonList("Nice one"), reopened.getValues(TagKeyword.COMMENT));
        assertEquals(1, reopened.getRegions().size());
        // Nothing follows the frames any more, so the audio starts exactly 2085 bytes before the
        // end of the file.
        assertEquals(saved.length - 5 * 417, reopened.getRegions().get(0).getFirst());
        assertTrue(regionEquals(saved, saved.length - 5 * 417, mpegFrames(5, false)));
    }

    @Test
    public void savesMp3AsId3v24InPlaceWithUnicode() throws Exception {
        // Unicode on, version 2.4, keep version off: the v2.3 tag is upgraded. The 400 padding
        // bytes let the new tag fit in place, so the file length stays the same.
        prefs(true, "2.4", false);
        byte[] original = mp3(id3v23(400), new byte[0], false);
        File f = file("a.mp3", original);
        TagFile mp3 = open(f);
        mp3.setValues(TagKeyword.TITLE, singletonList("Nov\u00fd \u263a"));
        // Before writing, YEAR already combines TYER 2004 with TDAT 1507 (day 15, month 07) into
        // 2004-07-15.
        assertEquals(singletonList("2004-07-15"), mp3.getValues(TagKeyword.YEAR));
        mp3.write();
        byte[] saved = read(f);
        assertEquals(original.length, saved.length);
        assertTrue(regionEquals(saved, original.length - 5 * 417, mpegFrames(5, false)));
        // Encoding byte 3 is UTF-8, applied to text frames and to TXXX and WXXX descriptions
        // alike.
        assertEquals(3, encodingOf(saved, "TIT2"));
        assertEquals(3, encodingOf(saved, "TXXX"));
        assertTrue(regionEquals(saved, indexOf(saved, "WXXX") + 10, cat(3, "Home", 0, "http://b.example")));
        // The v2.4 output keeps no TYER frame, yet the full date still reads back below.
        assertEquals(-1, indexOf(saved, "TYER"));
        Mp3Document reopened = (Mp3Document) open(f);
        assertEquals(Id3Version.ID3V24, reopened.getId3v2Tag().getVersion());
        assertEquals(singletonList("Nov\u00fd \u263a"), reopened.getValues(TagKeyword.TITLE));
        assertEquals(asList("Ann", "Bob"), reopened.getValues(TagKeyword.ARTIST));
        assertEquals(asList("Rock", "Live"), reopened.getValues(TagKeyword.GENRE));
        assertEquals(singletonList("2004-07-15"), reopened.getValues(TagKeyword.YEAR));
        // The POPM rating 196 comes back as the RATING value.
        assertEquals(singletonList("196"), reopened.getValues(TagKeyword.RATING));
        assertArrayEquals(JPEG, reopened.getPicture(reopened.getPictureKeys().iterator().next()).getData());
    }

    @Test
    public void savesMp4InPlaceWhenFreeSpaceAllows() throws Exception {
        // 1024 bytes of free space inside udta absorb the longer title, so the file length and the
        // stco chunk offset stay the same.
        byte[] original = m4a(1024, false);
        File f = file("a.m4a", original);
        TagFile mp4 = open(f);
        mp4.setValues(TagKeyword.TITLE, singletonList("A longer title than before"));
        mp4.write();
        byte[] saved = read(f);
        assertEquals(original.length, saved.length);
        // In stco the first offset sits at +16: 8 header bytes, 4 for version and flags, 4 for the
        // entry count.
        assertEquals(u32(original, find(original, "moov", "trak", "mdia", "minf", "stbl", "stco") + 16),
                u32(saved, find(saved, "moov", "trak", "mdia", "minf", "stbl", "stco") + 16));
        // The mdat payload begins 8 bytes into the box, after its size and type.
        assertTrue(regionEquals(saved, find(saved, "mdat") + 8, audio()));
        TagFile reopened = open(f);
        assertEquals(singletonList("A longer title than before"), reopened.getValues(TagKeyword.TITLE));
        assertEquals(asList("Ann", "Bob"), reopened.getValues(TagKeyword.ARTIST));
        assertEquals(2, reopened.getPictureKeys().size());
    }

    @Test
    public void savesMp4ThroughTempFileShiftingChunkOffsets() throws Exception {
        // Without free space the larger moov, which sits before mdat, pushes the audio back, so
        // both chunk offsets must grow by the same amount.
        byte[] original = m4a(0, false);
        File f = file("a.m4a", original);
        TagFile mp4 = open(f);
        mp4.setValues(TagKeyword.TITLE, singletonList("A longer title than before"));
        mp4.setValues(TagKeyword.TRACK_NUMBER, singletonList("5/9"));
        mp4.setValues(TagKeyword.TEMPO, singletonList("99"));
        mp4.setValues(TagKeyword.GENRE, singletonList("Jazz"));
        mp4.setValues(TagKeyword.CONDUCTOR, singletonList("Carl"));
        mp4.write();
        byte[] saved = read(f);
        assertTrue(saved.length > original.length);
        int stco = find(saved, "moov", "trak", "mdia", "minf", "stbl", "stco");
        long chunk = u32(saved, stco + 16);
        assertEquals(find(saved, "mdat") + 8, chunk);
        // moov() writes the second chunk offset as 1000 past the first, and the shift must keep
        // that gap.
        assertEquals(chunk + 1000, u32(saved, stco + 20));
        assertTrue(regionEquals(saved, chunk, audio()));
        TagFile reopened = open(f);
        // Every keyword read after reopening must equal the in-memory values after the edits, so
        // the write neither loses nor alters any field.
        for (TagKeyword keyword : TagKeyword.values()) {
            assertEquals(keyword.name(), mp4.getValues(keyword), reopened.getValues(keyword));
        }
        assertEquals(singletonList("5/9"), reopened.getValues(TagKeyword.TRACK_NUMBER));
        assertEquals(singletonList("Carl"), reopened.getValues(TagKeyword.CONDUCTOR));
    }

    @Test
    public void savesFragmentedMp4ShiftingFragmentOffsets() throws Exception {
        File f = file("a.m4a", fragmentedM4a());
        TagFile mp4 = open(f);
        mp4.setValues(TagKeyword.ALBUM, singletonList("New album"));
        mp4.write();
        byte[] saved = read(f);
        // The tfhd base data offset is 64-bit at +16 (header 8, version and flags 4, track ID 4);
        // u32 at +20 reads its low half, which is enough for a file this small.
        long base = u32(saved, find(saved, "moof", "traf", "tfhd") + 20);
        assertEquals(find(saved, "mdat") + 8, base);
        assertTrue(regionEquals(saved, base, audio()));
        int co64 = find(saved, "moov", "trak", "mdia", "minf", "stbl", "co64");
        // co64 entries are 8 bytes from +16, so the low halves of the two offsets sit at +20 and
        // +28.
        assertEquals(base, u32(saved, co64 + 20));
        assertEquals(base + 1000, u32(saved, co64 + 28));
        // In the tfra entry, the 64-bit time occupies +24 to +31 and the moof offset +32 to +39;
        // +36 is the offset's low half.
        long moof = u32(saved, find(saved, "mfra", "tfra") + 36);
        assertEquals(find(saved, "moof"), moof);
        assertEquals(singletonList("New album"), open(f).getValues(TagKeyword.ALBUM));
    }

    @Test
    public void removesAllTagsLeavingTheAudio() throws Exception {
        File f = file("a.mp3", mp3(id3v23(0), v11(), false));
        Mp3Document mp3 = (Mp3Document) open(f);
        // Deleting removes both ID3v2 and ID3v1, on disk and in the open document, leaving only
        // the MPEG frames.
        mp3.delete();
        assertNull(mp3.getId3v2Tag());
        assertArrayEquals(mpegFrames(5, false), read(f));
        assertTrue(open(f).isUntagged());
        // A file carrying only an ID3v1 tag is also cut back to the bare frames.
        f = file("b.mp3", mp3(new byte[0], v11(), false));
        open(f).delete();
        assertArrayEquals(mpegFrames(5, false), read(f));

        f = file("a.m4a", m4a(0, false));
        open(f).delete();
        byte[] saved = read(f);
        TagFile mp4 = open(f);
        assertTrue(mp4.isUntagged());
        assertEquals(Collections.emptyList(), mp4.getValues(TagKeyword.TITLE));
        // After the MP4 tags are removed, the stco offset must still point at the unchanged audio.
        long chunk = u32(saved, find(saved, "moov", "trak", "mdia", "minf", "stbl", "stco") + 16);
        assertTrue(regionEquals(saved, chunk, audio()));
    }

    @Test
    public void describesTags() throws Exception {
        AnalyticsTracker.init(context());
        TagFile both = open(file("a.mp3", mp3(id3v23(0), v11(), false)));
        TagFile v24 = open(file("b.mp3", mp3(id3v24(0), new byte[0], false)));
        // Track 0 gives a plain ID3v1 tag rather than 1.1.
        TagFile v1 = open(file("c.mp3", mp3(new byte[0], id3v1("T", "A", 0, 255), false)));
        TagFile none = open(file("d.mp3", mpegFrames(3, false)));
        TagFile mp4 = open(file("e.m4a", m4a(0, false)));
        assertEquals("Tags: ID3v2.3, ID3v1.1", FileType.MP3.describeTags(context(), both));
        assertEquals("Tags: ID3v2.4", FileType.MP3.describeTags(context(), v24));
        assertEquals("Tags: ID3v1", FileType.MP3.describeTags(context(), v1));
        assertEquals("No tags", FileType.MP3.describeTags(context(), none));
        assertEquals("Tags: iTunes", FileType.MP4.describeTags(context(), mp4));
        assertFalse(both.isUntagged());
        assertTrue(none.isUntagged());
        // These labels list ID3v1.1 before ID3v2.3, the reverse order of describeTags; files with
        // different tag types together give "Mixed".
        assertEquals("ID3v1.1, ID3v2.3", AnalyticsTracker.describeTagTypes(singletonList(both)));
        assertEquals("None", AnalyticsTracker.describeTagTypes(singletonList(none)));
        assertEquals("Mixed", AnalyticsTracker.describeTagTypes(asList(mp4, v24)));
        // describeTags and describeTagTypes follow the in-memory state after delete.
        mp4.delete();
        assertEquals("No tags", FileType.MP4.describeTags(context(), mp4));
        assertEquals("None", AnalyticsTracker.describeTagTypes(singletonList(mp4)));

        // Unicode or not (Id3Tag.isComplete): free text in the single-byte encoding is not Unicode
        assertFalse(((Mp3Document) both).getId3v2Tag().isComplete());
        // Every text in the v2.4 tag is UTF-8 or UTF-16, so the tag counts as complete.
        assertTrue(((Mp3Document) v24).getId3v2Tag().isComplete());
        prefs(false, "2.3", true);
        // A v2.3 tag whose only frame is UTF-16 counts as complete until it is written with
        // Unicode off, which stores the text in the single-byte encoding, both in memory and on
        // disk.
        File f = file("f.mp3", mp3(id3(3, 0, 0, frame(3, "TIT2", 0, 1, text("x", "UTF-16"))), new byte[0], false));
        Mp3Document unicode = (Mp3Document) open(f);
        assertTrue(unicode.getId3v2Tag().isComplete());
        unicode.write();
        assertFalse(unicode.getId3v2Tag().isComplete());
        assertFalse(((Mp3Document) open(f)).getId3v2Tag().isComplete());
    }
}
