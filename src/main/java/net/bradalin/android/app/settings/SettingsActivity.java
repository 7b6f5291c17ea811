/*
 * Shows the settings as a stack of SettingsFragment instances: onCreate puts the top-level one in
 * place, and each nested screen the preference library asks to open replaces it with a new
 * fragment rooted at that screen's key, pushed on the back stack so Back returns to the parent.
 * Every fragment gets a copy of the intent extras, so the mounts and app config given to start
 * reach each level. It also backs two actions, turning on auto upload and a confirmed backup, both
 * handed to MediaUploadProxyActivity for permissions.
 */
package net.bradalin.android.app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.io.Serializable;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.MediaUploadProxyActivity;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * Hosts SettingsFragment, and a further one for each nested screen the user opens (media upload,
 * offline, link protection), with the mounts and app config it was started with.
 */
public class SettingsActivity extends BradalinActivity<BradalinApp> implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    public static final String ARG_APPCONFIG = SettingsActivity.class.getName() + ".ARG_APPCONFIG";
    public static final String ARG_MOUNTS = SettingsActivity.class.getName() + ".ARG_MOUNTS";

    public static void start(Context context, Mounts mounts, Map<String, Object> appConfig) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(ARG_MOUNTS, mounts);
        // The cast needs a map implementation that is Serializable; any other map makes start
        // throw ClassCastException.
        intent.putExtra(ARG_APPCONFIG, (Serializable) appConfig);
        context.startActivity(intent);
    }

    private SettingsFragment fragment(String rootKey) {
        // A copy of the extras, so setting the root key for one fragment leaves the intent and the
        // other fragments unchanged.
        Bundle args = new Bundle(getIntent().getExtras());
        // onCreate passes null here, which makes the fragment show the top-level preference
        // screen.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragments and back stack, and replacing here would drop the screen the user was on.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, fragment(null)).commit();
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen) {
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, fragment(screen.getKey()))
                .addToBackStack(screen.getKey()).commit();
        // true tells the preference library the screen change was handled here.
        return true;
    }

    /** Auto upload is on once the media permission is granted; MediaUploadProxyActivity turns it off on a denial. */
    public void requestEnableAutoUpload() {
        app.prefs().setMediaUploadEnabled(true);
        MediaUploadProxyActivity.requestPermissionsForMediaUpload(this);
    }

    /** A backup uploads all media once, so the user confirms it first. */
    public void confirmStartBackup() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.settings_backup_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaUploadProxyActivity.requestPermissionForMediaBackup(SettingsActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
