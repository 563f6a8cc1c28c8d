package com.norvovik.edym.metadata;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A {@code PartialDate} that has a value for all its lower level fields and
 * does not have values for any other. That is, fields are either complete or
 * missing.
 * 
 * @see PartialDate
 */
public final class TruncatedTimestamp extends PartialDate implements Marker {

	/**
	 * Fields ordered from coarsest to finest; a truncated timestamp keeps a leading run of this
	 * list.
	 */
	private static final List<DateField> fieldOrder = Arrays
			.asList(new DateField[] { DateField.YEAR, DateField.MONTH, DateField.DAY,
					DateField.HOUR, DateField.MINUTE, DateField.SECOND });

	@Override
	public PartialDate mergeWith(PartialDate additions) {
		// Merging keeps only the leading run of complete fields, so additions that leave a gap are
		// cut off.
		return limitTo(additions);
	}

	/**
	 * Returns a new {@code TruncatedTimestamp} from a given {@code PartialDate}
	 * keeping only the fields from year to the highest available field.
	 * 
	 * @param partial
	 *            the base {@code PartialDate} from which to create the
	 *            {@code TruncatedTimestamp}
	 * @return the new {@code TruncatedTimestamp}
	 * @throws IllegalArgumentException
	 *             if the given {@code PartialDate} does not define the
	 *             {@link DateField#YEAR YEAR} value.
	 */
	public static TruncatedTimestamp fromPartial(PartialDate partial) {
		if (!partial.hasField(DateField.YEAR)) {
			throw new IllegalArgumentException("Year must be present");
		}

		int count = 0;
		// Counts the leading fields present and stops at the first one missing; year, month and
		// hour present gives 2.
		for (Iterator<DateField> iter = fieldOrder.iterator(); iter.hasNext()
				&& partial.hasField(iter.next());) {
			count++;
		}

		// Relies on the first values of DateField being declared in the same order as fieldOrder.
		List<DateField> kept = Arrays.asList(DateField.values()).subList(0,
				count);
		Map<DateField, Integer> map = new EnumMap<DateField, Integer>(
				partial.fields);
		// Drops every field past the leading run, including finer fields set after a gap.
		for (Iterator<DateField> iter = map.keySet().iterator(); iter.hasNext();) {
			if (!kept.contains(iter.next())) {
				iter.remove();
			}
		}
		return new TruncatedTimestamp(map);
	}

	private TruncatedTimestamp(Map<DateField, Integer> fields) {
		super(fields);
	}

	/**
	 * Returns a new {@code TruncatedTimestamp} limited to a field type.
	 * <p>
	 * If the given field is not present in this date, it is simply left out of
	 * the truncation.
	 * 
	 * @param field
	 *            the field limit
	 * @return the newly truncated timestamp
	 */
	public TruncatedTimestamp truncateTo(DateField field) {
		Map<DateField, Integer> map = new EnumMap<DateField, Integer>(fields);
		// A field absent from fieldOrder has index -1, which gives an empty sublist and an empty
		// timestamp.
		map.keySet().retainAll(
				fieldOrder.subList(0, fieldOrder.indexOf(field) + 1));
		return new TruncatedTimestamp(map);
	}

	/**
	 * Returns a new truncated timestamp made from this timestamp merged with a
	 * given {@code PartialDate}.
	 * 
	 * @param limit
	 *            the {@code PartialDate} to merge with
	 * @return the new timestamp
	 */
	public TruncatedTimestamp limitTo(PartialDate limit) {
		// The merged date passes through fromPartial again, so it throws when the merge leaves no
		// year.
		return fromPartial(super.mergeWith(limit));
	}

}
