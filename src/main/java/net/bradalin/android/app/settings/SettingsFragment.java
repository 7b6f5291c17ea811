/*
 * Builds and runs the settings screen. onCreate, through the androidx onCreatePreferences step,
 * inflates the preference tree. It then fills in dynamic titles, summaries and choice lists, and
 * attaches click handlers and broadcast receivers for each section that exists. onStart registers
 * those receivers with LocalBroadcastManager, and onStop unregisters them and cancels background
 * tasks, so upload, offline-sync and media-permission updates reach the screen only while it is
 * visible. Changed values arrive through onSharedPreferenceChanged, which sends each known key to
 * a handler that copies it into app prefs or rebuilds part of the UI. A language change or a
 * logout restarts the whole process. The host is cast to SettingsActivity in several places, so it
 * must be one.
 */
package net.bradalin.android.app.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.ui.CircularImageView;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = SettingsFragment.class.getName();
	
	/**
	 * Request code passed to SelectorActivity and matched again in onActivityResult to recognise
	 * the chosen upload location.
	 */
	private static final int REQ_LOCATION = 1;
	
	/**
	 * Pixel size requested for the round profile picture shown on the profile row.
	 */
	private static final int ICON_SIZE = 64;
	
	protected Activity activity;
	protected BradalinApp app;
	protected Map<String, Object> appConfig;
	protected Mounts mounts;
	protected Handler handler;
	/**
	 * Holds background work started here (profile picture load, account deletion). It is created
	 * in onCreate and cancelled in onStop and before the profile picture load.
	 */
	TaskManager tasks;
	/**
	 * Receivers stay null unless onCreate finds their preference section. onStart and onStop skip
	 * registering and unregistering them while they are null.
	 */
	BroadcastReceiver mediaUploadReceiver = null;
	BroadcastReceiver offlineSyncedReceiver = null;
	BroadcastReceiver mediaPermissionsReceiver = null;
	
	/**
	 * Not assigned in this class, so refresh() does nothing while it stays null.
	 */
	protected PreferenceGroupAdapter adapter;
	
    /**
     * Relaunches the app's launcher component in a new task and then ends the process with status
     * 0, so no code after the call runs. If the package has no launch intent, getComponent throws.
     * The exception is logged and the process keeps running.
     */
    private void restart() {
        try {
            Context context = getContext();
            Intent intent = Intent.makeRestartActivityTask(context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName())
                    .getComponent());
            context.startActivity(intent);
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.w(TAG, "Failed to schedule language change restart.", e);
        }	    
	}
	
	/**
	 * Paths appended to the server base URL from prefs. With base B, the terms row opens
	 * "B/legal/tos".
	 */
	public static final String URL_TOS = "/legal/tos";
	public static final String URL_PRIVACY = "/legal/privacy";
	public static final String URL_HELP = "/help/android";

	/**
	 * When enabled, stores now plus 300000 ms (5 * 60 * 1000) as the last-upload time and asks the
	 * host SettingsActivity to enable auto upload. Disabling only clears the enabled flag in app
	 * prefs.
	 */
	public void onAutoUploadChanged(boolean enabled) {
		if (enabled) {
			app.prefs().setMediaAutouploadLast(new Date().getTime() + 5 * 60 * 1000);

			((SettingsActivity) getActivity()).requestEnableAutoUpload();
		} else {
			app.prefs().setMediaUploadEnabled(false);
		}
	}
	
	/**
	 * The new set is not used directly. initExcludeFolderPrefs re-reads the saved exclusions and
	 * rebuilds the whole list.
	 */
	public void onExcludeBucketsChanged(Set<String> values) {
	    initExcludeFolderPrefs();
	}
	
	public void onWifiOnlyChanged(boolean enabled) {
		app.prefs().setMediaUploadWifiOnly(enabled);
	}
	
	/**
	 * The chosen folder comes back through onActivityResult under REQ_LOCATION. The three
	 * resources give the OK label, the cancel label and the title.
	 */
	public void onLocationClicked() {
		SelectorActivity.startForResult(
				this, 
				REQ_LOCATION, 
				R.string.settings_select_location_ok, 
				R.string.settings_select_location_cancel, 
				getResources().getString(R.string.settings_select_location_title));
	}
	
	public void onBackupClicked() {
		((SettingsActivity) getActivity()).confirmStartBackup();
	}
	
	/**
	 * Hands every pending media upload to the app to finish. The cancel row's count is later
	 * updated by mediaUploadReceiver when ACTION_MEDIA_UPLOAD is broadcast.
	 */
	public void onRemoveAllClicked() {
		app.finishAllMediaUploads();
	}
	
	public void onDownloadLinkProtectionChanged(boolean enabled) {
		app.prefs().setSecurityDlPassword(enabled);
	}
	
	public void onUploadLinkProtectionChanged(boolean enabled) {
		app.prefs().setSecurityUlPassword(enabled);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);

	    // Both fields are needed before onCreate, which calls app.prefs() right away.
	    activity = (Activity) context;
	    // The host must implement IBradalinActivity and return a BradalinApp, or this cast throws.
	    app = (BradalinApp) ((IBradalinActivity) context).app();
	}

	
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Below API 23 the same host fields are set again through this older callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.activity = activity;
            this.app = (BradalinApp) ((IBradalinActivity) activity).app();
        }
    }

    /**
     * One choice in the language list: the label shown to the user and the code stored as the
     * preference value. An empty code stands for the system language.
     */
    private class LanguageInfo {
		String name;
		String code;
		
		/**
		 * Parses "name;code" with the name first. When there is no second part, the code becomes
		 * "" so later equals() checks never meet null.
		 */
		public LanguageInfo(String line) {
			String[] parts = line.split(";");
			this.name = parts[0];
			if (parts.length >= 2) {
				this.code = parts[1]; 
			} else {
				this.code = "";
			}
		}

		public LanguageInfo(String name, String code) {
			this.name = name;
			this.code = code;
		}
	}

	/**
	 * Returns the system-language choice at index 0, followed by one choice for each resource
	 * entry. setLanguageSummary depends on index 0 being the fallback.
	 */
	private LanguageInfo[] getLanguageChoices() {
		String[] langs = getResources().getStringArray(R.array.net_bradalin_app_config_languages);
		List<LanguageInfo> choices = new ArrayList<>(langs.length);
		
		String systemName = getResources().getString(R.string.settings_language_system);
		choices.add(new LanguageInfo(systemName, ""));
		
		// entries are "code;name"
		for (String lang : langs) {
			String[] parts = lang.split(";");
			if (parts.length == 2) {
				choices.add(new LanguageInfo(parts[1], parts[0]));
			}
		}
		return choices.toArray(new LanguageInfo[choices.size()]);
	}
	
	/**
	 * getEntries and getValues walk the same array in the same order, so the label at index i
	 * always matches the value at index i in the ListPreference.
	 */
	private String[] getEntries(LanguageInfo[] choices) {
		String[] entries = new String[choices.length];
		for (int i = 0; i < entries.length; ++i) {
			entries[i] = choices[i].name;
		}
		return entries;
	}

	private String[] getValues(LanguageInfo[] choices) {
		String[] values = new String[choices.length];
		for (int i = 0; i < values.length; ++i) {
			values[i] = choices[i].code;
		}
		return values;
	}
	
	/**
	 * Offers every media bucket as a choice, adding saved exclusions that the scan no longer finds
	 * so they stay visible and checked. For example, scanned {Camera, Screenshots} with excluded
	 * {Old} gives sorted entries [Camera, Old, Screenshots] with Old checked. The labels double as
	 * stored values. While upload is off, the list is emptied and no values are checked.
	 */
	private void initExcludeFolderPrefs() {
	    MultiSelectListPreference listPref = findPreference("media.upload.exclude.buckets");
	    if (listPref != null) {
	        if (app.prefs().isMediaUploadEnabled()) {
	            Set<String> exclude = app.prefs().getMediaUploadExcludeBuckets();

	            Set<String> folders = MediaStoreUtils.scanAllMediaForBuckets(app);
	            folders.addAll(exclude);
	            String[] foldersArray = new String[folders.size()];
	            folders.toArray(foldersArray);
	            Arrays.sort(foldersArray);
	            listPref.setEntries(foldersArray);
	            listPref.setEntryValues(foldersArray);
	            
	            listPref.setValues(exclude);
	        } else {
	            listPref.setEntries(new CharSequence[0]);
	            listPref.setEntryValues(new CharSequence[0]);
	            listPref.setValues(new HashSet<String>());
	        }
	    }
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // Each receiver is registered only if onCreate created it. onStop undoes this with the
	    // same null checks.
	    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
	    
	    if (offlineSyncedReceiver != null) {
	        manager.registerReceiver(offlineSyncedReceiver, new IntentFilter(OfflineSyncManager.ACTION_OFFLINE_SYNC_UPDATE));
	    }
	    
	    if (mediaUploadReceiver != null) {
	        manager.registerReceiver(mediaUploadReceiver, new IntentFilter(BradalinApp.ACTION_MEDIA_UPLOAD));
	    }
	    
        if (mediaPermissionsReceiver != null) {
            manager.registerReceiver(mediaPermissionsReceiver, new IntentFilter(MediaStoreUtils.ACTION_MEDIA_PERMISSION_GRANTED));
        }
        
        // The bucket scan is repeated each time the screen starts, so media added while it was
        // hidden is listed.
        initExcludeFolderPrefs();
        
        UsagePreference usagePref = findPreference("usage");
        if (usagePref != null) {
            // mounts comes from the fragment arguments in onCreate and must be non-null when a
            // "usage" row exists.
            usagePref.setMounts(mounts.mounts);
        }
	}
	
	/**
	 * Tells the list adapter that rows changed so new titles, summaries and enabled states are
	 * drawn.
	 */
	private void refresh() {
	    if (adapter != null) {
	        adapter.notifyDataSetChanged();
	    }
	}
	
	@Override
	public void onStop() {
	    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
	    
	    if (mediaUploadReceiver != null) {
	        manager.unregisterReceiver(mediaUploadReceiver);
	    }
	    
	    if (offlineSyncedReceiver != null) {
	        manager.unregisterReceiver(offlineSyncedReceiver);
	    }

	    if (mediaPermissionsReceiver != null) {
	        manager.unregisterReceiver(mediaPermissionsReceiver);
	    }

	    // Cancels background work, such as a profile picture load or account deletion, so it does
	    // not call back into a stopped screen.
	    tasks.cancel();
	    super.onStop();
	}
	
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        CharSequence title = getPreferenceScreen().getTitle();

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        ActionBar abar = ((SettingsActivity) activity).getSupportActionBar();

        if (abar == null) {
            return;
        }

        if (title != null) {
            abar.setTitle(title);
        } else {
            abar.setTitle(R.string.settings_title);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs onCreatePreferences, so every findPreference call below sees the
		// inflated tree.
		super.onCreate(savedInstanceState);
	    
		// The arguments must be present and hold both values.
		appConfig = (Map<String, Object>) getArguments().getSerializable(SettingsActivity.ARG_APPCONFIG);
	    mounts = (Mounts) getArguments().getSerializable(SettingsActivity.ARG_MOUNTS);

	    // Created on the calling thread's looper and used for the delayed reset of the About tap
	    // counter.
	    handler = new Handler();
	    tasks = new TaskManager();	    
	    
		// Paired with unregisterListener in onDestroy. Until then, every preference change goes to
		// onSharedPreferenceChanged.
		app.prefs().registerListener(this);
		
		Preference preferenceInfo = findPreference("profile.info");
		if (preferenceInfo != null) {
	    	tasks.cancel();
	    	preferenceInfo.setTitle(app.getUserName());
	    	preferenceInfo.setSummary(app.getUserEmail());

	    	// The loader callback holds the row only weakly. If the row has been released before
	    	// the bitmap arrives, the icon update is dropped.
	    	final WeakReference<Preference> preferenceRef = new WeakReference<>(preferenceInfo);
	    	
	    	ProfilePicture.ProfilePictureSetter setter = new ProfilePicture.ProfilePictureSetter() {
                @Override
                public void set(Bitmap bitmap) {
                    Preference preference = preferenceRef.get();
                    if (preference != null) {
                        preference.setIcon(new BitmapDrawable(getResources(), CircularImageView.createCircularBitmap(bitmap)));
                    }
                }
            };

            // Loads the account's picture at ICON_SIZE, with ic_profile_account as the resource
            // passed for the case of no picture, and then crops it to a circle in the setter.
            ProfilePicture.getInstance().setImageViewBitmap(app, tasks, setter, app.getAccountUserId(), ICON_SIZE, R.drawable.ic_profile_account);
		}
	    
        Preference preferenceBuySpace = findPreference("buyspace");
        if (preferenceBuySpace != null) {
            // A build-time flag decides whether the buy-space row is hidden or opens the
            // configured URL.
            if (!getResources().getBoolean(R.bool.net_bradalin_app_config_buy_space_enabled)) {
                preferenceBuySpace.setVisible(false);
            } else {
                preferenceBuySpace.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Uri uri = Uri.parse(getResources().getString(R.string.net_bradalin_app_config_buy_space_url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }
	    
	    ListPreference preferenceLanguage = findPreference("language");
	    if (preferenceLanguage != null) {
	    	LanguageInfo[] choices = getLanguageChoices();
	    	preferenceLanguage.setEntries(getEntries(choices));
	    	preferenceLanguage.setEntryValues(getValues(choices));	    	
	    	
	    	// The summary shows the label of the stored language code rather than the raw code.
	    	String locale = app.prefs().getLanguage();
	    	setLanguageSummary(locale);
	    }

	    Preference preferenceAbout = findPreference("info.about");
	    if (preferenceAbout != null) {
    	    preferenceAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    	    	// Counts taps on the About row. The first tap schedules a reset to 0 after 10000
    	    	// ms, so seven taps inside that window flip the power-user flag. The activity is
    	    	// then finished and relaunched with its own intent so power-user rows such as the
    	    	// upload location appear or disappear.
    	    	int count = 0;
				@Override
				public boolean onPreferenceClick(Preference preference) {
					count++;
					if (count == 1) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								count = 0;
							}
						}, 10000);
					} else if (count == 7) {
						Log.i(TAG, "Woohoo!");
						boolean powerUser = !app.prefs().isPowerUser();
						if (powerUser) {
							app.toast(getActivity(), "Woohoo!");
						} else {
							app.toast(getActivity(), "Boohoo...");
						}
						app.prefs().setPowerUser(powerUser);
						getActivity().finish();
						startActivity(getActivity().getIntent());
					}
					return true;
				}
			});
	    }
	    
        PreferenceScreen preferenceLocalSecurity = findPreference("security.password");
        if (preferenceLocalSecurity != null) {
            // When local security is turned off in the configuration, the whole password screen is
            // removed rather than hidden.
            if (!getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
                getPreferenceScreen().removePreference(preferenceLocalSecurity);
            }
        }
        
        final Preference preferenceTos = findPreference("info.tos");
        if (preferenceTos != null) {
        	preferenceTos.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference preference) {
        			Uri uri = Uri.parse(app.getPrefs().getBaseUrl() + URL_TOS);
                	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                	startActivity(intent);
        			return true;
        		}
        	});
        }

        final Preference preferencePp = findPreference("info.pp");
        if (preferencePp != null) {
            preferencePp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse(app.getPrefs().getBaseUrl() + URL_PRIVACY);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });
        }

        final Preference preferenceHelp = findPreference("info.help");
        if (preferenceHelp != null) {
            preferenceHelp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse(app.getPrefs().getBaseUrl() + URL_HELP);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // Opens a mail composer addressed to the bug-report recipient with a preset subject. With
        // no app for mailto, the exception is caught and the click still counts as handled.
        final Preference preferenceBug = findPreference("info.bug");
        if (preferenceBug != null) {
        	preferenceBug.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference preference) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setData(Uri.parse("mailto:" + getResources().getString(R.string.bug_report_recipient)));
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.bug_report_subject)); 
                    try {
                    	startActivity(mailIntent);
                    } catch (ActivityNotFoundException e) {
                    }
        			return true;
        		}
        	});
        }

		Preference preferenceDeleteAccount = findPreference("info.deleteaccount");
		if (preferenceDeleteAccount != null) {
			// The delete-account row is shown only when the configuration allows it. Clicking it
			// runs DeleteAccountTask, which is tracked in tasks so onStop can cancel it.
			if(getResources().getBoolean(R.bool.net_bradalin_app_config_deleteaccountenabled)){
				preferenceDeleteAccount.setVisible(true);
				preferenceDeleteAccount.setOnPreferenceClickListener(new OnPreferenceClickListener(){
					@Override
					public boolean onPreferenceClick(Preference preference) {
						tasks.add(new DeleteAccountTask((SettingsActivity) getActivity()))
							.execute();
						return true;
					}
				});
			} else {
				preferenceDeleteAccount.setVisible(false);
			}
		}
	    
	    final Preference preferenceLogout = findPreference("logout");
	    if (preferenceLogout != null) {
	        preferenceLogout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        	@Override
	        	public boolean onPreferenceClick(Preference preference) {
	        		// Logs out and then restarts the process so no screen keeps the old account's
	        		// state.
	        		app.logout();
                    restart();
	        		return true;
	        	}
	        });
	    }
	    
	    PreferenceScreen preferenceUpload = findPreference("media.upload");
	    if (preferenceUpload != null) {
	        Preference preferenceLocation = preferenceUpload.findPreference("media.upload.base");
	        if (preferenceLocation != null) {
	        	// The upload destination row exists only for power users. For others, it is
	        	// removed from the upload screen.
	        	boolean powerUser = app.prefs().isPowerUser();
	        	if (!powerUser) {
	        		preferenceUpload.removePreference(preferenceLocation);
	        	} else {
    	        	preferenceLocation.setSummary(app.prefs().getMediaUploadPath());
    	        	preferenceLocation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    	        		@Override
    	        		public boolean onPreferenceClick(Preference preference) {
    	        			onLocationClicked();
    	        			return true;
    	        		}
        	        });
	        	}
	        }
	        
	        // The backup and cancel rows are used without null checks, so the upload screen must
	        // contain both keys.
	        Preference preferenceBackup = preferenceUpload.findPreference("media.upload.backup");
        	preferenceBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference preference) {
        			onBackupClicked();
        			return true;
        		}
	        });
	        
	        Preference preferenceCancel = preferenceUpload.findPreference("media.upload.cancel");
	        preferenceCancel.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        		@Override
        		public boolean onPreferenceClick(Preference preference) {
        			onRemoveAllClicked();
        			return true;
        		}
	        });
        	// The count is passed twice: once to choose the plural form and once as the format
        	// argument. For a count of 0 the row is also disabled.
        	int count = (int) app.getMediaUploadCount();
        	preferenceCancel.setTitle(getResources().getQuantityString(R.plurals.settings_cancel_all_media_uploads, count, count));
        	preferenceCancel.setEnabled(count > 0);
        	
        	// Re-reads the upload count on each ACTION_MEDIA_UPLOAD broadcast. It looks the row up
        	// again instead of reusing the local found during creation.
        	mediaUploadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Preference preferenceCancel = findPreference("media.upload.cancel");
					int count = (int) app.getMediaUploadCount();
		        	preferenceCancel.setTitle(getResources().getQuantityString(R.plurals.settings_cancel_all_media_uploads, count, count));
		        	preferenceCancel.setEnabled(count > 0);
		        	refresh();
				}
			};
			
			// Rebuilds the bucket list once media permission is granted, since the scan can only
			// find buckets after that.
			mediaPermissionsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    initExcludeFolderPrefs();
                }
            };
	    }
	    
	    
	    PreferenceScreen preferenceOffline = findPreference("offline");
	    if (preferenceOffline != null) {
	        Preference preferenceCount = preferenceOffline.findPreference("offline.count");
	        final OfflineSyncManager sync = OfflineSyncManager.getInstance(app);
	        final DocumentCache cache = DocumentCache.getInstance(app);
	        if (preferenceCount != null) {
	            // The title combines the offline file count, which also chooses the plural form,
	            // with their total size formatted by SizeFormatter.
	            int count = (int) cache.getOfflineFilesCount();
	            long size = cache.getOfflineFilesSize();
	            preferenceCount.setTitle(getResources().getQuantityString(
	                    R.plurals.settings_offline_count, count, count, SizeFormatter.format(size)));
	        }

	        Preference preferenceSync = preferenceOffline.findPreference("offline.sync");
	        if (preferenceSync != null) {
	            preferenceSync.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sync.requestOfflineSync();
                        return true;
                    }
                });
	        }

            Preference preferenceRefresh = preferenceOffline.findPreference("offline.refresh");
            // The refresh row needs offline.refresh to exist. When enabled, it purges the ignored
            // offline roots before asking for a sync, unlike the plain sync row.
            boolean enableOfflinePush = getResources().getBoolean(R.bool.net_bradalin_app_config_offlinepush);
            if (enableOfflinePush) {
                preferenceRefresh.setVisible(true);
                preferenceRefresh.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sync.purgeIgnoredOfflineRoots();
                        sync.requestOfflineSync();
                        return true;
                    }
                });
            } else {
                preferenceRefresh.setVisible(false);
            }
	        
            // Runs the same count-and-size title update as above on each offline sync broadcast.
            offlineSyncedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Preference preferenceCount = findPreference("offline.count");
                    if (preferenceCount != null) {
                        int count = (int) cache.getOfflineFilesCount();
                        long size = cache.getOfflineFilesSize();
                        preferenceCount.setTitle(getResources().getQuantityString(
                                R.plurals.settings_offline_count, count, count, SizeFormatter.format(size)));
                        refresh();
                    }
                }
            };
	    }
	    
	    // The title is built from the app label, version name, description and server base URL
	    // from this package's own info. If the package lookup fails, the row keeps its inflated
	    // title and icon.
	    Preference preferenceAboutDetails = findPreference("info.about");
	    if (preferenceAboutDetails != null) {
	    	Context context = getActivity().getApplicationContext();
	    	
	    	try {
				String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
				String description = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadDescription(context.getPackageManager()).toString();
				String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				String baseUrl = app.getPrefs().getBaseUrl();
				preferenceAboutDetails.setIcon(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadIcon(context.getPackageManager()));
				preferenceAboutDetails.setTitle(getResources().getString(R.string.settings_about, name, version, description, baseUrl));
			} catch (PackageManager.NameNotFoundException e) {
			}
	    }

	}

	@Override
	public void onDestroy() {
		// Removes the listener added in onCreate so preference changes stop reaching this fragment
		// after it is destroyed.
		app.prefs().unregisterListener(this);
		
	    super.onDestroy();
	}
	

	/**
	 * Shows the label whose code equals locale, or the system-language label at index 0 when
	 * nothing matches. For example, "" or an unlisted "xx" both show the system label.
	 */
	private void setLanguageSummary(String locale) {
		
		Preference preferenceLanguage = findPreference("language");
		if (preferenceLanguage == null) {
			return;
		}

    	LanguageInfo[] langs = getLanguageChoices();
    	String localeName = langs[0].name;
    	for (LanguageInfo lang : langs) {
    		if (lang.code.equals(locale)) {
    			localeName = lang.name;
    			break;
    		}
    	}
    	preferenceLanguage.setSummary(localeName);
    	refresh();
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Each key is mapped to its handler with its own default. Wi-Fi-only and upload-link
		// protection default to true, and the other booleans default to false.
		if (key.equals("language")) {
			String locale = sharedPrefs.getString(key, "");
			setLanguageSummary(locale);
			
			// commit() writes synchronously, so it finishes before restart() ends the process and
			// the relaunched app reads the new language.
			sharedPrefs.edit().commit();

            restart();
		} else if (key.equals("media.upload.enabled")) {
			onAutoUploadChanged(sharedPrefs.getBoolean(key, false));
		} else if (key.equals("media.upload.wifi")) {
			onWifiOnlyChanged(sharedPrefs.getBoolean(key, true));
		} else if (key.equals("security.password.dl")) {
		    onDownloadLinkProtectionChanged(sharedPrefs.getBoolean(key, false));
		} else if (key.equals("security.password.ul")) {
		    onUploadLinkProtectionChanged(sharedPrefs.getBoolean(key, true));
		} else if (key.equals("media.upload.exclude.buckets")) {
		    onExcludeBucketsChanged(sharedPrefs.getStringSet(key, new HashSet<String>()));
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only REQ_LOCATION is handled here. The selected file's mount and path become the upload
    	// destination, and the summary shows the path, or "-" when no mount is stored.
    	if (requestCode == REQ_LOCATION) {
    		if (resultCode == Activity.RESULT_OK) {
    			FilesProvider.FFile file = (FilesProvider.FFile) data.getSerializableExtra(SelectorActivity.ARG_SELECTED);
        		app.prefs().setMediaUploadDestination(file.mountId, file.path);
        		Preference preferenceLocation = findPreference("media.upload.base");
        		if (app.prefs().getMediaUploadMount() != null) {
        			preferenceLocation.setSummary(app.prefs().getMediaUploadPath());
        		} else {
        			preferenceLocation.setSummary("-");
        		}
    			refresh();
    		}
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * Fetches a one-time login token in the background and then opens the browser on the server's
     * remove-account page through that token. Failures are ignored.
     */
    private static class DeleteAccountTask extends BradalinContextTask<SettingsActivity, Void, String> {
    	public DeleteAccountTask(SettingsActivity activity) {
    		super(activity, activity);
    	}
    	
    	@Override
    	protected String doWork(Void... params) throws Exception {
    		// Uses the activity's API client to request a one-time token for the current user. Any
    		// exception thrown here goes to onError.
    		return contextEx().app().api().xself().ota().get().token;
		}
    	
    	@Override
    	protected void onSuccess(String token) {
    		try {
				SettingsActivity activity = contextEx();
				// The redirect URL is percent-encoded so its "?" and "=" become %3F and %3D and
				// stay inside the single redirect query value, giving server + "/login/ota/" +
				// token + "?redirect=" + encoded redirect.
				String redirect = activity.app().getServer() + "/app/remove-account?platform=android";
				String url = activity.app().getServer() + "/login/ota/" + token + "?redirect=" + URLEncoder.encode(redirect, "UTF-8");
				
				Intent browser = new Intent(Intent.ACTION_VIEW);
				browser.setData(Uri.parse(url));
				activity.startActivity(browser);
			} catch (UnsupportedEncodingException e) {
			}
    	}
    	
    	@Override
    	protected void onError(Exception e) {
    	}
    }

}
