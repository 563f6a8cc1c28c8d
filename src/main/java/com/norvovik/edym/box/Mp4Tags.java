/*
 * Reads an MP4 file into a box tree and pulls its single MOVIE/USER_DATA/META/TAG list into an
 * editable TagData. It writes edits back by rebuilding the movie box. Keyword getters and setters
 * work on tags under the object lock, while savedTags keeps what was last read or written, so
 * hasUnsavedEdits and discardEdits can compare and restore. A save overwrites the file in place
 * when the movie box keeps its size; otherwise it writes a temporary copy, shifting the chunk and
 * fragment offsets that lie after the movie box by the size change.
 */
package com.norvovik.edym.box;

import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.metadata.FileSource;
import com.norvovik.edym.metadata.FileUtil;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.metadata.TextUtil;
import com.norvovik.edym.metadata.UnsupportedFeatureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Mp4Tags extends TagFile
{
    /**
     * Relative path, appended after MOVIE to reach the tag list.
     */
    private static final BoxPath tagListPath =
            new BoxPath(AtomType.USER_DATA, AtomType.META, AtomType.TAG);

    /**
     * Paths to the boxes whose offsets must be shifted when the movie box
     * size changes.
     */
    private static final List<BoxPath> offsetBoxPaths = Arrays.asList(
            new BoxPath(AtomType.MOVIE, AtomType.TRACK_HEADER,
                    AtomType.MEDIA_INFO, AtomType.MEDIA_INFO_CONTAINER,
                    AtomType.SAMPLE_TABLE, AtomType.INTEGER_OFFSETS),
            new BoxPath(AtomType.MOVIE, AtomType.TRACK_HEADER,
                    AtomType.MEDIA_INFO, AtomType.MEDIA_INFO_CONTAINER,
                    AtomType.SAMPLE_TABLE, AtomType.LONG_INTEGER_OFFSETS),
            new BoxPath(AtomType.MOVIE_FRAGMENT, AtomType.TRACK_FRAGMENT,
                    AtomType.TRACK_FRAGMENT_HEADER),
            new BoxPath(AtomType.MOVIE_FRAGMENT_RANDOM_ACCESS,
                    AtomType.TRACK_FRAGMENT_RANDOM_ACCESS));

    /**
     * The first box must be FILE_TYPE with a major brand in COMPATIBLE_BRANDS; any other first box
     * returns false without parsing further.
     */
    public static boolean isSupportedFile(FileInputStream inputStream)
            throws Mp4ParseException, DataSizeException, IOException
    {
        Mp4InputStream mp4In = new Mp4InputStream(inputStream);

        BoxHeader header = new BoxHeader(mp4In);

        AtomType type = header.getType();
        if (type != AtomType.FILE_TYPE)
        {
            return false;
        }

        FileTypeBox fileTypeBox = (FileTypeBox)type.getBoxKind().parse(header, mp4In);
        return FileTypeBox.COMPATIBLE_BRANDS.contains(fileTypeBox.getMajorBrand());
    }

    private static boolean isMetadataBox(Box box)
    {
        // A metadata box is a generic META container with at least one HANDLER child named "mdir",
        // compared case-insensitively.
        if (!(box instanceof GenericContainerBox) ||
                (box.header.getType() != AtomType.META))
        {
            return false;
        }

        for (BoxContainer.BoxPathIterator i = ((BoxContainer)box).iteratorAt(
                new BoxPath(AtomType.HANDLER)); i.hasNext();)
        {
            if (((HandlerBox)i.next()).getName().equalsIgnoreCase("mdir"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Editable tags split three ways: typed boxes, custom fields by name, and untyped raw boxes,
     * which are kept so they are written back unchanged.
     */
    private static class TagData
    {
        /**
         * EnumMap holds one box per type, and toBox emits them in AtomType declaration order.
         */
        private final Map<AtomType, Box> byType = new EnumMap<>(AtomType.class);
        /**
         * Keyed by field name, so a second box with the same name replaces the first.
         */
        private final Map<String, CustomFieldBox> customFields = new HashMap<>();
        private final Collection<RawBox> extras = new ArrayList<>();

        TagData()
        {}

        /**
         * Copies map and list entries only; the Box objects are shared between the copies.
         */
        TagData(TagData tagData)
        {
            byType.putAll(tagData.byType);
            customFields.putAll(tagData.customFields);
            extras.addAll(tagData.extras);
        }

        /**
         * Children go typed, then custom, then extras, inside a META whose HANDLER "mdir" comes
         * first, which is what isMetadataBox looks for when the file is loaded again.
         */
        GenericContainerBox toBox()
        {
            List<Box> children = new ArrayList<>();
            children.addAll(byType.values());
            children.addAll(customFields.values());
            children.addAll(extras);

            GenericContainerBox tagBox = GenericContainerBox.create(
                    AtomType.TAG, children);

            Box handlerBox = HandlerBox.create("mdir", "");

            return GenericContainerBox.create(AtomType.META, Arrays.asList(
                    handlerBox,
                    tagBox));
        }

        boolean isEmpty()
        {
            // An empty TagData makes save strip metadata instead of writing an empty tag list.
            return byType.isEmpty() && customFields.isEmpty() && extras.isEmpty();
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }

            if (!(o instanceof TagData))
            {
                return false;
            }

            TagData tagData = (TagData)o;

            // Used by hasUnsavedEdits to compare current tags with the saved ones.
            return byType.equals(tagData.byType) &&
                    customFields.equals(tagData.customFields) &&
                    extras.equals(tagData.extras);
        }

        @Override
        public int hashCode()
        {
            int result = byType.hashCode();
            result = 31 * result + customFields.hashCode();
            result = 31 * result + extras.hashCode();
            return result;
        }
    }

    /**
     * Tree of the file as last read or written; save replaces it under the lock.
     */
    private BoxList tree;
    private TagData tags;
    private TagData savedTags;
    private final FileSource tempDirectory;
    /**
     * -1 when there is no movie header.
     */
    private final int durationMillis;
    /**
     * -1 when the duration is not positive.
     */
    private final int bitrate;

    public Mp4Tags(TagFile.Source source, FileSource tempDirectory)
            throws Mp4Exception, UnsupportedFeatureException, IOException
    {
        super(source);

        this.tempDirectory = tempDirectory;

        FileInputStream inputStream = source.openInputStream();
        Mp4InputStream mp4In = new Mp4InputStream(inputStream);
        try
        {
            FileChannel channel = inputStream.getChannel();

            long fileSize = channel.size();
            // Records the size and checksum of the file as read, through setExpected.
            setExpected(fileSize, computeChecksum(channel));

            // Rewinds the channel that mp4In reads through, so parsing starts at offset 0 whatever
            // position the checksum pass left.
            channel.position(0);

            tree = new BoxList(BoxList.readAll(fileSize, mp4In, false));
        }
        finally
        {
            // Closing mp4In closes the wrapped BufferedInputStream and through it inputStream.
            mp4In.close();
        }

        GenericContainerBox meta = (GenericContainerBox)tree.findFirst(new BoxPath(AtomType.META));
        if (meta != null)
        {
            for (Iterator<Box> i = meta.childIterator(); i.hasNext();)
            {
                // Any child named "iloc" in the first top-level META makes the file unsupported.
                if (i.next().header.getTypeName().equals("iloc"))
                {
                    throw new UnsupportedFeatureException(
                            UnsupportedFeatureException.Feature.ITEM_LOCATION_BOX);
                }
            }
        }

        BoxPath moviePath = new BoxPath(AtomType.MOVIE);
        // save relies on findFirst returning this one movie box.
        if (tree.countAt(moviePath) != 1)
        {
            throw new Mp4Exception("There must be exactly one movie header");
        }

        BoxContainer.BoxPathIterator tagLists =
                tree.iteratorAt(moviePath.append(tagListPath));

        GenericContainerBox tagBox = null;
        if (tagLists.hasNext())
        {
            tagBox = (GenericContainerBox)tagLists.next();
        }

        tags = new TagData();

        // The first tag list is kept; finding a second one is an error.
        if (tagLists.hasNext())
        {
            throw new Mp4ParseException("There is more than one tag");
        }

        if (tagBox != null)
        {
            for (Iterator<Box> i = tagBox.childIterator(); i.hasNext();)
            {
                Box box = i.next();

                AtomType type = box.header.getType();
                if (type == null)
                {
                    // A box with no type is kept only if it is a RawBox; anything else is dropped.
                    if (box instanceof RawBox)
                    {
                        tags.extras.add((RawBox)box);
                    }
                }
                else if (box.header.getType() == AtomType.CUSTOM_FIELD)
                {
                    CustomFieldBox customFieldBox = (CustomFieldBox)box;
                    tags.customFields.put(customFieldBox.getName(), customFieldBox);
                }
                else
                {
                    // A later box of the same type replaces an earlier one.
                    tags.byType.put(type, box);
                }
            }
        }

        // Starting point, so a freshly loaded file has no unsaved edits.
        savedTags = new TagData(tags);

        MovieHeaderBox movieHeader = (MovieHeaderBox)tree.findFirst(new BoxPath(
                AtomType.MOVIE, AtomType.MOVIE_HEADER));
        this.durationMillis = movieHeader == null ? -1 : movieHeader.getDurationMillis();
        if (durationMillis > 0)
        {
            long bits = 0;
            for (Box box: tree.unmodifiable())
            {
                if (box.header.getTypeName().equals("mdat"))
                {
                    bits += 8 * box.header.getPayloadSize();
                }
            }

            // Bits per millisecond, i.e. kbit/s, e.g. 1,000,000 mdat payload bytes over 100,000 ms
            // give 8,000,000 / 100,000 = 80.
            this.bitrate = (int)(bits / durationMillis);
        }
        else
        {
            this.bitrate = -1;
        }
    }

    @Override
    public void write() throws IOException
    {
        beginWrite();
        try
        {
            BoxList tree2;
            TagData tags2;

            // The lock is held only for the snapshot, so getters and setters are not blocked
            // during file I/O.
            synchronized (this)
            {
                tree2 = tree;
                tags2 = new TagData(tags);
            }

            save(tree2, tags2);
        }
        finally
        {
            endWrite();
        }
    }

    private void save(BoxList tree2, TagData tags2) throws IOException
    {
        GenericContainerBox movieBox = (GenericContainerBox)tree2.findFirst(new BoxPath(AtomType.MOVIE));
        if (movieBox == null)
        {
            throw new AssertionError("No movie box");
        }

        GenericContainerBox newMovieBox;
        boolean copyNeeded;

        // With no tags, metadata boxes are removed from the user data instead of written.
        if (tags2.isEmpty())
        {
            GenericContainerBox userData = (GenericContainerBox)movieBox.findChildByType(AtomType.USER_DATA);
            if (userData != null)
            {
                GenericContainerBox copy = userData.withoutFreeSpace().removeMatching(new BoxContainer.BoxPredicate()
                {
                    @Override
                    public boolean matches(Box box)
                    {
                        return isMetadataBox(box);
                    }
                });

                long sizeDiff = userData.header.getSize() - copy.header.getSize();
                if (sizeDiff != 0)
                {
                    // Fills the freed space, e.g. removing 300 bytes adds free space of size 300,
                    // while removing 5000 bytes (more than 2048) adds only 512.
                    final long freeSpaceSize = sizeDiff > 2 * 1024 ? 512 : sizeDiff;
                    // Add blank space
                    copy = copy.addChild(new FreeSpaceBox(freeSpaceSize));
                    newMovieBox = movieBox.replaceAt(new BoxPath(AtomType.USER_DATA), copy);
                }
                else
                {
                    newMovieBox = movieBox;
                }
            }
            else
            {
                newMovieBox = movieBox;
            }

            // A copy is needed only when the movie box size changed, since an in-place write must
            // keep every later byte where it is.
            copyNeeded = newMovieBox.header.getSize() != movieBox.header.getSize();
        }
        else
        {
            GenericContainerBox userDataBox = (GenericContainerBox)movieBox.findChildByKey(
                    new BoxPath(AtomType.USER_DATA));

            // The user data box is kept when it holds anything besides metadata
            boolean shouldReplaceUserData = false;
            if (userDataBox != null)
            {
                // A single non-metadata child is enough to keep the existing user data box.
                for (Box child: userDataBox.getChildList())
                {
                    if (!isMetadataBox(child))
                    {
                        shouldReplaceUserData = true;
                        break;
                    }
                }
            }

            GenericContainerBox tagBox = tags2.toBox();

            if (shouldReplaceUserData)
            {
                BoxContainer.BoxPredicate predicate = new BoxContainer.BoxPredicate()
                {
                    @Override
                    public boolean matches(Box box)
                    {
                        return isMetadataBox(box);
                    }
                };

                // A null result means the tag box could not be substituted in place, which leads
                // to the rebuild path below.
                GenericContainerBox newUserDataBox = userDataBox.replaceChild(tagBox, predicate);

                if (newUserDataBox == null)
                {
                    // Rebuilds the user data without free space or old metadata, with the new tag
                    // box first.
                    newUserDataBox = userDataBox.withoutFreeSpace().removeMatching(predicate).insertChild(
                            0, tagBox);

                    newMovieBox = movieBox.withoutFreeSpace().removeChildrenOfType(
                            AtomType.USER_DATA).addChild(newUserDataBox);

                    copyNeeded = true;
                }
                else
                {
                    // Path (USER_DATA, 0) targets the first user data box of the movie.
                    newMovieBox = movieBox.replaceAt(new BoxPath(AtomType.USER_DATA, 0), newUserDataBox);
                    copyNeeded = false;
                }
            }
            else
            {
                final GenericContainerBox newUserDataBox = GenericContainerBox.create(AtomType.USER_DATA, Collections.singletonList(tagBox));
                // Replaces the whole user data box, since it held nothing but metadata.
                newMovieBox = movieBox.replaceChild(newUserDataBox, new BoxContainer.BoxPredicate()
                {
                    @Override
                    public boolean matches(Box box)
                    {
                        return box.header.getType() == AtomType.USER_DATA;
                    }
                });

                // A null replacement forces a rebuild and a full copy.
                copyNeeded = newMovieBox == null;
                if (copyNeeded)
                {
                    // The rebuilt user data gets 512 bytes of free space after the tag box.
                    newMovieBox = movieBox.withoutFreeSpace().removeChildrenOfType(
                            AtomType.USER_DATA).addChild(
                            newUserDataBox.withoutFreeSpace().addChild(new FreeSpaceBox(512)));
                }
            }
        }

        BoxList newTree = tree2.replaceAt(new BoxPath(AtomType.MOVIE), newMovieBox);

        // Positive when the movie box grew and negative when it shrank; zero skips offset
        // shifting.
        long sizeDiff = newMovieBox.header.getSize() - movieBox.header.getSize();
        if (sizeDiff != 0)
        {
            // Total size of the top-level boxes preceding the movie box
            long movieOffset = 0;
            // Matches by identity, e.g. a 32-byte FILE_TYPE box before the movie box gives
            // movieOffset 32.
            for (Box box: tree2.unmodifiable())
            {
                if (box == movieBox)
                {
                    break;
                }
                movieOffset += box.header.getSize();
            }

            // All shiftable boxes are collected first, so iteration over newTree finishes before
            // newTree is reassigned by the replacements.
            Map<BoxPath, OffsetShiftable> shiftables = new HashMap<>();
            for (BoxPath key: offsetBoxPaths)
            {
                for (BoxContainer.BoxPathIterator i = newTree.iteratorAt(key); i.hasNext();)
                {
                    OffsetShiftable shiftable = (OffsetShiftable)i.next();
                    shiftables.put(i.path(), shiftable);
                }
            }

            for (Map.Entry<BoxPath, OffsetShiftable> entry: shiftables.entrySet())
            {
                // Offsets at or past movieOffset point into data after the movie box and move by
                // sizeDiff, e.g. growth of 100 turns 5000 into 5100.
                newTree = newTree.replaceAt(entry.getKey(),
                        (Box)entry.getValue().shiftOffsets(sizeDiff, movieOffset));
            }
        }

        verify();

        Source source = getSource();

        File tempFile = FileUtil.randomFile(tempDirectory.getFile());

        // A copy goes to a temporary file; otherwise the source itself is opened for writing.
        FileChannel outputChannel = copyNeeded ?
                new FileOutputStream(tempFile).getChannel() : source.openChannel(false);

        FileChannel readChannel = null;
        try
        {
            // Only a copy needs the original as a source of box bodies; an in-place write passes
            // null.
            readChannel = copyNeeded ? source.openInputStream().getChannel() : null;
            newTree.writeBody(outputChannel, readChannel);
        }
        catch (IOException e)
        {
            // A temporary file that was not written in full is of no use.
            tempFile.delete();
            throw e;
        }
        finally
        {
            outputChannel.close();
            if (readChannel != null)
            {
                readChannel.close();
            }
        }

        // The temporary file replaces the source content only after it has been fully written.
        if (copyNeeded)
        {
            FileUtil.copyToSource(tempFile, source);
            tempFile.delete();
        }

        // The stamp is taken after writing, so the expected size and checksum describe the new
        // file.
        Stamp newStamp = snapshot();

        // Edits made on another thread during the file I/O stay in tags, as changes to the saved
        // tags.
        synchronized (this)
        {
            setExpected(newStamp.size, newStamp.checksum);
            tree = newTree;
            // Records the tags actually written, not tags, so later edits still count as unsaved.
            savedTags = new TagData(tags2);
        }
    }

    @Override
    public void delete() throws IOException
    {
        beginWrite();
        try
        {
            BoxList tree2;
            synchronized (this)
            {
                tree2 = tree;
            }

            // Removes all metadata from the file through the empty-tags path of save.
            save(tree2, new TagData());
            synchronized (this)
            {
                // Cleared only after save succeeds; an exception leaves the in-memory tags
                // untouched.
                tags = new TagData();
            }
        }
        finally
        {
            endWrite();
        }
    }

    @Override
    public String getValueString(TagKeyword keyword)
    {
        List<String> values = getValues(keyword);
        // No value gives null; several values are joined with "; ".
        return values.isEmpty() ? null : TextUtil.join(values, "; ");
    }

    @Override
    public synchronized List<String> getValues(TagKeyword keyword)
    {
        Box box = null;

        List<AtomType> atomTypes = keyword.getFields();

        // A keyword whose only field is CUSTOM_FIELD is looked up by its custom name.
        if (atomTypes.size() == 1 && atomTypes.get(0) == AtomType.CUSTOM_FIELD)
        {
            box = tags.customFields.get(keyword.getCustomName());
        }
        else
        {
            // The first field type that has a box wins.
            for (AtomType type: atomTypes)
            {
                box = tags.byType.get(type);
                if (box != null)
                {
                    break;
                }
            }
        }

        return box == null ? Collections.<String> emptyList() : box.getStringValues();
    }

    @Override
    public synchronized void setValues(TagKeyword keyword, List<String> values)
    {
        // Only the keyword's first field type is written.
        AtomType atomType = keyword.getFields().get(0);

        switch (atomType)
        {
        case CUSTOM_FIELD: {
            String name = keyword.getCustomName();
            if (name == null)
            {
                throw new AssertionError("Field name is null for " + keyword);
            }

            // Custom fields hold one string, so multiple values are joined with "; ".
            CustomFieldBox fieldBox =
                    CustomFieldBox.create("com.apple.iTunes", name,
                            TextUtil.join(values, "; "));
            tags.customFields.put(name, fieldBox);
            break;
        }

        default: {
            Box box = atomType.getBoxKind().create(atomType, values);

            switch (atomType)
            {
            // GENRE and GENRE_ID3 exclude each other, so setting one removes the other.
            case GENRE:
                tags.byType.remove(AtomType.GENRE_ID3);
                break;

            case GENRE_ID3:
                tags.byType.remove(AtomType.GENRE);
                break;

            default:
                break;
            }

            tags.byType.put(atomType, box);
            break;
        }
        }
    }

    @Override
    public synchronized void clearKeyword(TagKeyword keyword)
    {
        List<AtomType> atomTypes = keyword.getFields();

        // Custom fields are removed by name.
        if (atomTypes.size() == 1 && atomTypes.get(0) == AtomType.CUSTOM_FIELD)
        {
            tags.customFields.remove(keyword.getCustomName());
        }

        for (AtomType atomType: atomTypes)
        {
            // Also runs for custom keywords, with no effect there, because byType never holds the
            // CUSTOM_FIELD key.
            tags.byType.remove(atomType);
        }
    }

    @Override
    public Set<TagKeyword> getKeywords()
    {
        // Collects every keyword that has at least one multi-valued field type.
        Set<TagKeyword> set = EnumSet.noneOf(TagKeyword.class);
        for (TagKeyword keyword: TagKeyword.values())
        {
            for (AtomType atomType: keyword.getFields())
            {
                if (atomType.isMultiValued())
                {
                    set.add(keyword);
                    break;
                }
            }
        }
        return set;
    }

    @Override
    public boolean acceptsValues(TagKeyword keyword, List<String> values)
    {
        // Only the first field type's box kind is checked; an empty list is accepted.
        BoxFactory boxKind = keyword.getFields().get(0).getBoxKind();
        for (String value: values)
        {
            if (!boxKind.accepts(value))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isComplete()
    {
        return true;
    }

    @Override
    public Set<String> getImageMimeTypes()
    {
        return Collections.unmodifiableSet(CoverBox.mimeTypes.keySet());
    }

    @Override
    public synchronized Collection<String> getPictureKeys()
    {
        CoverBox coverBox = (CoverBox)tags.byType.get(AtomType.COVER);
        return coverBox == null ? Collections.<String> emptyList() : Collections.unmodifiableCollection(coverBox.getKeys());
    }

    @Override
    public synchronized BinaryValue getPicture(String id)
    {
        CoverBox coverBox = (CoverBox)tags.byType.get(AtomType.COVER);
        return coverBox == null ? null : coverBox.getCover(id);
    }

    @Override
    public synchronized String addPicture(byte[] bytes, String mimeType)
    {
        CoverBox coverBox = (CoverBox)tags.byType.get(AtomType.COVER);
        // The builder is also given a null box when no cover exists yet.
        CoverBox.Builder builder = new CoverBox.Builder(coverBox);
        String id = builder.addCover(bytes, mimeType);
        tags.byType.put(AtomType.COVER, builder.build());
        return id;
    }

    @Override
    public synchronized void removePicture(String key)
    {
        CoverBox coverBox = (CoverBox)tags.byType.get(AtomType.COVER);
        CoverBox.Builder builder = new CoverBox.Builder(coverBox);
        builder.removeCover(key);

        // A null build means no covers remain, so the COVER entry is removed.
        if (builder.build() == null) {
        	tags.byType.remove(AtomType.COVER);
        } else {
        	tags.byType.put(AtomType.COVER, builder.build());
        }
    }

    @Override
    public synchronized boolean hasUnsavedEdits()
    {
        return !tags.equals(savedTags);
    }

    @Override
    public synchronized void discardEdits()
    {
        // Copies savedTags, so later edits never change the saved snapshot.
        tags = new TagData(savedTags);
    }

    @Override
    public synchronized boolean isUntagged()
    {
        return tags.isEmpty();
    }

    @Override
    public int getDurationMillis()
    {
        return durationMillis;
    }

    @Override
    public int getBitrate()
    {
        return bitrate;
    }
}
