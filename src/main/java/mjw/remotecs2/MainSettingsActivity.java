/*
 * Shows the preference screen from remotecs2_settings and reports choices to the caller through
 * one result Intent. The clear-cache entry adds a clearcache extra and closes the screen, while
 * the reorder entry opens ReorderActivity and adds reorder_controls without closing. Some general
 * entries are removed on tablets or in mc2 mode, and mc2 mode enables several others. After
 * creation, a toolbar whose navigation button closes the screen is placed above the list.
 */
package mjw.remotecs2;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import mjw.remotecs2.settings.ReorderActivity;

@SuppressWarnings("deprecation")
public class MainSettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.remotecs2_settings);
        // One Intent is shared by both click handlers and also set as the result below, so
        // RESULT_OK is returned even when nothing is clicked and extras accumulate.
        final Intent result = new Intent();
        // clear_cache is used without a null check, so the settings XML must define it.
        Preference clearcache_btn = findPreference("clear_cache");
        clearcache_btn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                result.putExtra("clearcache", "true");
                MainSettingsActivity.this.setResult(RESULT_OK, result);
                finish();
                return true;
            }
        });
        
        Preference reorderButton = findPreference("reorder_controls");
        if (reorderButton != null) {
            reorderButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(MainSettingsActivity.this, ReorderActivity.class);
                    startActivity(intent);
                    result.putExtra("reorder_controls", "true");
                    MainSettingsActivity.this.setResult(RESULT_OK, result);
                    return true;
                }
            });
        }
        if (MainActivity.tabletLayout) {
            // Removal assumes that both optional preferences sit directly in the group keyed
            // general.
            Preference p = findPreference("hide_status_bar");
            if (p != null) {
                ((PreferenceGroup) findPreference("general")).removePreference(p);
            }
        }
        if (MainActivity.mc2Mode) {
            Preference p = findPreference("stop_on_shake");
            if (p != null) {
                ((PreferenceGroup) findPreference("general")).removePreference(p);
            }
            p = findPreference("use_screen_mode");
            if (p != null) {
                ((PreferenceGroup) findPreference("general")).removePreference(p);
            }
            // These entries are only enabled here; outside mc2 mode they keep the state the XML
            // gives them.
            p = findPreference("mc2_update_throttle");
            if (p != null) {
                p.setEnabled(true);
            }
            p = findPreference("mc2_speedgauge_visibility");
            if (p != null) {
                p.setEnabled(true);
            }
            p = findPreference("function_key1");
            if (p != null) {
                p.setEnabled(true);
            }
            p = findPreference("function_key2");
            if (p != null) {
                p.setEnabled(true);
            }
            p = findPreference("function_key3");
            if (p != null) {
                p.setEnabled(true);
            }
            p = findPreference("function_key4");
            if (p != null) {
                p.setEnabled(true);
            }
        }
        setResult(RESULT_OK, result);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Climbs three parents from the list to the LinearLayout that holds it, which depends on
        // the PreferenceActivity layout matching that shape.
        ViewGroup root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
