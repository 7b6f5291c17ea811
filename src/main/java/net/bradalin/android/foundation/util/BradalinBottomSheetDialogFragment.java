/*
 * Gives a bottom sheet the application, cast to the app type A, and a task manager for its work.
 * The application is stored as the sheet attaches, and then the onAttachDo hook runs for
 * subclasses. app() and tasks() hand both out to the tasks the sheet starts.
 */
package net.bradalin.android.foundation.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * Base bottom sheet dialog fragment that keeps the application instance and a TaskManager, as BradalinFragment
 * does; its tasks are cancelled on pause.
 */
public abstract class BradalinBottomSheetDialogFragment<A extends ABradalinApp> extends BottomSheetDialogFragment {
    protected A app;
    protected TaskManager tasks = new TaskManager();

    @Override
    public void onPause() {
        // Tasks are cancelled at pause, not at destroy as in BradalinActivity.
        tasks.cancel();
        super.onPause();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.app = (A) context.getApplicationContext();
        onAttachDo(context);
    }

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Below API level M, this deprecated overload also stores the app and runs the hook.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.app = (A) activity.getApplicationContext();
            onAttachDo(activity);
        }
    }

    protected void onAttachDo(Context context) {
    }

    public A app() {
        return app;
    }

    @NonNull
    public TaskManager tasks() {
        return tasks;
    }
}
