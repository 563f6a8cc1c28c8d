/*
 * Date frames that keep each text value both as read and as parsed timestamps or ranges. Parsing
 * picks the longest pattern whose length the text reaches from a chain that grows from year to
 * second, and lenient reading falls back to two space-separated patterns. Writing works the other
 * way: each timestamp is formatted with the shortest chain pattern that covers its fields, and a
 * range becomes start/end. Year frames keep and write only one time, using the year pattern.
 */
package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.DateField;
import com.norvovik.edym.metadata.Marker;
import com.norvovik.edym.metadata.PartialDate;
import com.norvovik.edym.metadata.TimeRange;
import com.norvovik.edym.metadata.TruncatedTimestamp;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class TimeFrame extends TextFrame {

    /**
     * Wraps one date pattern with its minimum text length and the fields it carries. Parsing and
     * formatting both work in UTC.
     */
    static class TimeFormat {
        
        private final DateFormat format;
        private final int minLength;        
        private final Set<DateField> fields;
        
        TimeFormat(String dateFormat, Collection<DateField> fields) {
            format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            // Fixing UTC for both parse and format means a parsed hour is written back unchanged,
            // with no shift from the local zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // length of the pattern once the quoting apostrophes are removed
            minLength = dateFormat.replaceAll("(?<!')'(?!')", "")
                    .replaceAll("''", "'").length();
            // The set is copied, so callers that keep changing one set, as appendFormat does,
            // leave earlier formats intact.
            this.fields = EnumSet.copyOf(fields);
        }
        
        /**
         * Example: "yyyy-MM-dd'T'HH" has 13 characters once its quotes are removed, so
         * "2004-05-06T07" fits but "2004-05-06" does not.
         */
        boolean fitsLength(CharSequence text) {
            return text.length() >= minLength;
        }

        /**
         * True when every field the date carries is among this pattern's fields, so a date with
         * year and month fails "yyyy" but matches "yyyy-MM".
         */
        boolean matches(PartialDate date) {
            Set<DateField> fs = EnumSet.copyOf(date.getPresentFields());
            return fields.containsAll(fs);
        }
        
        synchronized PartialDate parse(String text, boolean lenient) throws InvalidTimestampException {
            // The DateFormat is shared by loaders and the UI thread and changed on each call, so
            // parse and format hold this format's lock.
            format.setLenient(lenient);
            Date date;
            try {
                date = format.parse(text);
            } catch (ParseException e) {
                throw new InvalidTimestampException(text);
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(date);
            // The calendar holds every field, so the result is passed through filter with this
            // pattern's fields.
            return PartialDate.of(calendar).filter(fields);
        }
        
        synchronized String format(PartialDate date) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.applyTo(calendar);
            return format.format(calendar.getTime());
        }
        
        public Set<DateField> getFields() {
            return Collections.unmodifiableSet(fields);
        }        
    }

    /**
     * Patterns in increasing length and field count. parseWithFormats and formatTime both depend
     * on this order.
     */
    private static final List<TimeFormat> formatChain = 
            new ArrayList<>();
    /**
     * Space-separated date and time patterns, tried only by lenient parsing after the chain fails.
     */
    private static final List<TimeFormat> fullFormats =
            new ArrayList<>();
    
    /**
     * Appends a pattern piece and its field to the shared builder and set, then adds a format for
     * the pattern built so far.
     */
    private static void appendFormat(String part, DateField field, 
            StringBuilder sb, Set<DateField> fields) {
        sb.append(part);
        fields.add(field);
        formatChain.add(new TimeFormat(sb.toString(), fields));
    }
    
    static {
        // Builds yyyy, yyyy-MM, yyyy-MM-dd, yyyy-MM-dd'T'HH, yyyy-MM-dd'T'HH:mm and
        // yyyy-MM-dd'T'HH:mm:ss, each with all fields added so far.
        StringBuilder sb = new StringBuilder();
        Set<DateField> fields = EnumSet.noneOf(DateField.class);
        appendFormat("yyyy", DateField.YEAR, sb, fields);
        appendFormat("-MM", DateField.MONTH, sb, fields);
        appendFormat("-dd", DateField.DAY, sb, fields);
        appendFormat("'T'HH", DateField.HOUR, sb, fields);
        appendFormat(":mm", DateField.MINUTE, sb, fields);
        appendFormat(":ss", DateField.SECOND, sb, fields);

        sb = new StringBuilder("yyyy-MM-dd HH:mm");
        fields = EnumSet.of(DateField.YEAR, DateField.MONTH, DateField.DAY,
                DateField.HOUR, DateField.MINUTE);
        fullFormats.add(new TimeFormat(sb.toString(), fields));
        sb.append(":ss");
        // Changing the set after the first add does not affect that format, because TimeFormat
        // copies the set.
        fields.add(DateField.SECOND);
        fullFormats.add(new TimeFormat(sb.toString(), fields));
    }
    
    /**
     * Frame IDs the public constructor accepts. yearTypes is the subset that is stored and written
     * as a single year.
     */
    private static final Set<FrameId> dateTypes = 
            EnumSet.of(FrameId.TDEN, FrameId.TDOR, FrameId.TDRC, FrameId.TDRL, 
                FrameId.TDTG, FrameId.TORY, FrameId.TYER);
    private static final Set<FrameId> yearTypes =
            EnumSet.of(FrameId.TORY, FrameId.TYER);
    
    static TimeFrame read(Header header, TagInputStream in, 
            Id3Version version) throws IOException, TagFormatException {
        in.readEncodingByte();
        TextValues values = TextValues.read(header, in, version);
        // Parses the values as read in lenient mode and keeps the raw values unchanged in the
        // frame. A value that no pattern accepts fails the read with InvalidTimestampException.
        List<Marker> times = parseTimes(values.getValues(), true);
        return new TimeFrame(header, values, times);
    }
    
    private static List<String> toStrings(Collection<? extends Marker> times, FrameId id) {
        if (times.isEmpty()) {
            throw new IllegalArgumentException("Times must be non-null and have at least one entry");
        }
        List<String> result;
        // Year frames write only the first time, formatted with the year pattern, so a timestamp
        // with year 2004 and month 5 becomes 2004.
        if (yearTypes.contains(id)) {
            TruncatedTimestamp time = firstTime(times);
            result = Collections.singletonList(formatChain.get(0)
                    .format(time));
        } else {
            result = new ArrayList<>(times.size());
            for (Marker time : times) {
                if (time instanceof TruncatedTimestamp) {
                    result.add(formatTime((TruncatedTimestamp) time));
                } else {
                    // Any marker that is not a single timestamp is treated as a range.
                    TimeRange range = (TimeRange) time;
                    String start = formatTime(range.getStart());
                    String end = formatTime(range.getEnd());
                    result.add(start + "/" + end);
                }
            }
        }
        return result;
    }
    
    static boolean isValid(String text) {
        try {
            // Parses in strict mode. Text that throws, or that yields no time, such as a lone
            // slash, counts as invalid.
            return !parseTimes(Collections.singleton(text), false).isEmpty();
        } catch (InvalidTimestampException e) {
            return false;
        }
    }
    
    private static List<Marker> parseTimes(Iterable<String> texts, boolean lenient)
            throws InvalidTimestampException {
        List<Marker> times = new ArrayList<>();
        for (String text : texts) {
            String[] parts = text.split("/");
            // split drops trailing empty strings, so a text made only of slashes gives no parts
            // and is skipped. An empty text still gives one empty part, which no pattern fits.
            if (parts.length == 0) {
                continue;
            }
            TruncatedTimestamp start = parseTime(parts[0], lenient);
            if (parts.length == 1) {
                times.add(start);
            } else {
                TruncatedTimestamp end = parseTime(parts[1], lenient);
                times.add(new TimeRange(start, end));
            }
        }
        return times;
    }
    
    private static TruncatedTimestamp parseTime(String text, boolean lenient)
            throws InvalidTimestampException {
        try {
            return parseWithFormats(formatChain, text, lenient);
        } catch (InvalidTimestampException e) {
            // Only lenient parsing gets the space-separated fallback. If that fails too, the
            // chain's exception is thrown, not the fallback's.
            if (lenient) {
                try {
                    return parseWithFormats(fullFormats, text, true);
                } catch (InvalidTimestampException e2) {
                    // fall through and rethrow the original exception
                }
            }
            throw e;
        }
    }
    
    private static TruncatedTimestamp parseWithFormats(Iterable<? extends TimeFormat> formats, String text, boolean lenient)
            throws InvalidTimestampException {
        TimeFormat bestFormat = null;
        // Keeps the last pattern whose length the text reaches and stops at the first one that is
        // too long. Example: "2004-05" has 7 characters, so yyyy and yyyy-MM fit, yyyy-MM-dd needs
        // 10, and yyyy-MM is used. Text shorter than 4 characters fits none.
        for (TimeFormat format : formats) {
            if (format.fitsLength(text)) {
                bestFormat = format;
            } else {
                break;
            }
        }
        if (bestFormat == null) {
            throw new InvalidTimestampException(text);
        }
        return TruncatedTimestamp.fromPartial(bestFormat.parse(text, lenient));
    }
    
    private static String formatTime(TruncatedTimestamp date) {
        TimeFormat itemFormat = null;
        // The first chain pattern that covers all of the date's fields is the shortest one that
        // can write it.
        for (TimeFormat tf : formatChain) {
            if (tf.matches(date)) {
                itemFormat = tf;
                break;
            }
        }
        if (itemFormat == null) {
            throw new IllegalArgumentException(date + " is invalid, no time format applies");
        }
        return itemFormat.format(date);
    }
    
    private static TruncatedTimestamp firstTime(Iterable<? extends Marker> times) {
        if (!times.iterator().hasNext()) {
            throw new IllegalArgumentException("The input is empty");
        }
        TruncatedTimestamp time = null;
        // A single timestamp anywhere in the list wins over ranges, so for a 2001-2002 range
        // followed by 2005, 2005 is returned. Only a list made entirely of ranges falls back to
        // the first range's start.
        for (Marker t : times) {
            if (t instanceof TruncatedTimestamp) {
                time = (TruncatedTimestamp) t;
                break;
            }
        }
        if (time == null) {
            for (Marker t : times) {
                if (t instanceof TimeRange) {
                    time = ((TimeRange) t).getStart();
                    break;
                }
            }
        }
        if (time == null) {
            throw new AssertionError("Didn't find a timestamp in " + times);
        }
        return time;
    }
    
    /**
     * Parses in lenient mode and builds the frame through the public constructor, so values are
     * stored in the chain's written form rather than as given. Text with no dates, or with a bad
     * date, throws IllegalArgumentException.
     */
    public static TimeFrame fromTexts(FrameId id, Iterable<String> texts) {
        List<Marker> times;
        try {
            times = parseTimes(texts, true);
            if (times.isEmpty()) {
                throw new IllegalArgumentException("The text did not contain any dates");
            }
            return new TimeFrame(id, times);
        } catch (InvalidTimestampException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    private final List<Marker> times;

    private TimeFrame(Header header, TextValues values, List<Marker> times) {
        super(header, values);
        this.times = times;
    }
    
    /**
     * 
     * @param id the ID for this frame; must be one of TDEN, TDOR, TDRC, TDRL,
     * TDTG, TORY, TYER
     * @param time the time to set 
     */
    public TimeFrame(FrameId id, TruncatedTimestamp time) {
        this(id, Collections.singletonList(time));
    }
    
    /**
     * 
     * @param id the ID of this frame; must be one of TDEN, TDOR, TDRC, TDRL,
     * TDTG, TORY, TYER
     * @param times the times to set, for YEAR frames only the first entry
     * will be used
     */
    public TimeFrame(FrameId id, List<? extends Marker> times) {
        // Value strings are built from the times in the super call, before the frame ID is checked
        // below.
        super(id, toStrings(times, id));
        if (times.isEmpty()) {
            throw new IllegalArgumentException("Times must be non-null and have at least one entry");
        }
        if (dateTypes.contains(id)) {
            // Year frames keep only the time that firstTime picks. Other frames keep their own
            // copy of the list.
            this.times = yearTypes.contains(id) ? Collections.singletonList(firstTime(times)) : new ArrayList<>(times);
        } else {
            throw new IllegalArgumentException("Unsupported frame type: " + id);
        }
    }
    
    /**
     * Get the time.
     * @return the first timestamp listed, or the start of the first range
     * if no single timestamp is listed
     */
    public TruncatedTimestamp getTime() {
        return firstTime(times);
    }
    
    @Override
    public int hashCode() {
        // The hash covers only the times, which equals also compares, so equal frames hash alike.
        return times.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof TimeFrame) 
                && ((TimeFrame) obj).times.equals(times);
    }

}
