/*
 * Runs the "qstat -n" command and turns its standard output into job records that are pushed into
 * a JobsData. Reading continues until the channel closes or the command is cancelled. Each line
 * that splits into exactly eleven fields fills the shared Job, and the line after it is taken as
 * that job's node list before jobs.update is called. Lines starting with dashes are skipped.
 */
package jallavio.app.pbsjobs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class QstatCommand extends Command {
	private static String command = "qstat -n";
	private static int BYTE_COUNT = 1024;
	private JobsData jobs;
	/**
	 * The same Job instance is refilled for every parsed row and passed to jobs.update each time.
	 */
	private Job job;
	
	public QstatCommand(JobsData jobs) {
		super(QstatCommand.command);
		this.jobs = jobs;
		this.job = new Job();
	}

	@Override
	public void readStdOut(Channel channel) throws IOException {
		readStdOutStream(channel, channel.getInputStream());		
	}
	
	private void readStdOutStream(Channel channel, InputStream in) throws IOException {
		String line;
		int trys = 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in), 
				BYTE_COUNT);
		// Stays true between a parsed job row and the line after it, which is then read as nodes
		// whatever it contains.
		boolean insertedJob = false;
		while(!channel.isClosed() && !isCancelled()) {
			try {
				line = reader.readLine();
				// Drains lines until readLine returns null, then the outer loop checks the channel
				// state again.
				while (line != null && !isCancelled()) {
					if (insertedJob) {
						job.setNodes(line.trim());
						jobs.update(job);
						insertedJob = false;
					} else {
						// See if we are at the beginning
						if (!line.startsWith("-----")) {
							if (insertJob(line)) {
								// Parsed the line.  Expect one more line to see if
								// we have a list of nodes to read. 
								insertedJob = true;
							}
						}
					}
					line = reader.readLine();
				}

			} catch (IOException e) {
				// Read failures are retried with a one-second pause: trys counts up to 6 over six
				// failures, so the seventh is rethrown.
				try {
					if (trys > 5)
						throw e;
					trys ++;
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}			
		}
	}
	
	private boolean insertJob(String line) {
		boolean result = false;
		StringTokenizer tokenizer = new StringTokenizer(line);
		// Header rows or rows with any other token count return false and leave the job untouched.
		if (tokenizer.countTokens() == 11) {
			job.setJobId(tokenizer.nextToken());
			job.setOwner(tokenizer.nextToken());
			job.setQueue(tokenizer.nextToken());
			job.setJobName(tokenizer.nextToken());
			job.setSessionId(tokenizer.nextToken());
			job.setNodeCount(tokenizer.nextToken());
			job.setTasksReq(tokenizer.nextToken());
			job.setMemoryReq(tokenizer.nextToken());
			job.setTimeReq(tokenizer.nextToken());
			job.setStatus(tokenizer.nextToken());
			job.setElapsedTime(tokenizer.nextToken());
			// Flags are reset on each row so values from the previous job do not carry over.
			job.setBeginTracking(false);
			job.setStopTracking(false);
			job.setSelected(false);

			result = true; 
		}
		
		return result;
	}

	
}
