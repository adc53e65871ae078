/*
 * Stand-in SSH gateway and PBS cluster for running and testing the app on this machine, built on
 * Apache MINA SSHD. The gateway (127.0.0.2:22) takes the one user and password given at start and
 * allows direct-tcpip forwarding; the cluster (127.0.0.3:22) takes the same login and answers
 * qstat, qdel, qhold and qrls from PbsStandIn's job table, and runs any other command with
 * /bin/sh -c on this machine.
 *
 * By hand: java hosts.StandInHosts USER PASSWORD JOB_TABLE_FILE
 */
package hosts;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInHosts {
    public static final String GATEWAY = "127.0.0.2";
    public static final String CLUSTER = "127.0.0.3";

    private final SshServer gateway;
    private final SshServer cluster;
    private final PbsStandIn pbs;

    public StandInHosts(String user, String password, Path jobTable) throws IOException
    {
        gateway = server(GATEWAY, user, password);
        gateway.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        cluster = server(CLUSTER, user, password);
        pbs = new PbsStandIn(jobTable);
        cluster.setCommandFactory(new CommandFactory() {
            @Override
            public Command createCommand(ChannelSession channel, String command) throws IOException
            {
                final String[] words = command.trim().split("\\s+");
                if (!PbsStandIn.handles(words[0])) {
                    return new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel);
                }
                return new AbstractCommandSupport(command, null) {
                    @Override
                    public void run()
                    {
                        PrintStream out = new PrintStream(getOutputStream(), true);
                        PrintStream err = new PrintStream(getErrorStream(), true);
                        try {
                            onExit(pbs.execute(words, out, err));
                        } catch (IOException e) {
                            err.println(e.getMessage());
                            onExit(1);
                        }
                    }
                };
            }
        });
        gateway.start();
        cluster.start();
    }

    private static SshServer server(String host, final String user, final String password)
    {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(host);
        server.setPort(22);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
        return server;
    }

    /**
     * The PBS stand-in; holding its lock keeps PBS commands waiting.
     */
    public PbsStandIn pbs()
    {
        return pbs;
    }

    public static void main(String[] args) throws Exception
    {
        new StandInHosts(args[0], args[1], Paths.get(args[2]));
        System.out.println("Gateway on " + GATEWAY + ":22, cluster on " + CLUSTER + ":22");
        Thread.currentThread().join();
    }
}
