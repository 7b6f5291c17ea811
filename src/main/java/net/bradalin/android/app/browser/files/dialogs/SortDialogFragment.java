/*
 * Lets the user pick a sort attribute and direction from a three-row list and returns that choice
 * to the opening fragment. create stores the current attribute and direction; onCreate reads them
 * with defaults "name" and 1, and saved state overrides both after recreation. Row taps change the
 * shared attr and dir fields and refresh SortAdapter, which reads those same fields to draw one
 * arrow on the selected row. Nothing is reported until OK passes the current pair to the callback;
 * Cancel and back-press both go through onCancel.
 */
package net.bradalin.android.app.browser.files.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class SortDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public interface SortDialogCallbacks {

        public abstract void onSortDialogOk(String attr, int dir);

        public abstract void onSortDialogCancel();

    }

    public final static String TAG = SortDialogFragment.class.getName();

    public final static String ARG_ATTR = TAG + ".ARG_ATTR";
    public final static String ARG_DIR = TAG + ".ARG_DIR";

    String attr;
    /**
     * The click handler only ever writes 1 or -1; bindView shows an upward arrow for 1 and a
     * downward one for any other value.
     */
    int dir;

    SortDialogCallbacks callbacks;
    SortAdapter adapter;

    /**
     * Parallel with choiceNames: index i is list row i, so both arrays must keep the same length
     * and order, because getCount uses this one while bindView indexes the other.
     */
    String[] choiceValues = new String[] { "name", "size", "time" };

    int[] choiceNames = new int[] { R.string.sort_name, R.string.sort_size, R.string.sort_time };

    public static SortDialogFragment create(String attr, int dir, Fragment parent) {
        Bundle args = new Bundle();
        args.putString(ARG_ATTR, attr);
        args.putInt(ARG_DIR, dir);

        SortDialogFragment fragment = new SortDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(parent, 0);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attr = getArguments().getString(ARG_ATTR, "name");
        dir = getArguments().getInt(ARG_DIR, 1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            attr = savedInstanceState.getString(ARG_ATTR, attr);
            dir = savedInstanceState.getInt(ARG_DIR, dir);
        }

        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_ATTR, attr);
        outState.putInt(ARG_DIR, dir);
    }

    @Override
    public void onAttachDo(Context activity) {
        if (getTargetFragment() instanceof SortDialogCallbacks) {
            callbacks = (SortDialogCallbacks) getTargetFragment();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onSortDialogCancel();
        }

        dialog.dismiss();
    }

    private Dialog dialog() {
        adapter = new SortAdapter();
        ListView list = (ListView) getActivity().getLayoutInflater().inflate(R.layout.frag_sort_list, null);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the already selected attribute flips the direction: "name" with dir 1
                // becomes -1, and a second tap restores 1. A dir of 0 would become 1, since only
                // values above zero flip to -1.
                if (attr.equals(choiceValues[position])) {
                    if (dir > 0) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                } else {
                    // Switching attribute resets the direction, so time starts at -1 and the
                    // others at 1; for example "name",-1 followed by a tap on "size" gives
                    // "size",1.
                    attr = choiceValues[position];
                    if (choiceValues[position].equals("time")) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                }

                // Redraws every row so the arrow moves to the new attribute or turns around.
                adapter.notifyDataSetChanged();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort_title).setPositiveButton(R.string.sort_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callbacks != null) {
                    // Sends the pair as it stands, even when the user tapped nothing.
                    callbacks.onSortDialogOk(attr, dir);
                }

                dialog.dismiss();
            }
        }).setNegativeButton(R.string.sort_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() instead of dismiss() routes through onCancel so the cancel callback
                // fires.
                dialog.cancel();
            }
        }).setView(list);
        return builder.create();
    }

    /**
     * Holds no state of its own; every row is drawn from the outer attr, dir, choiceValues and
     * choiceNames.
     */
    protected class SortAdapter extends BaseAdapter {
        public SortAdapter() {
        }

        @Override
        public int getCount() {
            return choiceValues.length;
        }

        @Override
        public Object getItem(int position) {
            return choiceValues[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled row views are reused; bindView sets text and arrow visibility on every
            // call, so a reused row never keeps an arrow from its earlier position.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_sort, parent, false);
            }

            bindView(view, position);

            return view;
        }

        private void bindView(View view, int position) {
            TextView attribute = view.findViewById(R.id.sort_attribute);
            // This local named dir hides the field of the same name, which is why the direction is
            // read as SortDialogFragment.this.dir.
            ImageView dir = view.findViewById(R.id.sort_dir);

            attribute.setText(getActivity().getResources().getString(choiceNames[position]));

            if (attr.equals(choiceValues[position])) {
                if (SortDialogFragment.this.dir == 1) {
                    dir.setImageResource(R.drawable.ic_action_arrow_upward);
                } else {
                    dir.setImageResource(R.drawable.ic_action_arrow_downward);
                }
                dir.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the arrow's space reserved, so every row keeps
                // the same layout.
                dir.setVisibility(View.INVISIBLE);
            }
        }
    }
}
