/*
 * Checks JobsActivity over the four-job cluster from openJobsScreen. It covers the order and
 * colours of the list, the header fields, the detail screen and how it follows a refresh,
 * filtering by owner (including after saved state is restored), selection through check boxes and
 * the Select All and Clear Selection menus, and a refresh that adds and drops jobs. Each test
 * reads the selection through its own JobsData, which is opened after the screen and closed after
 * the test.
 */
package jallavio.app.pbsjobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JobsScreenTest extends AppTestBase {
	private JobsActivity jobs;
	private JobsData data;

	@Before
	public void openJobs() throws IOException {
		jobs = openJobsScreen();
		// A separate JobsData on the same cluster name reads the selection that the screen stores.
		data = new JobsData(app, CLUSTER).open();
	}

	@After
	public void closeData() {
		data.close();
	}

	private List<View> rows() {
		ListView list = jobs.getListView();
		shadowOf(list).populateItems();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static TextView view(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	private List<String> shownIds() {
		List<String> ids = new ArrayList<String>();
		for (View row : rows()) {
			ids.add(view(row, R.id.jobid).getText().toString());
		}
		return ids;
	}

	private String text(int id) {
		return view(jobs.getWindow().getDecorView(), id).getText().toString();
	}

	private List<String> selected() {
		List<String> ids = new ArrayList<String>();
		for (Job job : data.getSelectedJobs()) {
			ids.add(job.getJobId());
		}
		return ids;
	}

	/**
	 * Picks the owner at the given position in JobOwnersActivity.
	 */
	private void pickOwner(int position) {
		// Owners are listed alice then bob, so position 0 filters to alice and position 1 filters
		// to bob.
		chooseMenu(jobs, "Job Owners");
		JobOwnersActivity owners = next(jobs, JobOwnersActivity.class).get();
		tapRow(owners.getListView(), position);
		returnResult(owners, jobs);
	}

	@Test
	public void listsTheJobsLongestRunningFirstColouredByStatus() {
		List<View> rows = rows();
		// The order follows elapsed time, longest first: 17 has 10:05, 20 has 9:30, 19 has 00:45
		// and held job 18 has none.
		assertEquals(List.of("17.pbs.example", "20.pbs.example", "19.pbs.example", "18.pbs.example"), shownIds());
		// Colours follow status: running R is green, completed C is cyan, queued Q is yellow and
		// held H is red.
		int[] colours = { Color.GREEN, Color.CYAN, Color.YELLOW, Color.RED };
		for (int i = 0; i < 4; i++) {
			assertEquals(colours[i], view(rows.get(i), R.id.jobid).getCurrentTextColor());
		}
		assertEquals("alice", view(rows.get(0), R.id.username).getText().toString());
		assertEquals("10:05", view(rows.get(0), R.id.time).getText().toString());
		assertEquals("4", text(R.id.jobs_count));
		assertEquals(GATEWAY + " : " + CLUSTER, text(R.id.jobs_host));
		// The header's sync time is the cluster's own stored sync time.
		assertEquals(cluster().getSyncTime(), text(R.id.jobs_synctime));
		assertEquals("All", text(R.id.jobs_owner));
	}

	@Test
	public void jobDetailShowsAllFieldsAndFollowsUpdates() throws IOException {
		// Row 1 is job 20 in the elapsed-time order.
		tapRow(jobs.getListView(), 1);
		ActivityController<JobDetailActivity> detail = next(jobs, JobDetailActivity.class);
		View shown = detail.get().getWindow().getDecorView();
		int[] ids = { R.id.job_detail_jobid, R.id.job_detail_owner, R.id.job_detail_queue,
				R.id.job_detail_jobname, R.id.job_detail_session, R.id.job_detail_nodecount,
				R.id.job_detail_tasksreq, R.id.job_detail_memoryreq, R.id.job_detail_timereq,
				R.id.job_detail_status, R.id.job_detail_elapsedtime, R.id.job_detail_nodes };
		String[] fields = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			fields[i] = view(shown, ids[i]).getText().toString();
		}
		// The twelve shown fields match the table line's space-separated fields, in order.
		assertArrayEquals("20.pbs.example bob long sim4 1402 1 4 4gb 10:00 C 9:30 node2/0".split(" "), fields);

		// Changing job 20's status and nodes in the table and then refreshing must update the
		// detail screen that is already open.
		writeTable("20.pbs.example bob long sim4 1402 1 4 4gb 10:00 E 9:41 node3/0");
		fetchAfter(() -> chooseMenu(jobs, "Refresh"));
		assertEquals("E", view(shown, R.id.job_detail_status).getText().toString());
		assertEquals("node3/0", view(shown, R.id.job_detail_nodes).getText().toString());
		detail.destroy();
	}

	@Test
	public void ownerFilterShowsOneOwnersJobsUntilShowAll() {
		chooseMenu(jobs, "Job Owners");
		JobOwnersActivity owners = next(jobs, JobOwnersActivity.class).get();
		ListView list = owners.getListView();
		shadowOf(list).populateItems();
		// Two owners give one row each, although each owns two jobs.
		assertEquals(2, list.getChildCount());
		assertEquals("bob", view(list.getChildAt(1), R.id.owner_item_owner).getText().toString());
		tapRow(list, 1);
		returnResult(owners, jobs);
		// Only bob's jobs remain, in the same elapsed-time order, and the count follows the
		// filter.
		assertEquals(List.of("20.pbs.example", "18.pbs.example"), shownIds());
		assertEquals("bob", text(R.id.jobs_owner));
		assertEquals("2", text(R.id.jobs_count));

		chooseMenu(jobs, "Show All Jobs");
		assertEquals(4, shownIds().size());
		assertEquals("All", text(R.id.jobs_owner));
	}

	@Test
	public void aRestoredOwnerFilterAppliesToTheListToo() {
		pickOwner(1);
		Bundle saved = new Bundle();
		// The filter goes into the saved state; rebuilding with setup(saved) must apply it to both
		// the header and the list.
		jobs.onSaveInstanceState(saved);
		jobs = Robolectric.buildActivity(JobsActivity.class, jobs.getIntent()).setup(saved).get();
		assertEquals("bob", text(R.id.jobs_owner));
		assertEquals(List.of("20.pbs.example", "18.pbs.example"), shownIds());
	}

	@Test
	public void selectionFollowsCheckBoxesSelectAllAndClear() {
		List<View> rows = rows();
		CheckBox completed = (CheckBox) rows.get(1).findViewById(R.id.job_item_checkbox);
		// Row 1 is completed job 20, whose check box is disabled.
		assertFalse(completed.isEnabled());
		((CheckBox) rows.get(3).findViewById(R.id.job_item_checkbox)).setChecked(true);
		// Ticking row 3 selects held job 18 and nothing else.
		assertEquals(List.of("18.pbs.example"), selected());
		chooseMenu(jobs, "Clear Selection");
		assertTrue(selected().isEmpty());

		// With alice's filter on, Select All picks only the two jobs shown.
		pickOwner(0);
		chooseMenu(jobs, "Select All");
		assertEquals(List.of("17.pbs.example", "19.pbs.example"), selected());
		chooseMenu(jobs, "Show All Jobs");
		// Without the filter, Select All selects 17, 18 and 19 but not completed job 20.
		chooseMenu(jobs, "Select All");
		rows();
		assertEquals(List.of("17.pbs.example", "18.pbs.example", "19.pbs.example"), selected());
	}

	@Test
	public void refreshShowsNewJobsAndDropsEndedOnes() throws IOException {
		// The new table keeps 17, adds 21 and drops 18, 19 and 20.
		writeTable("17.pbs.example alice batch sim1 1201 1 1 1gb 12:00 R 10:06 node1/0+node1/1",
				"21.pbs.example carol batch sim5 -- 1 1 1gb 01:00 Q --");
		fetchAfter(() -> chooseMenu(jobs, "Refresh"));
		assertEquals(List.of("17.pbs.example", "21.pbs.example"), shownIds());
		assertEquals("2", text(R.id.jobs_count));
		// Dropped jobs are removed from storage too, not only from the list.
		assertEquals(2, data.getJobCount());
	}
}
