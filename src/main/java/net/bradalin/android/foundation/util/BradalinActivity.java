package net.bradalin.android.foundation.util;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * Base activity that keeps the application instance and a TaskManager whose tasks are cancelled
 * when the activity is destroyed. Back presses go to the BackHandler first, when one is set.
 */
public abstract class BradalinActivity<A extends ABradalinApp> extends AppCompatActivity implements IBradalinActivity {
    protected A app;
    protected TaskManager tasks = new TaskManager();
    private BackHandler backHandler;

    /** Returns true when it handled the back press. */
    public interface BackHandler {
        boolean onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.onAttach(base));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the fragments are restored, as they reach it through app().
        this.app = (A) getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        tasks.cancel();
        super.onDestroy();
    }

    @Override
    public A app() {
        return app;
    }

    @Override
    public TaskManager tasks() {
        return tasks;
    }

    /** Shown unless the activity is finishing or has saved its state. */
    public void showDialog(DialogFragment f, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!isFinishing() && !fragmentManager.isStateSaved()) {
            f.show(fragmentManager, tag);
        }
    }

    /** Pops every fragment transaction on the back stack. */
    public void clearBackstack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0 && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void onBackPressed() {
        if (backHandler == null || !backHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
