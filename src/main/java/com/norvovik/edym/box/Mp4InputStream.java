/*
 * Wraps a file stream in a buffer while counting bytes read, so getPosition gives the offset that
 * box parsers use for size checks. Skips move the file channel directly and swap in a fresh
 * buffer, because bytes already buffered would otherwise be returned after the jump. Readers for
 * four-character codes, 16-byte strings, big-endian unsigned integers and length-checked UTF-8 are
 * all built on these counted reads.
 */
package com.norvovik.edym.box;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * <code>FilterInputStream</code> that tracks the read position and implements
 * skips by repositioning the underlying file channel.
 */
class Mp4InputStream extends FilterInputStream
{
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Kept so skip can build a new buffer over the same file; the channel shares its file position
     * with this stream.
     */
    private final FileInputStream fileInputStream;
    private final FileChannel channel;

    /**
     * Shared scratch for readLatin1, which limits n to at most 16.
     */
    private final byte[] headerBuffer = new byte[16]; // Enough to read a 4CC or UUID header.

    /**
     * Grown by readUtf8 when a longer string arrives, and then reused.
     */
    private byte[] stringBuffer = new byte[128];

    /**
     * Bytes consumed plus bytes skipped, starting from zero, so it equals the file offset only
     * when the stream starts at the beginning of the file.
     */
    private long position;

    /**
     * Creates a stream over the given file.
     *
     * @param in underlying input stream
     */
    Mp4InputStream(FileInputStream in)
    {
        super(new BufferedInputStream(in));
        fileInputStream = in;
        channel = in.getChannel();
    }

    @Override
    public int read() throws IOException
    {
        position++;
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = super.read(b, off, len);
        if (n > 0)
        {
            position += n;
        }
        return n;
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        // Loops because one read may return fewer bytes than asked; reaching the end before len
        // bytes throws EOFException.
        for (int i = 0; i < len;)
        {
            int n = read(b, off + i, len - i);
            if (n < 0)
            {
                throw new EOFException();
            }
            i += n;
        }
    }

    @Override
    public long skip(long n) throws IOException
    {
        // Don't skip past the end of the file
        long max = channel.size() - position;
        // Clamps to the bytes left in the file, so the return value can be less than requested;
        // skipFully turns that into EOFException.
        n = Math.min(max, n);

        // position + n is an absolute channel position, which is valid because position tracks the
        // file offset.
        channel.position(position + n);

        // Discard buffered data
        in = new BufferedInputStream(fileInputStream);

        // Resyncs the counter from the channel so later reads through the new buffer count from
        // the right place.
        position = channel.position();

        return n;
    }

    public void skipFully(long n) throws IOException
    {
        if (skip(n) < n)
        {
            throw new EOFException();
        }
    }

    public String readFourCC() throws IOException
    {
        return readLatin1(4);
    }

    public String readString16() throws IOException
    {
        return readLatin1(16);
    }

    private String readLatin1(int n) throws IOException
    {
        // A single read must deliver all n bytes; any shorter result is treated as end of file.
        if (read(headerBuffer, 0, n) < n)
        {
            throw new EOFException();
        }

        return new String(headerBuffer, 0, n, LATIN1);
    }

    public long readUnsigned(int n) throws IOException
    {
        long result = 0;
        for (int i = 0; i < n; i++)
        {
            int b = read();
            if (b < 0)
            {
                throw new EOFException();
            }
            // Accumulates big-endian, e.g. bytes 0x01, 0x02 give (1 << 8) | 2 = 258.
            result = result << 8 | b;
        }
        return result;
    }

    public int readUint24() throws IOException
    {
        // Three bytes are at most 0xFFFFFF, so the cast to int keeps the value.
        return (int)readUnsigned(3);
    }

    public long readUint32() throws IOException
    {
        return readUnsigned(4);
    }

    public long readUint64() throws IOException
    {
        return readUnsigned(8);
    }

    public String readUtf8(int n) throws IOException
    {
        // Rejects negative lengths and lengths past the end of the file before any buffer is
        // grown, so a corrupt length cannot force a huge allocation.
        if (n < 0 || n > channel.size() - position)
        {
            throw new EOFException();
        }

        if (stringBuffer.length < n)
        {
            stringBuffer = new byte[n];
        }

        readFully(stringBuffer, 0, n);
        // Decodes only the first n bytes, because the reused buffer may be longer.
        return new String(stringBuffer, 0, n, UTF8);
    }

    /**
     * Gets the current position in the file.
     *
     * @return the current position in the file
     */
    public long getPosition()
    {
        return position;
    }

    public long size() throws IOException
    {
        return channel.size();
    }
}
