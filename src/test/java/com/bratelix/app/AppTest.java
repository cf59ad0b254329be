/*
 * Robolectric tests of two small app facts: the custom checkbox preference lets its title wrap,
 * and the manifest declares AudioIntentReceiver. The first test builds a bare layout holding a
 * single-line TextView with the framework title id. It binds that layout through a test
 * PreferenceViewHolder and checks that single-line was turned off.
 */
package com.bratelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkboxPreferenceTitleWraps() {
        LinearLayout layout = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        layout.addView(title);

        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));

        assertFalse(title.isSingleLine());
    }

    @Test
    public void audioIntentReceiverIsRegistered() {
        Intent intent = new Intent().setClassName(app, AudioIntentReceiver.class.getName());
        // An explicit component intent can match only that one receiver, so a single result shows
        // it is declared.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
    }
}
