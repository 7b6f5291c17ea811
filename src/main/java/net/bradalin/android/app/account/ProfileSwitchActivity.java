/*
 * Lets the user adopt a server profile, a JSON object holding a base URL, an optional app name and
 * a version. The profile comes from a VIEW intent with the profile MIME type, whose data may be a
 * file, content or network URI. Otherwise the user types a host into a dialog, and the input
 * becomes an https URL ending in "/profile". onCreate records the URI and onStart hands it to
 * ReadProfileTask in the background. A parsed profile goes to askProfileSetup, which stores server
 * and app name only after the user confirms. A boolean resource disables the flow, and refusal,
 * cancel and read or parse failures all close the activity.
 */
package net.bradalin.android.app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts being launched via a Bradalin profile MIME type Intent and asks the user whether to
 * set up this Bradalin profile.
 */
public class ProfileSwitchActivity extends BradalinActivity<ABradalinApp> {
    private static final String TAG = ProfileSwitchActivity.class.getName();
    public static final String MIME_BRADALIN_PROFILE = "application/x-bradalin-profile";
    public static final String PROFILE_ATTR_BASE = "base";
    public static final String PROFILE_ATTR_NAME = "name";
    public static final String PROFILE_ATTR_VERSION = "version";
    /**
     * When true, the activity was opened through start(). It then does not launch LoginActivity
     * after setup, and onStart keeps it open even without intent data.
     */
    public static final String ARG_RUN_FROM_LOGIN = ProfileSwitchActivity.class.getName() + ".RUN_FROM_LOGIN";
    boolean runFromLogin = false;
    /**
     * Holds the profile URI from an accepted VIEW intent until the first onStart reads it. It is
     * then cleared so a restart does not read the profile again.
     */
    String profileUri;

