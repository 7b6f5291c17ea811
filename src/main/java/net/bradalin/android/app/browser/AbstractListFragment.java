/*
 * Provides the base for list screens hosted by BaseBrowserActivity. onCreateView inflates the
 * layout in layoutId, attaches the prepared adapter to a vertical RecyclerView, and shows or hides
 * an empty sign. It fills the header icon and title from the arguments under the shared-element
 * transition names. While started, it takes over the activity toolbar's navigation button so that
 * it pops the back stack, then calls list() so the subclass can load its content. onStop hands the
 * button back.
 */
package net.bradalin.android.app.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.EmptySign;
import net.bradalin.android.app.util.TransitionTarget;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.app.R;

abstract
public class AbstractListFragment extends BradalinFragment<BradalinApp> implements TransitionTarget {

    protected int emptyStringId;
    protected int emptyDrawableId;

    protected int layoutId;

    protected RecyclerView listView;

    protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter;

    protected EmptySign emptySign;

    protected Toolbar titlebar;

    protected ImageButton home;

    protected TextView title;

    /**
     * Called at the end of every onStart, after the toolbar button is wired, so content is listed
     * again each time the fragment becomes visible.
     */
    abstract protected void list();

    @Override
    public void onStart() {
        super.onStart();

        // The cast assumes the host is a BaseBrowserActivity; any other host throws
        // ClassCastException here and in onStop.
        final BaseBrowserActivity activity = (BaseBrowserActivity) getActivity();

        activity.getToolbar().setNavigationIcon(R.drawable.ic_bar_home);
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getSupportFragmentManager().popBackStack();
            }
        });

        list();
    }

    @Override
    public void onStop() {
        final BaseBrowserActivity activity = (BaseBrowserActivity) getActivity();

        activity.getToolbar().setNavigationIcon(null);
        activity.getToolbar().setNavigationOnClickListener(null);

        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanseState) {
        super.onCreate(savedInstanseState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId and adapter must be set before the view is created; a null adapter fails at
        // getItemCount below.
        View view = inflater.inflate(layoutId, container, false);

        listView = view.findViewById(R.id.list);

        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptySign = new EmptySign(view);
        // The empty state is decided once, from the adapter's count at view creation; later
        // changes to the data do not re-evaluate it here.
        if(adapter.getItemCount() == 0) {
            emptySign.show(emptyDrawableId, emptyStringId);
        }
        else {
            emptySign.hide();
        }

        titlebar = view.findViewById(R.id.titlebar);
        titlebar.setNavigationIcon(null);

        home = view.findViewById(R.id.home);
        home.setTransitionName(TRANSITION_ICON);

        // Arguments must be present; a fragment created without setArguments throws
        // NullPointerException at containsKey.
        Bundle arguments = getArguments();

        if (arguments.containsKey(ARG_ICON)) {
            home.setImageResource(arguments.getInt(ARG_ICON));
        }

        title = view.findViewById(R.id.title);
        title.setTransitionName(TRANSITION_TEXT);

        if (arguments.containsKey(ARG_TITLE)) {
            title.setText(arguments.getCharSequence(ARG_TITLE));
        }
        return view;
    }
}
