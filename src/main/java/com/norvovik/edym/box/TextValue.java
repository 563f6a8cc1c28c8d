/*
 * Holds the UTF-8 text of a STRING data box, a value that follows a four-byte prefix. Read boxes
 * keep their header, while created values get a header sized from the encoded text. StringListBox
 * uses it as its only child.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;

final class TextValue extends AbstractDataBox
{
    private final String text;

    static TextValue read(BoxHeader header, Mp4InputStream inputStream)
            throws DataSizeException, IOException
    {
        // The payload must hold the prefix and stay within int range for readUtf8.
        if (header.getPayloadSize() < 4 || header.getPayloadSize() > Integer.MAX_VALUE)
        {
            throw new DataSizeException(4, Integer.MAX_VALUE, header.getPayloadSize());
        }

        // Skip the four-byte prefix
        inputStream.skipFully(4);

        // readUtf8 also rejects lengths that run past the end of the file.
        String text = inputStream.readUtf8((int)(header.getPayloadSize() - 4));

        return new TextValue(header, text);
    }

    private static long utf8Length(String text)
    {
        // Determine required buffer size
        byte[] utf8 = text.getBytes(Mp4InputStream.UTF8);

        // The text plus the four-byte prefix
        return utf8.length + 4;
    }

    private TextValue(BoxHeader header, String text)
    {
        super(header);
        this.text = text;
    }

    TextValue(String text)
    {
        // Payload size is the UTF-8 byte length plus 4, e.g. "abc" gives 7.
        super(DataType.STRING, utf8Length(text));
        this.text = text;
    }

    @Override
    public void writeBody(FileChannel outputChannel, FileChannel inputChannel) throws IOException
    {
        ByteBuffer data = allocateBuffer();

        // Skip the four-byte prefix
        ((Buffer)data).position(4);

        data.put(text.getBytes(Mp4InputStream.UTF8));
        ((Buffer)data).flip();

        outputChannel.write(data);
    }

    public String getText()
    {
        return text;
    }

    @Override
    public List<String> getStringValues()
    {
        return Collections.singletonList(text);
    }

    @Override
    public boolean equals(Object o)
    {
        // Needs both the superclass fields and the text to match.
        return this == o ||
                o instanceof TextValue && super.equals(o) &&
                text.equals(((TextValue)o).text);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() * 31 + text.hashCode();
    }
}