    /**
     * Opens the profile dialog from inside the app. Because the run-from-login flag is set,
     * accepting a profile only finishes this activity and leaves the caller's screen in place.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ProfileSwitchActivity.class);
        intent.putExtra(ARG_RUN_FROM_LOGIN, true);
        context.startActivity(intent);
    }

    /**
     * Lines are joined without their line breaks, which still leaves valid JSON text. The stream
     * is closed after the read, also when a read failure propagates.
     */
    private JSONObject readProfileData(InputStream stream) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }

        // Parsed only after the stream is closed. Text that is not one JSON object throws a
        // JSONException, which the task routes to onError.
        return new JSONObject(sb.toString());
    }

    private static class ReadProfileTask extends BradalinContextTask<ProfileSwitchActivity, String, JSONObject> {

        public ReadProfileTask(ProfileSwitchActivity context) {
            super(context, context);
        }

        @Override
        protected JSONObject doWork(String... args) throws IOException, JSONException {
            ProfileSwitchActivity activity = contextEx();

            if (args[0].startsWith("file://") || args[0].startsWith("content://")) {
                Uri uri = Uri.parse(args[0]);
                return activity.readProfileData(activity.getContentResolver().openInputStream(uri));
            } else {
                return activity.readProfileData(new URL(args[0]).openStream());
            }

        }

        /**
         * IOException and JSONException each get their own toast. Any other exception type closes
         * the activity without a message.
         */
        @Override
        protected void onError(Exception exception) {
            ProfileSwitchActivity activity = contextEx();

            if (exception instanceof IOException) {
                Log.w(TAG, "Failed to read profile.", exception);
                activity.app().toast(activity, R.string.profile_setup_io_error);

            } else if (exception instanceof JSONException) {
                Log.w(TAG, "Failed to parse profile.", exception);
                activity.app().toast(activity, R.string.profile_setup_bad_profile);
            }

            activity.finish();
        }

        @Override
        protected void onSuccess(JSONObject result) {
            ProfileSwitchActivity activity = contextEx();

            // A null result is reported as a bad profile rather than a read error.
            if (result != null) {

                try {
                    // "base" and "version" are required, since getString and getInt throw
                    // JSONException when they are missing. "name" is optional and becomes null. So
                    // a profile with base and version but no name passes with appName null, and
                    // confirming it resets the app name.
                    activity.askProfileSetup(result.getString(ProfileSwitchActivity.PROFILE_ATTR_BASE),
                            result.optString(ProfileSwitchActivity.PROFILE_ATTR_NAME, null),
                            result.getInt(ProfileSwitchActivity.PROFILE_ATTR_VERSION));
                } catch (JSONException e) {
                    Log.w(TAG, "Failed to parse profile.", e);
                    activity.app().toast(activity, R.string.profile_setup_bad_profile);
                    activity.finish();
                }

            } else {
                Log.w(TAG, "Failed to read profile.");
                activity.app().toast(activity, R.string.profile_setup_bad_profile);
                activity.finish();
            }
        }

    }

    /**
     * Shows a confirmation whose message includes baseUrl. Confirming stores the server, then
     * either sets the app name or resets it when appName is null. Declining or cancelling the
     * dialog only closes the activity, leaving settings unchanged.
     */
    private void askProfileSetup(final String baseUrl, final String appName, int version) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_setup_title)
                .setMessage(getResources().getString(R.string.profile_setup_message, baseUrl))
                .setPositiveButton(R.string.profile_setup_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // set server
                        app().setServer(baseUrl);
                        // set app name
                        if (appName != null) {
                            app().setAppName(appName);
                        } else {
                            app().resetAppName();
                        }
                        // launch login screen if not started from login
                        if (!runFromLogin) {
                            // ACTION_MAIN keeps LoginActivity off its activation-link path, so it
                            // runs its start task against the newly stored server.
                            Intent intent = new Intent(ProfileSwitchActivity.this, LoginActivity.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            startActivity(intent);
                        }
                        finish();

                    }

                }).setNegativeButton(R.string.profile_setup_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }

                }).show();
    }

    /**
     * Asks for the profile host. It must be hosted by ProfileSwitchActivity, because dialog()
     * casts getActivity() to it and starts ReadProfileTask through its task list.
     */
    public static class ProfileUrlDialogFragment extends BradalinDialogFragment<BradalinApp> {

        public static final String TAG = ProfileUrlDialogFragment.class.getName();

        public static ProfileUrlDialogFragment create() {
            return new ProfileUrlDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog();
        }

        /**
         * Cancelling the dialog, for example with the back key, closes the hosting activity as
         * well, since nothing else is shown there.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            getActivity().finish();
        }

        private Dialog dialog() {
            final ProfileSwitchActivity activity = (ProfileSwitchActivity)getActivity();
            View view = activity.getLayoutInflater().inflate(R.layout.frag_profile_url, null);
            final EditText text = view.findViewById(R.id.profile_url);

            final AlertDialog dialog =
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.profile_url_title)
                            .setView(view)
                            .setPositiveButton(R.string.profile_url_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String url = new StringBuilder().append("https://")
                                            .append(text.getText().toString()).append("/profile").toString();
                                    // Only the dialog is dismissed. The activity stays open so the
                                    // task's confirmation or error can appear on it.
                                    activity.tasks.add(new ReadProfileTask(activity)).execute(url);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.profile_url_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            })
                            .create();

            // OK waits for a host to be typed.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // The initial state is set once the dialog is shown, because its buttons exist
                    // only from then on. An empty field starts with OK disabled.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(text.length() > 0);
                }
            });

            // Opens the soft keyboard together with the dialog, since typing a host is the only
            // action offered.
            dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // Re-evaluated on every edit, so OK toggles as the field goes between empty and
            // non-empty.
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validate();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                private void validate() {
                    if (isValid()) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

                private boolean isValid() {
                    String string = text.getText().toString();

                    // Any non-empty text is valid, including text made only of spaces.
                    if(string.length() <= 0) {
                        return false;
                    }

                    return true;
                }
            });

            return dialog;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading starts here, not in onCreate.
        if (profileUri != null) {
            tasks.add(new ReadProfileTask(this)).execute(profileUri);
            profileUri = null;
        } else if (!runFromLogin && getIntent().getData() == null) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        String action = intent.getAction();
        String mime = intent.getType();
        Uri uri = intent.getData();
        runFromLogin = intent.getBooleanExtra(ARG_RUN_FROM_LOGIN, false);

        // finish() does not end onCreate, so the code below still runs. For that reason the VIEW
        // branch checks the same flag again.
        if (!getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {

            Log.w(TAG, "Attempted a profile switch on a flavour not allowed to do so.");
            finish();
        }

        if (Intent.ACTION_VIEW.equals(action)) {

            // Only the Bradalin profile MIME type is accepted for VIEW intents; any other type closes
            // the activity.
            if (mime != null && MIME_BRADALIN_PROFILE.equals(mime)
                    && getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {

                profileUri = uri.toString();

            } else {
                finish();
            }

        } else if (savedInstanceState == null) {
            ProfileUrlDialogFragment.create().show(getSupportFragmentManager(), ProfileUrlDialogFragment.TAG);
        }

    }

}
