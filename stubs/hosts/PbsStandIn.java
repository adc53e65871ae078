/*
 * Stand-in for a PBS (Torque) batch server, which commands other machines and is not rebuilt here.
 * It answers qstat -n, qdel, qhold and qrls over a job table in a plain text file: one job a
 * line, "id user queue name sessid nds tsk memory time status elapsed [nodes]". The file is read
 * at each command, so editing it changes what the next qstat reports.
 */
package hosts;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PbsStandIn {
    private static final String HEADER =
        "\ncluster:\n"
        + "                                                                         Req'd  Req'd   Elap\n"
        + "Job ID               Username    Queue    Jobname          SessID NDS   TSK    Memory Time  S Time\n"
        + "-------------------- ----------- -------- ---------------- ------ ----- ------ ------ ----- - -----\n";

    private final Path table;

    public PbsStandIn(Path table)
    {
        this.table = table;
    }

    public static boolean handles(String program)
    {
        return program.equals("qstat") || program.equals("qdel") || program.equals("qhold")
            || program.equals("qrls");
    }

    /**
     * Runs one PBS command given as its words and returns its exit status.
     */
    public synchronized int execute(String[] words, PrintStream out, PrintStream err) throws IOException
    {
        List<String[]> jobs = read();
        if (words[0].equals("qstat")) {
            out.print(HEADER);
            for (String[] job : jobs) {
                out.printf("%-20s %-11s %-8s %-16s %6s %5s %6s %6s %5s %s %5s%n", (Object[]) job);
                out.println("   " + (job.length > 11 ? job[11] : "--"));
            }
            return 0;
        }
        int status = 0;
        for (int i = 1; i < words.length; i++) {
            String[] job = find(jobs, words[i]);
            if (job == null) {
                err.println(words[0] + ": Unknown Job Id " + words[i]);
                status = 153;
            } else if (words[0].equals("qdel")) {
                jobs.remove(job);
            } else {
                job[9] = words[0].equals("qhold") ? "H" : "Q";
            }
        }
        write(jobs);
        return status;
    }

    /**
     * A job is named by its full id or by a leading part of it that ends before a dot.
     */
    private static String[] find(List<String[]> jobs, String name)
    {
        for (String[] job : jobs) {
            if (job[0].equals(name) || job[0].startsWith(name + ".")) {
                return job;
            }
        }
        return null;
    }

    private List<String[]> read() throws IOException
    {
        List<String[]> jobs = new ArrayList<String[]>();
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 11) {
                jobs.add(fields);
            }
        }
        return jobs;
    }

    private void write(List<String[]> jobs) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        for (String[] job : jobs) {
            lines.add(String.join(" ", job));
        }
        Files.write(table, lines, StandardCharsets.UTF_8);
    }
}
