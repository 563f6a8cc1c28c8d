/*
 * Turns two parallel string resources, display names and stored values, into a spinner adapter of
 * name/value pairs, and the spinner shows each option's name.
 */
package com.norvovik.edym;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

class EncodingOption {

    static ArrayAdapter<EncodingOption> createAdapter(Context context) {
        final Resources res = context.getResources();
        final String[] names = res.getStringArray(R.array.pref_encoding_array);
        final String[] values = res.getStringArray(R.array.pref_encoding_array_values);
        final ArrayAdapter<EncodingOption> result = new ArrayAdapter<>(
                context, R.layout.editor_encoding_spinner);
        result.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        // The loop runs over names and reads values at the same index, so the values array must be
        // at least as long as names.
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            final String value = values[i];
            result.add(new EncodingOption(name, value));
        }

        return result;
    }

    final String name;
    final String value;

    EncodingOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
