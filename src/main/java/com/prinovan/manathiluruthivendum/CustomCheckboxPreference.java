/*
 * A checkbox preference whose title can wrap onto several lines instead of being held to a single
 * line.
 */
package com.prinovan.manathiluruthivendum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title view is looked up after the superclass has bound the holder. The null check
        // skips layouts that have no view with this id.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if(titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
