/*
 * Shows the server's jobs as a sorted list and keeps each row current from a live event stream.
 * onCreate must run first: it builds the handler, the job list, the adapter, the mounts and the
 * stream that onStart opens and onStop closes. A REST fetch (ListJobsTask) replaces the whole
 * list, while onMessage runs off the UI thread, changes Job objects in place or fetches newly seen
 * jobs, then posts the screen work to the handler. JobListAdapter binds each Job to a
 * JobViewHolder, whose update() turns type and state into title, icon, LED, progress colour and
 * the delete button. Tapping a title browses to the folder the job acts on.
 */
package net.bradalin.android.app.browser.jobs;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocketException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bradalin.android.app.browser.AbstractListFragment;
import net.bradalin.android.app.browser.BaseBrowserActivity;
import net.bradalin.android.foundation.sdk.EventStream;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class JobListFragment extends AbstractListFragment implements EventStream.EventHandler {

    private static final String TAG = JobListFragment.class.getCanonicalName();

    /**
     * Key for the Mounts object read in onCreate through getArguments(), so the fragment must be
     * created with an arguments Bundle holding it.
     */
    public static final String ARG_MOUNTS = JobListFragment.class.getName() + ".ARG_MOUNTS";

    /**
     * Created in onCreate, so it posts to that thread's Looper; event-stream callbacks use it to
     * get their view changes onto the UI thread.
     */
    protected Handler handler;
    protected EventStream eventStream;
    /**
     * Used to turn a job's mountId into a Mount, both for row titles and for navigation.
     */
    Mounts mounts;
    
    protected class JobViewHolder extends RecyclerView.ViewHolder {
        
        TextView title;
        TextView description;
        TextView status;
        TextView percentage;
        ProgressBar progress;
        Button action;
        /**
         * Set by onBindViewHolder and by event refreshes before update() runs; both click
         * listeners read it when clicked, so they act on the job bound at that moment.
         */
        Jobs.Job job = null;
        
        public JobViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            description = v.findViewById(R.id.description);
            status = v.findViewById(R.id.status);
            percentage = v.findViewById(R.id.percentage);
            progress = v.findViewById(R.id.progress);
            progress.setIndeterminate(false);
            progress.setMax(100);
            action = v.findViewById(R.id.action);
            action.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A successful delete calls list(), which refetches and redraws the whole
                    // list.
                    tasks.add(new DeleteJobTask(JobListFragment.this)).execute(job);
                }
            });
        }
        
        public void update() {
            // getActivity() is null once the fragment is detached, and getResources() and the
            // theme both need it, so the row is left as it was.
            if (null != getActivity()) {
                title.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), getJobIcon(job), getActivity().getTheme()), null, null, null);
                title.setText(Html.fromHtml(getJobTitle(job)));
                title.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        navigateToJobDestination(job);
                    }
                });
                status.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), getJobStateLed(job), getActivity().getTheme()), null, null, null);
                status.setText(getJobState(job));
                description.setText(Html.fromHtml(getJobDescription(job)));
                // A state outside these four changes none of the progress, percentage or action
                // views, so they keep what this recycled row last showed.
                if (job.state.equals(JobStates.NEW)) {
                    progress.setProgress(0);
                    progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bradalin_grey_0), PorterDuff.Mode.SRC_IN);
                    percentage.setVisibility(View.GONE);
                    // Only a job that has not started offers the delete button.
                    action.setVisibility(View.VISIBLE);
                } else if (job.state.equals(JobStates.RUNNING)) {
                    progress.setProgress(job.progress);
                    progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bradalin_blue_0), PorterDuff.Mode.SRC_IN);
                    percentage.setVisibility(View.VISIBLE);
                    // The string resource formats the integer progress, which is also the bar
                    // value on its 0 to 100 scale.
                    percentage.setText(Html.fromHtml(getResources().getString(R.string.job_percentage, job.progress)));
                    action.setVisibility(View.GONE);
                } else if (job.state.equals(JobStates.DONE)) {
                    // A finished job fills the bar. The colour shows only the reported state; the
                    // LED and status text also look at the job's result.
                    progress.setProgress(100);
                    progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bradalin_green), PorterDuff.Mode.SRC_IN);
                    percentage.setVisibility(View.GONE);
                    action.setVisibility(View.GONE);
                } else if (job.state.equals(JobStates.FAILED)) {
                    progress.setProgress(100);
                    progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bradalin_red), PorterDuff.Mode.SRC_IN);
                    percentage.setVisibility(View.GONE);
                    action.setVisibility(View.GONE);
                }
            } 
        }
    }
    
    protected class JobListAdapter extends RecyclerView.Adapter<JobViewHolder> {
        
        @Override
        public int getItemCount() {
            return jobs.size();
        }
        
        @Override
        public long getItemId(int position) {
            // Ids come from the Job's int hashCode widened to long.
            return jobs.get(position).hashCode();
        }
        
        @NonNull
        @Override
        public JobViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            return new JobViewHolder(inflater.inflate(R.layout.item_job, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull JobViewHolder viewHolder, final int position) {
            viewHolder.job = jobs.get(position);
            viewHolder.update();
        }
        
        @Override
        public int getItemViewType(int position) {
            // Every row uses the single item_job layout.
            return 0;
        }
    }

    /** Read by the event stream's thread too, so each list copies itself on every change. */
    protected volatile List<Jobs.Job> jobs;

    /**
     * Orders by state rank first (running, failed, new, done, then anything else), then newest
     * created first. E.g. RUNNING against DONE gives 0 - 3 = -3, so running comes first; two
     * running jobs created at 100 and 200 give 200 - 100 = 100, so the one at 100 sorts after. The
     * long difference is reduced to -1, 0 or 1 rather than cast to int.
     */
    private Comparator<Jobs.Job> jobComparator = new Comparator<Jobs.Job>() {
        @Override
        public int compare(Jobs.Job a, Jobs.Job b) {
            long diff = getRankForJob(a) - getRankForJob(b);
            if (diff == 0l) {
                diff = b.created - a.created;
            }
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Values matched against Job.type; only the first three carry file parameters that the title
     * and navigation code read.
     */
    interface JobTypes {
        String REMOVE = "net.bradalin.jobs.Files.Remove";
        String COPY = "net.bradalin.jobs.Files.Copy";
        String MOVE = "net.bradalin.jobs.Files.Move";
        String IMPORT_LINK = "net.bradalin.jobs.Files.ImportLink";
        String RESTORE_SNAPSHOT = "net.bradalin.jobs.Files.RestoreSnapshot";
    }

    /**
     * Values matched against Job.state. UNKNOWN is not referenced here; such a job ranks last and
     * shows as failed.
     */
    interface JobStates {
        String NEW = "new";
        String RUNNING = "running";
        String DONE = "done";
        String FAILED = "failed";
        String UNKNOWN = "unknown";
    }

    /**
     * The base list fragment uses these ids for its layout and its empty-list sign.
     */
    public JobListFragment() {
        this.layoutId = R.layout.frag_job_list;
        this.emptyStringId = R.string.empty_jobs;
        this.emptyDrawableId = R.drawable.empty_jobs;
    }

    /**
     * Called by the base list fragment and again after every successful delete.
     */
    @Override
    protected void list() {
        listJobs();
    }

    @Override
    public void onOpened(EventStream stream) {

    }

    @Override
    public void onMessage(EventStream stream, JsonObject msgObj) {
        // A message with no action defaults to "" and is dropped, like any action other than
        // "event".
        if (!msgObj.getString("action", "").equals("event")) {
            return;
        }

        JsonObject event = msgObj.get("event").asObject();

        final String type = event.getString("type", "");
        final String jobId = event.getString("jobId", "");
        if (jobId == null) {
            return;
        }

        // The loop walks a snapshot of the list, so an insert posted to the UI thread at the same
        // time cannot break the iteration.
        Jobs.Job job = null;

        // Finds the job; its row is looked up when the update runs.
        for (final Jobs.Job j : jobs) {
            if (j.id.equals(jobId)) {
                job = j;
                break;
            }
        }

        // A job id not in the list is fetched from the server here, synchronously on the stream's
        // thread and before anything is posted. A failed fetch only logs, and that event is lost.
        if (job == null) {
            final Jobs.Job newJob;
            try {
                newJob = app().api().jobs().job(jobId).get();
            } catch (Exception e) {
                Log.w(TAG, "Failed to fetch updated job.", e);
                return;
            }
            handler.post(new RunWhenAttached() {
                @Override
                public void work() {
                    // Finds the insert point that keeps the comparator order: the index of the
                    // first job the new one sorts before. E.g. ranks [0, 0, 2] and a new failed
                    // job (rank 1) stop at index 2. If a job with the same id is met first,
                    // nothing is inserted, which covers a job added by an earlier event or a
                    // reload.
                    int i = 0;
                    for (Jobs.Job j : jobs) {
                        if (j.id.equals(newJob.id)) {
                            return;
                        }
                        if (jobComparator.compare(newJob, j) < 0) {
                            break;
                        }
                        i++;
                    }
                    jobs.add(i, newJob);
                    // The insert is reported before scrolling so the layout knows the new position
                    // exists.
                    adapter.notifyItemInserted(i);
                    listView.smoothScrollToPosition(i);
                }
            });
            return;
        }

        // Missing fields default to "" and 0, so a jobProgress event without progress sets the bar
        // to 0.
        final String state = event.getString("state", "");
        final int progress = event.getInt("progress", 0);
        // Effectively-final copy so the posted Runnable can capture it.
        final Jobs.Job updateJob = job;

        if (type.equals("jobState")) {
            // The shared Job object is changed in place on the stream's thread; the posted refresh
            // and any later bind read these fields.
            updateJob.state = state;
            // On a final state the result is refetched so isReallyDone can see any failed entries.
            // If that fetch fails, the new state is kept with the old result.
            if (state.equals(JobStates.DONE) || state.equals(JobStates.FAILED)) {
                try {
                    updateJob.result = app().api().jobs().job(updateJob.id).get().result;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to fetch updated job.", e);
                }
            }
        } else if (type.equals("jobProgress")) {
            // Any other event type changes nothing but still posts a refresh of the row.
            updateJob.progress = progress;
        }

        handler.post(new RunWhenAttached() {
            @Override
            public void work() {
                // Only a row that is on screen is refreshed; an off-screen row picks up the
                // changed Job the next time it is bound. The position is looked up now, as an
                // insert may have moved the row.
                View view = listView.getLayoutManager().findViewByPosition(jobs.indexOf(updateJob));
                if (null == view) {
                    return;
                }
                JobViewHolder vh = (JobViewHolder)listView.getChildViewHolder(view);
                if (null == vh) {
                    return;
                }
                // Rebinding makes sure the holder's click listeners and update() use the changed
                // Job.
                vh.job = updateJob;
                vh.update();
            }
        });
    }

    @Override
    public void onClosed(EventStream stream) {
        // Reopen errors are only logged; the list then keeps its last state until onStart opens
        // the stream again.
        try {
            if (eventStream != null && eventStream.isOpen()) {
                eventStream.open(tasks(), app());
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to reopen event stream.", e);
        }
    }

    @Override
    public void onError(EventStream stream, WebSocketException cause) {
        try {
            if (eventStream != null) {
                // Reopens with the same task list and app as onStart, so the stream's work is
                // still tracked by this fragment.
                eventStream.open(tasks(), app());
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to reopen event stream.", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Needs the eventStream built in onCreate; an open failure is logged and the list then
            // changes only on reload.
            eventStream.open(tasks(), app());
        } catch (Exception e) {
            Log.w(TAG, "Failed to open event stream.", e);
        }
    }

    @Override
    public void onStop() {
        // Closing here stops events while the fragment is not visible; onStart opens the stream
        // again.
        if (eventStream != null) {
            eventStream.close();
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and list must exist before the stream is built, because its callbacks use
        // both.
        handler = new Handler();
        jobs = new CopyOnWriteArrayList<>();
        adapter = new JobListAdapter();
        mounts = (Mounts)getArguments().getSerializable(ARG_MOUNTS);
        eventStream = new EventStream(app.getEventStreamUrl(), this);
    }

    private void listJobs() {
        // The task is registered with the fragment's task list before it runs.
        tasks.add(new ListJobsTask(this)).execute();
    }

    private static class ListJobsTask extends BradalinContextTask<JobListFragment, Void, List<Jobs.Job>> {
        public ListJobsTask(JobListFragment context) {
            super(context, (BradalinActivity)context.getActivity());
            // The progress indicator appears only when nothing is listed yet, so a reload keeps
            // the current rows on screen.
            showProgress = context.jobs.isEmpty();
        }
        
        @Override
        protected List<Jobs.Job> doWork(Void... params) throws Exception {
            // Runs off the UI thread; exceptions go to onError.
            return contextEx().app().api().jobs().get().jobs;
        }

        @Override
        protected void onSuccess(List<Jobs.Job> result) {
            JobListFragment f = contextEx();
            // Sorting first keeps the invariant that onMessage's insert relies on. The list is
            // then replaced as a whole, and the volatile write makes the new list visible to the
            // stream's thread.
            Collections.sort(result, f.jobComparator);
            f.jobs = new CopyOnWriteArrayList<>(result);
            if (f.jobs.isEmpty()) {
                // The empty sign follows the fetched result only; later event inserts do not hide
                // it.
                f.emptySign.show(R.drawable.empty_jobs, R.string.empty_jobs);
            } else {
                f.emptySign.hide();
            }
            f.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(Exception error) {
            Log.w(TAG, "Failed to fetch jobs.", error);
            JobListFragment f = contextEx();
            f.app().toast(f.getActivity(), R.string.jobs_list_error);
            // After a failed load the list is cleared rather than left stale, and the toast tells
            // the user why.
            f.jobs = new CopyOnWriteArrayList<Jobs.Job>();
            f.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lower ranks sort earlier in jobComparator. State strings are compared with equals, so a job
     * whose state is null cannot be ranked.
     */
    private int getRankForJob(Jobs.Job job) {
        if (job.state.equals(JobStates.RUNNING)) {
            return 0;
        } else if (job.state.equals(JobStates.FAILED)) {
            return 1;
        } else if (job.state.equals(JobStates.NEW)) {
            return 2;
        } else if (job.state.equals(JobStates.DONE)) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * IMPORT_LINK, RESTORE_SNAPSHOT and unknown types all get the generic icon.
     */
    private int getJobIcon(Jobs.Job job) {
        if (job.type.equals(JobTypes.REMOVE)) {
            return R.drawable.ic_list_jobs_delete;
        } else if (job.type.equals(JobTypes.COPY)) {
            return R.drawable.ic_list_jobs_copy;
        } else if (job.type.equals(JobTypes.MOVE)) {
            return R.drawable.ic_list_jobs_move;
        } else {
            return R.drawable.ic_list_jobs;
        }
    }

    /**
     * Looks only at the first entry of the "files" parameter: its own path for a remove, its "dst"
     * path for a copy or move. It browses the parent folder on the matching mount. The labelled
     * block ends the search at the first match; with no matching mount, or any other job type,
     * nothing happens.
     */
    private void navigateToJobDestination(Jobs.Job job) {
        BaseBrowserActivity activity = (BaseBrowserActivity)getActivity();
        if (job.type.equals(JobTypes.REMOVE)) {
            lookup:
            {
                List<Map<String, Object>> files = (List<Map<String, Object>>) job.parameters.get("files");
                Map<String, Object> fileParams = files.get(0);
                String mountId = (String) fileParams.get("mountId");
                String path = (String) fileParams.get("path");
                for (Mounts.Mount m : mounts.mounts) {
                    if (m.id.equals(mountId)) {
                        activity.browse(m, PathUtils.parent(path), null, null);
                        break lookup;
                    }
                }
            }
        } else if (job.type.equals(JobTypes.COPY)) {
            lookup:
            {
                List<Map<String, Object>> files = (List<Map<String, Object>>) job.parameters.get("files");
                Map<String, Object> fileParams = files.get(0);
                Map<String, Object> dstParams = (Map<String, Object>) fileParams.get("dst");
                String mountId = (String) dstParams.get("mountId");
                String path = (String) dstParams.get("path");
                for (Mounts.Mount m : mounts.mounts) {
                    if (m.id.equals(mountId)) {
                        activity.browse(m, PathUtils.parent(path), null, null);
                        break lookup;
                    }
                }
            }
        } else if (job.type.equals(JobTypes.MOVE)) {
            lookup:
            {
                List<Map<String, Object>> files = (List<Map<String, Object>>) job.parameters.get("files");
                Map<String, Object> fileParams = files.get(0);
                Map<String, Object> dstParams = (Map<String, Object>) fileParams.get("dst");
                String mountId = (String) dstParams.get("mountId");
                String path = (String) dstParams.get("path");
                for (Mounts.Mount m : mounts.mounts) {
                    if (m.id.equals(mountId)) {
                        activity.browse(m, PathUtils.parent(path), null, null);
                        break lookup;
                    }
                }
            }
        }
    }

    /**
     * The returned string goes through Html.fromHtml. A type with no resource of its own shows its
     * raw type string.
     */
    private String getJobTitle(Jobs.Job job) {
        if (job.type.equals(JobTypes.REMOVE)) {
            List<Map<String, Object>> files = (List<Map<String, Object>>)job.parameters.get("files");
            Map<String, Object> fileParams = files.get(0);
            String destination = getLocationDescription((String)fileParams.get("mountId"), (String)fileParams.get("path"));
            return getResources().getString(R.string.job_title_remove, destination);
        } else if (job.type.equals(JobTypes.COPY)) {
            List<Map<String, Object>> files = (List<Map<String, Object>>)job.parameters.get("files");
            Map<String, Object> fileParams = files.get(0);
            Map<String, Object> dstParams = (Map<String, Object>)fileParams.get("dst");
            String destination = getLocationDescription((String)dstParams.get("mountId"), (String)dstParams.get("path"));
            return getResources().getString(R.string.job_title_copy, destination);
        } else if (job.type.equals(JobTypes.MOVE)) {
            List<Map<String, Object>> files = (List<Map<String, Object>>)job.parameters.get("files");
            Map<String, Object> fileParams = files.get(0);
            Map<String, Object> dstParams = (Map<String, Object>)fileParams.get("dst");
            String destination = getLocationDescription((String)dstParams.get("mountId"), (String)dstParams.get("path"));
            return getResources().getString(R.string.job_title_move, destination);
        } else if (job.type.equals(JobTypes.IMPORT_LINK)) {
            return getResources().getString(R.string.job_title_import_link);
        } else if (job.type.equals(JobTypes.RESTORE_SNAPSHOT)) {
            return getResources().getString(R.string.job_title_restore_snapshot);
        } else {
            return job.type;
        }
    }

    /**
     * Describes where a path lives. When the parent folder is "/", or its last segment is null or
     * "/", the matching mount's name is used; the loop has no break, so the last mount with that
     * id wins. Otherwise an absolute parent gives its last segment, and a parent not starting with
     * "/" is returned unchanged.
     */
    private String getLocationDescription(String mountId, String path) {
        String prefix = PathUtils.parent(path);
        if (prefix.equals("/")) {
            for (Mounts.Mount m : mounts.mounts) {
                if (m.id.equals(mountId)) {
                    prefix = m.name;
                }
            }
        } else if (prefix.startsWith("/")) {
            prefix = PathUtils.last(prefix);
            if (prefix == null || prefix.equals("/")) {
                for (Mounts.Mount m : mounts.mounts) {
                    if (m.id.equals(mountId)) {
                        prefix = m.name;
                    }
                }
            }
        }
        return prefix;
    }

    /**
     * Counts the entries of a List-typed "files" parameter as a plural string. Jobs without one
     * get an empty description.
     */
    private String getJobDescription(Jobs.Job job) {
        if (job.parameters != null && job.parameters.containsKey("files") && job.parameters.get("files") instanceof List) {
            List files = (List)job.parameters.get("files");
            int filesCount = files.size();
            return getResources().getQuantityString(R.plurals.job_item_count, filesCount, filesCount);
        }
        return "";
    }

    /**
     * A done job counts as a success only when its result is null, has no "failed" key, or has an
     * empty "failed" list. A "failed" value that is not a List counts as a failure.
     */
    private boolean isReallyDone(Jobs.Job job) {
        return job.state.equals(JobStates.DONE) && (job.result == null || !job.result.containsKey("failed") || (job.result.get("failed") instanceof List && ((List)job.result.get("failed")).size() == 0));
    }

    /**
     * Every state other than new or running that is not a clean success shows as failed, including
     * done-with-failures and unknown states.
     */
    private String getJobState(Jobs.Job job) {
        if (job.state.equals(JobStates.NEW))
            return getResources().getString(R.string.job_state_new);
        else if (job.state.equals(JobStates.RUNNING))
            return getResources().getString(R.string.job_state_running);
        else if (isReallyDone(job))
            return getResources().getString(R.string.job_state_done);
        else
            return getResources().getString(R.string.job_state_failed);
    }

    /**
     * Uses the same state mapping as getJobState, so the LED colour always matches the status
     * text.
     */
    private int getJobStateLed(Jobs.Job job) {
        if (job.state.equals(JobStates.NEW))
            return R.drawable.led_grey;
        else if (job.state.equals(JobStates.RUNNING))
            return R.drawable.led_blue;
        else if (isReallyDone(job))
            return R.drawable.led_green;
        else
            return R.drawable.led_red;
    }

    protected static class DeleteJobTask extends BradalinContextTask<JobListFragment, Jobs.Job, Boolean> {
        public DeleteJobTask(JobListFragment context) {
            super(context, (IBradalinActivity)context.getActivity());
        }

        @Override
        protected Boolean doWork(Jobs.Job... params) throws Exception {
            // Only the first job passed is deleted; the click handler always passes exactly one.
            contextEx().app().api().jobs().job(params[0].id).delete();
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            // Refetching the list drops the deleted job instead of removing its row locally.
            contextEx().list();
        }

        @Override
        protected void onError(Exception error) {

        }
    }
}
