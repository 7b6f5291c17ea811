package net.bradalin.android.foundation.util;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * An activity that hands its tasks the app and its TaskManager, whatever class it extends.
 */
public interface IBradalinActivity {
    ABradalinApp app();

    TaskManager tasks();
}
