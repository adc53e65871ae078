/*
 * Runs one command on a cluster reached through a gateway host, on a background thread, and
 * reports the outcome by broadcast. A client binds, reaches the service through
 * CommandServiceBinder and calls executeCommand, which copies the hosts' details into the
 * service's own gateway and cluster pair and starts commandExecutor. The worker opens the gateway,
 * opens the cluster through it, executes, closes both, and broadcasts COMMAND_SUCCESS with the
 * command or COMMAND_FAILED with the last error text. Errors are also shown as toasts posted to
 * errorHandler.
 */
package jallavio.app.pbsjobs;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;

public class CommandService extends Service
{
    private IBinder binder;
	public  static final String COMMAND_SUCCESS = "COMMAND_SUCCESS";	
	public  static final String COMMAND_FAILED  = "COMMAND_FAILED";	
	public  static final String COMMAND_FAILED_MSG = "COMMAND_FAILED_MSG";	
	public  static final String KEY_COMMAND = "command";
	public  static final String KEY_GATEWAY = "gateway";
	public  static final String KEY_USERNAME = "username";
	public  static final String KEY_PASSWORD = "password";
	// Only the app itself holds this permission, so only it sends and receives command results.
	public  static final String COMMAND_PERMISSION = "jallavio.app.pbsjobs.permission.COMMAND_RESULT";
	private static String       KEY_MSG = "MSG";

    private Gateway gateway;
    private Cluster cluster;
    private Command command;
    /**
     * Last message passed to sendError, written on the worker thread; the failure broadcast reads
     * it.
     */
    private String error;
    
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		gateway = new Gateway();
		cluster = new Cluster();
		// The service keeps one gateway with one child cluster for its whole life, and
		// executeCommand overwrites their details on each call.
		gateway.insertChild(cluster);
		binder = new CommandServiceBinder();
	}
	
	/**
	 * Reads the command, cluster and gateway fields that executeCommand fills before starting the
	 * thread, and writes error.
	 */
	private Runnable commandExecutor = new Runnable()
    {
        public void run()
        {
        	if ( isInternetAvailable() )
        	{
	            try
	            {
	                // executeCommand sets this gateway as the cluster's proxy before opening the
	                // cluster, so the gateway is opened first.
	                gateway.open();
	                executeCommand();
	                gateway.close();
	                broadcastCommandSuccess();
	            }
	            catch ( HostException ex )
	            {
	            	sendError("Gateway Error: " + gateway.getHostname() + " " + ex.getMessage());
	            	broadcastCommandFailed();
	            }
	            catch ( SessionException ex )
	            {
	            	sendError("Gateway Error: " + gateway.getHostname() + " " + ex.getMessage());
	            	broadcastCommandFailed();
	            }
	            catch ( IOException ex )
	            {
	            	gateway.close();
	            	sendError("Gateway Error: " + gateway.getHostname() + " " + ex.getMessage());
	            	broadcastCommandFailed();
	            }
        	}
        	else
        	{
        		sendError("Error: No Internet Connection");
        		broadcastCommandFailed();
        	}
        }

        private void executeCommand() throws IOException, SessionException
        {
            cluster.setProxy(gateway);
            try
            {
                cluster.open();
                try
                {
                    cluster.execute(command);
                }
                catch ( IOException ex )
                {
                	sendError("Cluster Error: " + cluster.getHostname() + " " + ex.getMessage());
                	throw ex;
                }
                finally
                {
                    cluster.close();
                }
            }
            catch ( SessionException ex )
            {
            	sendError("Cluster Error: " + cluster.getHostname() + " " + ex.getMessage());
                // Closes the gateway, so the next command may set its credentials.
                gateway.close();
                throw ex;
            }
        }
        
        private void sendError(String error)
        {
        	// This runs on the worker thread, so the toast is posted through errorHandler instead
        	// of being shown directly. The failure broadcast carries the last error.
        	CommandService.this.error = error;
        	Message msg = new Message();
        	Bundle extras = new Bundle();
        	extras.putString(KEY_MSG, error);
        	msg.setData(extras);
        	errorHandler.sendMessage(msg);        	
        }
    };

    /**
     * Created with the service on the main thread, so its messages are handled there, where toasts
     * may be shown.
     */
    private Handler errorHandler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		Bundle extras = msg.getData();
    		String errorMsg = extras.getString(CommandService.KEY_MSG);
    		Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
    	}
    };
    
    public class CommandServiceBinder extends Binder
    {
    	/**
    	 * Package-private: clients in this package cast the IBinder from onBind to reach the
    	 * service instance.
    	 */
    	CommandService getService()
    	{
    		return CommandService.this;
    	}
    }

	/**
	 * Executes a command on a cluster in a background thread.
	 */
	public void executeCommand(Cluster cluster, Command command)
    {
        this.command = command;
        this.command.clear();
        this.cluster.setHostname(cluster.getHostname());
        this.cluster.setUsername(cluster.getUsername());
        this.cluster.setPassword(cluster.getPassword());
        // The given cluster must have a parent host; that parent's details become the gateway's.
        gateway.setHostname(cluster.getParent().getHostname());
        gateway.setUsername(cluster.getParent().getUsername());
        gateway.setPassword(cluster.getParent().getPassword());
        // The setters go through each host's state, and the default HostState setters switch it to
        // LoginNotVerified; setting LoginVerified afterwards leaves both hosts in LoginVerified
        // whatever the setters did.
        gateway.setState(LoginVerified.instance());
        this.cluster.setState(LoginVerified.instance());

        // A new thread is started for each call; this method returns at once and the outcome
        // arrives only by broadcast.
        Thread executeCommandThread = new Thread(null, commandExecutor, "ExecutingCommand");
        executeCommandThread.start();
    }
	
	private void broadcastCommandSuccess()
	{
		Intent intent = new Intent();
		intent.setAction(COMMAND_SUCCESS);
		// Only the success broadcast carries the command. The failure broadcast carries the error.
		intent.putExtra(KEY_COMMAND, command);
		getBaseContext().sendBroadcast(intent, COMMAND_PERMISSION);
	}
	
	private void broadcastCommandFailed()
	{
		Intent intent = new Intent();
		intent.setAction(COMMAND_FAILED);
		intent.putExtra(COMMAND_FAILED_MSG, error);
		getBaseContext().sendBroadcast(intent, COMMAND_PERMISSION);
	}
	
	private boolean isInternetAvailable()
	{
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
