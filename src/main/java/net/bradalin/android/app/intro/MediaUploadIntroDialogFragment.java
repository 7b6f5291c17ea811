/*
 * Shows a dialog for choosing media upload and backup settings and saves them to the app
 * preferences when the positive button is pressed. dialog() inflates the layout, binds five
 * switches and fills them from the preferences. It keeps the Wi-Fi, image and video switches
 * enabled only while upload or backup is on. On confirm, apply() writes the choices, and if upload
 * or backup is on, media permissions are requested through MediaUploadProxyActivity.
 */
package net.bradalin.android.app.intro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.MediaUploadProxyActivity;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class MediaUploadIntroDialogFragment extends BradalinDialogFragment<BradalinApp> {
	public static final String TAG = MediaUploadIntroDialogFragment.class.getName();

	private static final String ARG_MOUNTS = MediaUploadIntroDialogFragment.class.getName() + ".ARG_MOUNTS";
	private static final String ARG_APPCONFIG = MediaUploadIntroDialogFragment.class.getName() + ".ARG_APPCONFIG";

	Map<String, Object> appConfig;
	Mounts mounts;

	SwitchCompat wifi;
	SwitchCompat images;
	SwitchCompat videos;
	SwitchCompat upload;
	SwitchCompat backup;

	/**
	 * Both values go into the arguments so they survive fragment recreation; appConfig must be a
	 * Serializable map, or the cast throws ClassCastException.
	 */
	public static MediaUploadIntroDialogFragment create(final Mounts mounts, final Map<String, Object> appConfig) {
		final MediaUploadIntroDialogFragment fragment = new MediaUploadIntroDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_MOUNTS, mounts);
		bundle.putSerializable(ARG_APPCONFIG, (Serializable) appConfig);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on the arguments set by create; a fragment built without them has null arguments
		// here.
		appConfig = (Map<String, Object>) getArguments().getSerializable(ARG_APPCONFIG);
		mounts = (Mounts) getArguments().getSerializable(ARG_MOUNTS);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return dialog();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		dialog.dismiss();
	}

	/**
	 * The Wi-Fi, image and video choices are written as shown, but upload and backup are only ever
	 * switched on here, so an unchecked switch leaves the stored value unchanged.
	 */
	private void apply() {
		app().prefs().setMediaUploadWifiOnly(wifi.isChecked());
		app().prefs().setMediaUploadImagesEnabled(images.isChecked());
		app().prefs().setMediaUploadVideosEnabled(videos.isChecked());

		if (upload.isChecked()) {
			// Stores a time five minutes ahead: 5 * 60 * 1000 = 300000 ms added to the current
			// epoch milliseconds.
			app().prefs().setMediaAutouploadLast(new Date().getTime() + 5 * 60 * 1000);
			app().prefs().setMediaUploadEnabled(true);
		}

		if (backup.isChecked()) {
			app().prefs().setMediaBackupEnabled(true);
		}
	}

	private Dialog dialog() {
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.frag_media_upload_intro, null);

		wifi = view.findViewById(R.id.media_upload_wifi);
		images = view.findViewById(R.id.media_upload_images);
		videos = view.findViewById(R.id.media_upload_videos);
		upload = view.findViewById(R.id.media_upload_enable);
		backup = view.findViewById(R.id.media_upload_backup);

		// Each of the two listeners combines its own new state with the other switch's state, so
		// the three option switches stay enabled whenever either upload or backup is checked.
		upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				final boolean enabled = backup.isChecked();

				images.setEnabled(isChecked || enabled);
				videos.setEnabled(isChecked || enabled);
				wifi.setEnabled(isChecked || enabled);
			}
		});

		backup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				final boolean enabled = upload.isChecked();

				images.setEnabled(isChecked || enabled);
				videos.setEnabled(isChecked || enabled);
				wifi.setEnabled(isChecked || enabled);
			}
		});

		// The listeners are attached before these calls, so restoring a value that changes a
		// switch also updates the enabled states.
		upload.setChecked(app().prefs().isMediaUploadEnabled());
		backup.setChecked(app().prefs().isMediaBackupEnabled());

		wifi.setChecked(app().prefs().isMediaUploadWifiOnly());
		images.setChecked(app().prefs().isMediaUploadImagesEnabled());
		videos.setChecked(app().prefs().isMediaUploadVideosEnabled());

		// setChecked fires a listener only when the state changes, so switches restored to
		// unchecked would otherwise keep their layout defaults; the enabled states are therefore
		// set explicitly.
		wifi.setEnabled(upload.isChecked() || backup.isChecked());
		images.setEnabled(upload.isChecked() || backup.isChecked());
		videos.setEnabled(upload.isChecked() || backup.isChecked());

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.media_upload_intro_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int i) {
				apply();

				// Permissions are requested only after the preferences are saved, and only when
				// upload or backup is on.
				if (backup.isChecked() || upload.isChecked()) {
					MediaUploadProxyActivity.requestPermissionsForMediaUploadWithLocation(getActivity());
				}

				dialogInterface.dismiss();
			}
		}).setView(view);

		return builder.create();
	}
}
