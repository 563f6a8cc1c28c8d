/*
 * Reads and writes a box whose payload is a four-byte prefix followed by UTF-8 text. The header
 * size is derived from the encoded text length, so the text and the size stay consistent. The
 * length is checked against the file before any bytes are read.
 */
package com.norvovik.edym.box;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * Box holding a UTF-8 string after a four-byte prefix.
 */
final class TextBox extends Box
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String text;

    static TextBox read(BoxHeader header, Mp4InputStream inputStream) throws DataSizeException, IOException
    {
        long position = inputStream.getPosition();

        long payloadSize = header.getPayloadSize();
        // The payload must hold the prefix and fit in a Java array length.
        if (payloadSize < 4 || payloadSize > Integer.MAX_VALUE)
        {
            throw new DataSizeException(4, Integer.MAX_VALUE, payloadSize);
        }
        // Rejects payloads running past the end of the file before the buffer is allocated.
        if (payloadSize > inputStream.size() - position)
        {
            throw new EOFException();
        }

        // Skip the four-byte prefix
        inputStream.skipFully(4);

        // e.g. a payload of 9 bytes leaves 5 text bytes.
        byte[] buffer = new byte[(int)header.getPayloadSize() - 4];
        inputStream.readFully(buffer, 0, buffer.length);
        String text = new String(buffer, UTF8);

        // Confirms that the bytes consumed since position match the header.
        checkSize(header, inputStream, position);
        return new TextBox(header, text);
    }

    static TextBox create(AtomType type, String text)
    {
        // Header payload size comes from the encoded length, e.g. "héllo" is 6 UTF-8 bytes plus 4,
        // giving 10.
        BoxHeader header = new BoxHeader(type, utf8Length(text));
        return new TextBox(header, text);
    }

    private static long utf8Length(String text)
    {
        // Determine required buffer size
        byte[] utf8 = text.getBytes(UTF8);

        // The text plus the four-byte prefix
        return utf8.length + 4;
    }

    private TextBox(BoxHeader header, String text)
    {
        super(header);
        this.text = text;
    }

    @Override
    public void writeBody(FileChannel outputChannel, FileChannel inputChannel) throws IOException
    {
        // The prefix bytes are left as allocateBuffer produced them.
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
        // Equal only when the type and the text both match; hashCode uses the text alone, which
        // stays consistent with this.
        return this == o || o instanceof TextBox &&
                header.getType() == ((TextBox)o).header.getType() &&
                text.equals(((TextBox)o).text);
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }
}
