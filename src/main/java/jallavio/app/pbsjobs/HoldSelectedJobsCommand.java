/*
 * Builds a Command from the name qhold and the given job identifiers.
 */
package jallavio.app.pbsjobs;

public class HoldSelectedJobsCommand extends Command
{
    private static String command = "qhold";

    public HoldSelectedJobsCommand(String[] jobs)
    {
        super(command, jobs);
    }
}
