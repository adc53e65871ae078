/*
 * Builds a Command from the name qdel and the given job identifiers.
 */
package jallavio.app.pbsjobs;

public class DeleteSelectedJobsCommand extends Command
{
    private static String command = "qdel";

    public DeleteSelectedJobsCommand(String[] jobs)
    {
        super(command, jobs);
    }
}
