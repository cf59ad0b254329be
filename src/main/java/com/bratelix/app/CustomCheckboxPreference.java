/*
 * Check-box preference whose title view is switched to multi-line after the standard binding, so a
 * long title wraps instead of being cut to one line.
 */
package com.bratelix.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Check-Box preference that will wordwrap its title.
 */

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
         // Looked up by the platform title id after super binds; when a layout has no such view,
         // the null check leaves the row as bound.
         final TextView title = (TextView) holder.findViewById(android.R.id.title);
         if (title != null) {
             title.setSingleLine(false);
         }
     }
}
