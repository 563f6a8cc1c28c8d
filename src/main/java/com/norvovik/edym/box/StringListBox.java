/*
 * Stores a tag's strings as a single TextValue child, joined with '/' when created. When the atom
 * type is multi-valued, the text is split on '/' again after reading and creation. Any '/' inside
 * a multi-valued value is turned into '|' first, so the split returns the same number of values.
 */
package com.norvovik.edym.box;

import com.norvovik.edym.metadata.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Box holding a list of strings stored as one text value. Values of
 * multi-valued types are split on '/'.
 */
final class StringListBox extends ContainerBox
{
    /**
     * Split once at construction, so getValues never has to parse the text again.
     */
    private final List<String> values;

    private static List<String> splitValues(AtomType atomType, String text)
    {
        List<String> result;
        if (atomType.isMultiValued())
        {
            // String.split drops trailing empty parts, e.g. "a/b/" gives [a, b], while "" gives
            // [""].
            result = Arrays.asList(text.split("/"));
        }
        else
        {
            result = Collections.singletonList(text);
        }
        return result;
    }

    static StringListBox read(BoxHeader header, Mp4InputStream inputStream)
            throws Mp4ParseException, DataSizeException, IOException
    {
        TextValue data = AbstractDataBox.readAs(inputStream, TextValue.class);
        // validateSize checks the header against the TextValue that was read.
        validateSize(header, data);
        return new StringListBox(header, data);
    }

    public static StringListBox create(AtomType atomType, List<String> children)
    {
        if (atomType.isMultiValued())
        {
            List<String> newValues = new ArrayList<String>();

            for (String s: children)
            {
                // e.g. ["Rock/Pop", "Jazz"] is stored as "Rock|Pop/Jazz" and reads back as
                // [Rock|Pop, Jazz].
                newValues.add(s.replace("/", "|"));
            }

            children = newValues;
        }

        // For single-valued types, several values are stored as one joined string and later read
        // as a single value.
        TextValue data = new TextValue(TextUtil.join(children, "/"));
        BoxHeader header = createHeader(atomType, 0, 0,
                Collections.<Box> singletonList(data));

        return new StringListBox(header, data);
    }

    private StringListBox(BoxHeader header, TextValue data)
    {
        super(header, Collections.<Box> singletonList(data));

        AtomType atomType = header.getType();
        if (atomType == null)
        {
            throw new IllegalArgumentException("Header type is null");
        }

        values = splitValues(atomType, data.getText());
    }

    public List<String> getValues()
    {
        return Collections.unmodifiableList(values);
    }

    @Override
    public List<String> getStringValues()
    {
        return getValues();
    }
}
