/*
 * Sends "qrls" with the given job ids as its arguments.
 */
package jallavio.app.pbsjobs;

public class ReleaseSelectedJobsCommand extends Command {
	private static String command = "qrls";
	
	public ReleaseSelectedJobsCommand(String []jobIds) {
		super(command, jobIds);
	}

}
