/*
 * Base fragment that gives subclasses the typed application object, a TaskManager and guarded ways
 * to show dialogs. The two onAttach overrides together make sure app is assigned and onAttachDo
 * runs once per attach on every API level. From API 23 the Context variant does this, and below it
 * the Activity variant does. The task manager is told to cancel whenever the fragment pauses.
 */
package net.bradalin.android.foundation.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import net.bradalin.android.foundation.app.ABradalinApp;

public abstract class BradalinFragment<A extends ABradalinApp> extends Fragment {
    static private final String TAG = BradalinFragment.class.getName();

    protected A app;
    protected TaskManager tasks;

    public BradalinFragment() {
        tasks = new TaskManager();
    }

    @Override
    public void onPause() {
        // Cancel is requested before the superclass pause, so work started while visible hears of
        // it as soon as the fragment leaves the foreground.
        tasks.cancel();
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unchecked cast, erased to ABradalinApp: the application object must really be an A, or a
        // later use of app as A fails.
        this.app = (A) context.getApplicationContext();
        // Below API 23 the Activity variant, which super calls, has already run onAttachDo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onAttachDo(context);
        }
    }

    // Below API 23 the app is also set up from the Activity variant.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.app = (A) activity.getApplicationContext();
            onAttachDo(activity);
        }
    }

    protected void onAttachDo(Context context) {
    }

    protected void showDialog(DialogFragment f, String tag) {
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {
            f.show(fragmentManager, tag);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected void showActivityDialog(DialogFragment f, String tag) {
        FragmentActivity activity = getActivity();
        // The dialog goes through the hosting activity only when it is a BradalinActivity.
        // Otherwise nothing is shown and a warning is logged.
        if (activity != null && activity instanceof BradalinActivity) {
            ((BradalinActivity) activity).showDialog(f, tag);
        } else {
            Log.w(TAG, "Activity " + activity + " not an instance of BradalinActivity.");
        }
    }

    public A app() {
        return this.app;
    }

    @NonNull
    public TaskManager tasks() {
        return this.tasks;
    }

    /**
     * True only while the fragment both has an activity and is added.
     */
    protected boolean isSafe() {
        return getActivity() != null && isAdded();
    }

    public abstract class RunWhenAttached implements Runnable {
        @Override
        public void run() {
            // Skips work() when the fragment has lost its activity by the time the runnable runs,
            // such as a posted callback arriving after detach.
            if (getActivity() != null) {
                work();
            }
        }
        public abstract void work();
    }
}
