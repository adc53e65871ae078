/*
 * Runs commands on the cluster from its jobs screen through CommandActivity and CommandService,
 * then checks what the screen shows. The cases are stdout followed by stderr, output arriving
 * after the activity is recreated, an unknown program's error text, a gateway error toast on each
 * run for an unreachable cluster, the last command restored on reopening, and a history that lists
 * each command once. One test installs a second package: its receiver hears no COMMAND_SUCCESS,
 * and its forged broadcast leaves the shown result as it was. Each exec waits for the waiting
 * dialog to close, which marks the end of the command.
 */
package jallavio.app.pbsjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandScreenTest extends AppTestBase {
	private JobsActivity jobs;

	@Before
	public void openJobs() throws IOException {
		jobs = openJobsScreen();
	}

	/**
	 * Opens CommandActivity from the jobs screen's Command menu item and lets it settle before the
	 * test uses it.
	 */
	private ActivityController<CommandActivity> openCommand(JobsActivity from) {
		chooseMenu(from, "Command");
		ActivityController<CommandActivity> command = next(from, CommandActivity.class);
		idle();
		return command;
	}

	private static EditText field(CommandActivity command) {
		return (EditText) command.findViewById(R.id.txt_command);
	}

	private static String result(CommandActivity command) {
		return ((TextView) command.findViewById(R.id.txt_command_result)).getText().toString();
	}

	private static void exec(CommandActivity command, String text) {
		field(command).setText(text);
		command.findViewById(R.id.button_exec).performClick();
		// The latest dialog is the waiting dialog shown by the exec tap; once it is hidden, the
		// result is on the screen.
		waitUntil("command to end", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void execShowsStdoutThenStderr() {
		CommandActivity command = openCommand(jobs).get();
		exec(command, "echo out; echo err >&2");
		// stdout comes before stderr, each with its trailing newline, and the field still holds
		// the command.
		assertEquals("out\nerr\n", result(command));
		assertEquals("echo out; echo err >&2", field(command).getText().toString());
	}

	@Test
	public void aCommandEndingAfterTheScreenTurnsShowsItsOutput() {
		ActivityController<CommandActivity> command = openCommand(jobs);
		field(command.get()).setText("sleep 1; echo done");
		command.get().findViewById(R.id.button_exec).performClick();
		// recreate() destroys and rebuilds the activity while the command is still sleeping on the
		// cluster, so the result must reach the new instance.
		command.recreate();
		// Android shows the waiting dialog again in the new screen; Robolectric's shadow leaves that to the test.
		command.get().showDialog(0);
		waitUntil("command to end", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("done\n", result(command.get()));
	}

	@Test
	public void anotherAppNeitherHearsNorFakesCommandResults() throws Exception {
		// Installs a second package, so that a context of another app can register receivers and
		// send broadcasts.
		PackageInfo other = new PackageInfo();
		other.packageName = "other.app";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		Context otherApp = app.createPackageContext(other.packageName, 0);
		final List<Intent> heard = new ArrayList<Intent>();
		otherApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(CommandService.COMMAND_SUCCESS));
		CommandActivity command = openCommand(jobs).get();
		exec(command, "echo mine");
		// The other package's receiver hears nothing when the real command succeeds.
		assertTrue(heard.isEmpty());
		// The forged success broadcast carries a different command, and the shown result must
		// still be mine.
		Intent fake = new Intent(CommandService.COMMAND_SUCCESS);
		fake.putExtra(CommandService.KEY_COMMAND, new Command("echo theirs"));
		otherApp.sendBroadcast(fake);
		idle();
		assertEquals("mine\n", result(command));
	}

	@Test
	public void unknownProgramShowsItsErrorOutput() {
		CommandActivity command = openCommand(jobs).get();
		exec(command, "no_such_program_here");
		// The whole result is the failure message, so a mismatch shows what the screen actually
		// held.
		assertTrue(result(command), result(command).contains("no_such_program_here: not found"));
	}

	@Test
	public void unreachableClusterShowsAnErrorEachTimeAndClosesTheDialog() {
		// Adds the unreachable cluster, which becomes the second row after the cluster from setup.
		fetchAfter(() -> addCluster("127.0.0.4"));
		tapRow((ListView) clusters.findViewById(R.id.cluster_list), 1);
		JobsActivity unreachable = next(clusters, JobsActivity.class).get();
		idle();
		// Toasts are cleared before each exec, so each check sees a toast posted by that run and
		// not one left from before.
		ShadowToast.reset();
		CommandActivity command = openCommand(unreachable).get();
		exec(command, "hostname");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gateway Error: " + GATEWAY));
		ShadowToast.reset();
		exec(command, "hostname");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gateway Error: " + GATEWAY));
	}

	@Test
	public void lastCommandIsBackWhenTheScreenOpensAgain() {
		ActivityController<CommandActivity> first = openCommand(jobs);
		exec(first.get(), "echo again");
		// The first screen is fully torn down, so the command in the reopened screen must come
		// from stored state.
		first.pause().stop().destroy();
		assertEquals("echo again", field(openCommand(jobs).get()).getText().toString());
	}

	@Test
	public void historyListsEachCommandOnceAndAPickFillsTheField() {
		CommandActivity command = openCommand(jobs).get();
		exec(command, "echo one");
		exec(command, "echo two");
		// Running echo one a second time makes three runs but only two distinct commands.
		exec(command, "echo one");
		chooseMenu(command, "Command History");
		CommandHistoryActivity history = next(command, CommandHistoryActivity.class).get();
		ListView list = history.getListView();
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		// Two rows for three runs, and echo two sits in the second row.
		assertEquals("echo two", ((TextView) list.getChildAt(1).findViewById(R.id.command_str)).getText().toString());
		// Picking a row returns it as the result, and handing that back fills the command field.
		tapRow(list, 1);
		returnResult(history, command);
		assertEquals("echo two", field(command).getText().toString());
	}
}
