/*
 * Holds a cover-art container whose children are data boxes restricted to the JPEG and PNG types,
 * and indexes each image by the string FileUtil.sha256Hex returns for its payload. Boxes come from
 * read, which parses children up to the payload end, or from Builder, which copies an existing
 * box's entries, lets callers add, replace or remove images by key, and then builds a new box with
 * a header computed from the children. Keys keep insertion order, and each image is handed out as
 * a BinaryValue.
 */
package com.norvovik.edym.box;

import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.metadata.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CoverBox extends ContainerBox {

    /**
     * Maps the accepted MIME strings to data types; its values also act as the set of data types
     * read allows.
     */
    static final Map<String, AbstractDataBox.DataType> mimeTypes = new HashMap<String, AbstractDataBox.DataType>();
    static {
        mimeTypes.put("image/jpeg", AbstractDataBox.DataType.JPEG);
        mimeTypes.put("image/png", AbstractDataBox.DataType.PNG);
    }

    static CoverBox read(final BoxHeader header, final Mp4InputStream stream)
            throws Mp4ParseException, DataSizeException, IOException {
        final long contentStart = stream.getPosition();
        final List<DataBox> boxes = new ArrayList<DataBox>();
        // The loop runs while the position is before start plus payload size, so a zero-byte
        // payload gives a box with no covers.
        while (stream.getPosition() < contentStart + header.getPayloadSize()) {
            // readAs rejects a child that is not a data box or does not parse to a DataBox; the
            // next check then narrows to JPEG or PNG, so BINARY data is refused.
            final DataBox box = AbstractDataBox.readAs(stream, DataBox.class);
            final AbstractDataBox.DataType type = box.getDataType();
            if (!mimeTypes.containsValue(type)) {
                throw new InvalidBoxTypeException(type.getCode(),
                        "Type " + type + " is not allowed in cover boxes");
            }
            boxes.add(box);
        }
        checkSize(header, stream, contentStart);
        return new CoverBox(header, boxes);
    }

    private static List<DataBox> toBoxes(Iterable<CoverEntry> covers) {
        List<DataBox> boxes = new ArrayList<>();
        for (CoverEntry cover : covers) {
            boxes.add(cover.box);
        }
        return boxes;
    }

    private final Map<String, CoverEntry> coversByKey;

    private CoverBox(BoxHeader header, List<DataBox> boxes) {
        super(header, boxes);

        coversByKey = new LinkedHashMap<String, CoverEntry>();
        for (DataBox box : boxes) {
            // Identical images give the same key, so a later one overwrites the earlier map entry
            // while both boxes stay in the child list given to super.
            String key = FileUtil.sha256Hex(box.getPayload(false));
            coversByKey.put(key, new CoverEntry(box, key));
        }
    }

    private CoverBox(BoxHeader header, Map<String, CoverEntry> covers) {
        super(header, toBoxes(covers.values()));

        // The map is copied so later edits to the builder leave this box unchanged.
        coversByKey = new LinkedHashMap<>(covers);
    }

    public Collection<String> getKeys() {
        return Collections.unmodifiableSet(coversByKey.keySet());
    }

    public BinaryValue getCover(String key) {
        // Returns null for an unknown key.
        return coversByKey.get(key);
    }

    public static class Builder {

        private final Map<String, CoverEntry> covers;

        public Builder() {
            covers = new LinkedHashMap<>();
        }

        public Builder(CoverBox existingCoverBox) {
            covers = new LinkedHashMap<>();
            if (existingCoverBox != null) {
                // Entries are copied into a new map, so editing the builder never changes the
                // existing box; null starts an empty builder.
                covers.putAll(existingCoverBox.coversByKey);
            }
        }

        private static DataBox toBox(byte[] imageData, String mimeType) {
            // Only the exact strings image/jpeg and image/png match; anything else, including
            // null, gives a null lookup and an IllegalArgumentException.
            AbstractDataBox.DataType dataType = mimeTypes.get(mimeType);
            if (dataType == null) {
                throw new IllegalArgumentException("Unsupported MIME type: " + mimeType);
            }
            return new DataBox(imageData, dataType);
        }

        public String addCover(byte[] imageData, String mimeType) {
            // The key comes from the image bytes, so adding the same image twice leaves one entry.
            String key = FileUtil.sha256Hex(imageData);
            putCover(key, imageData, mimeType);
            return key;
        }

        public void putCover(String key, byte[] imageData, String mimeType) {
            // An existing key is overwritten in place and keeps its original position in the
            // order.
            covers.put(key, new CoverEntry(toBox(imageData, mimeType), key));
        }

        public void removeCover(String key) {
            // Removing an unknown key does nothing.
            covers.remove(key);
        }

        public CoverBox build() {
            // An empty builder yields null rather than an empty box, so callers must handle null.
            if (!covers.isEmpty()) {
                BoxHeader header = ContainerBox.createHeader(AtomType.COVER, 0, 0, toBoxes(covers.values()));
                return new CoverBox(header, covers);
            } else {
                return null;
            }
        }

    }

    private static class CoverEntry implements BinaryValue {

        private final DataBox box;
        private final String key;

        CoverEntry(DataBox box, String key) {
            this.box = box;
            this.key = key;
        }

        @Override
        public byte[] getData() {
            return box.getPayload();
        }

        @Override
        public String getKey() {
            return key;
        }
    }

}
