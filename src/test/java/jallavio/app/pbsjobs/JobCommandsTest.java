/*
 * Selects one job at a time in JobsData and runs the jobs screen's Delete, Hold and Resume menu
 * items, each followed by a refetch. It then checks both the stored job and the table: deleted job
 * 17 is gone, queued job 19 is held (H) and held job 18 is queued (Q).
 */
package jallavio.app.pbsjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobCommandsTest extends AppTestBase {
	@Test
	public void deleteHoldAndResumeRunOnTheClusterThenRefetch() throws IOException {
		JobsActivity jobs = openJobsScreen();
		JobsData data = new JobsData(app, CLUSTER).open();

		data.setSelected("17.pbs.example", true);
		fetchAfter(() -> chooseMenu(jobs, "Delete Jobs"));
		// A deleted job is no longer stored, and getJob then returns a job whose id is empty.
		assertEquals("", data.getJob("17.pbs.example").getJobId());
		assertFalse(readTable().contains("17.pbs.example"));

		data.clearSelection();
		data.setSelected("19.pbs.example", true);
		fetchAfter(() -> chooseMenu(jobs, "Hold Jobs"));
		assertEquals("H", data.getJob("19.pbs.example").getStatus());
		assertTrue(readTable().contains("19.pbs.example alice batch sim3 1305 2 2 2gb 04:00 H"));

		data.clearSelection();
		data.setSelected("18.pbs.example", true);
		fetchAfter(() -> chooseMenu(jobs, "Resume Jobs"));
		assertEquals("Q", data.getJob("18.pbs.example").getStatus());
		assertTrue(readTable().contains("18.pbs.example bob batch sim2 -- 1 1 1gb 02:00 Q"));
		data.close();
	}
}
