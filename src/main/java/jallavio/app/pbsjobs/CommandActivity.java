/*
 * Screen for running a typed shell command on one cluster through the command service. It binds
 * the service and listens for success and failure broadcasts. The exec button stays disabled until
 * the binding arrives, and the binding also loads the cluster from the launching intent. Running a
 * command saves it as the last command and in the history database, hands it to the service and
 * shows a progress dialog, which the broadcast handlers close after showing the output or error.
 * The history screen can return a stored command to fill in the text field.
 */
package jallavio.app.pbsjobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CommandActivity extends Activity {
	private static final int WAITING_FOR_COMMAND_ID = 0;
	private static final String COMMAND_RESULT_TEXT = "COMMAND_RESULT_TEXT";
	private static final String COMMAND_PREFS_NAME = "commandInfo";
	private static final String LAST_COMMAND_KEY = "lastCommand";
	
	private Cluster cluster;
	private Button execButton;
	private EditText txtCommand;
	private Bundle savedInstanceState;
	private Command command;
	private CommandService boundService;
	private SharedPreferences prefs;
	private CommandData commands;
	private IntentFilter intentFilter;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
	        boundService = ((CommandService.CommandServiceBinder)service).getService();
	        // The cluster is read here rather than in onCreate, and the exec button is enabled
	        // only afterwards, so a click always has both the service and the cluster.
	        cluster = (Cluster) getIntent().getSerializableExtra(JobsActivity.KEY_CLUSTER);
			onUpdate();		
	    }
	
	    public void onServiceDisconnected(ComponentName className) {
	    	boundService = null;
	    }
	};
	
	private void doBindService() {
	    bindService(new Intent(this, 
	    		CommandService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void doUnbindService() {
	    // Detach our existing connection.
	    unbindService(serviceConnection);
	}
	
	/**
	 * A success broadcast replaces the field with the Command the service sent back, which carries
	 * the output. A failure broadcast carries only an error message.
	 */
	private BroadcastReceiver commandFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("COMMAND_SUCCESS")) {
				command = (Command) intent.getSerializableExtra(CommandService.KEY_COMMAND);
				onCommandSuccess();
			} else if(intent.getAction().equals("COMMAND_FAILED")) {
				onCommandFailed(intent.getStringExtra(CommandService.COMMAND_FAILED_MSG));
			}
		}
	};
	
	/**
	 * Output comes from the Command that the success broadcast carries; stdout is shown before
	 * stderr with no separator.
	 */
	private void onCommandSuccess() {
		EditText txtCommand = (EditText) findViewById(R.id.txt_command);
		txtCommand.setText(command.toString());
		
		TextView txtResult = (TextView) findViewById(R.id.txt_command_result);
		txtResult.setText(
			new StringBuilder(command.getStdOut()).append(command.getStdErr()).toString()
		);
		
	    // Hands the screen orientation choice back to the system now that the command has
	    // finished.
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);		
		dismissDialog(WAITING_FOR_COMMAND_ID);
	}
	
	private void onCommandFailed(String error) {
		EditText txtCommand = (EditText) findViewById(R.id.txt_command);
		txtCommand.setText(command.toString());
		
		TextView txtResult = (TextView) findViewById(R.id.txt_command_result);
		// On failure the service's error message is shown instead of the command output.
		txtResult.setText(error);
		
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);		
		dismissDialog(WAITING_FOR_COMMAND_ID);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("COMMAND_FAILED");
		intentFilter.addAction("COMMAND_SUCCESS");
		// Only senders that hold the command service's permission can deliver these broadcasts.
		registerReceiver(commandFinishedReceiver, intentFilter, CommandService.COMMAND_PERMISSION, null);
		
		doBindService();
		commands = new CommandData(this);
        commands.open();
		setContentView(R.layout.command);
		execButton = (Button) findViewById(R.id.button_exec);
		txtCommand = (EditText) findViewById(R.id.txt_command);
		prefs = getSharedPreferences(COMMAND_PREFS_NAME,0);
		
		// Disabled until onUpdate runs after the service binds.
		execButton.setEnabled(false);
		execButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				EditText txtCommand = (EditText) findViewById(R.id.txt_command);

				SharedPreferences.Editor editor = prefs.edit();
		        editor.putString(LAST_COMMAND_KEY, txtCommand.getText().toString());
		        editor.commit();
		        
		        // A command goes into the history only once, checked by exact text match.
		        if(!commands.hasCommand(txtCommand.getText().toString())) {
					commands.insert(txtCommand.getText().toString());
				}
				
				command = new Command(txtCommand.getText().toString());
				// The result arrives later as a broadcast, and the progress dialog stays up until
				// then.
				boundService.executeCommand(cluster,command);
				showDialog(WAITING_FOR_COMMAND_ID);
			}			
		});

	}

	private void onUpdate() {
		// Refills the field with the last command that was run; with none saved, only a hint is
		// shown.
		if(prefs.contains(LAST_COMMAND_KEY)) {
			txtCommand.setText(prefs.getString(LAST_COMMAND_KEY, "command"));
		} else {
			txtCommand.setHint("command");
		}
		execButton.setEnabled(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Teardown undoes onCreate: it unregisters the receiver, unbinds the service and closes
		// the database.
		unregisterReceiver(commandFinishedReceiver);
		doUnbindService();
		
		commands.close();
	}
	
	@Override                                                                                                                                   
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		TextView txtResult = (TextView) findViewById(R.id.txt_command_result);
		outState.putString(COMMAND_RESULT_TEXT, txtResult.getText().toString());
		
		// The last Command is kept so a failure broadcast after a restart can still show its text.
		outState.putSerializable("command", command);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TextView txtResult = (TextView) findViewById(R.id.txt_command_result);
		txtResult.setText(savedInstanceState.getString(COMMAND_RESULT_TEXT));
		
		command = (Command) savedInstanceState.getSerializable("command");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		createMenu(menu);
		return true;
	}
	
	private void createMenu(Menu menu) {
		// The item is added with id Menu.NONE, which is the id that menuChoice matches to open the
		// history.
		menu.add(Menu.NONE, Menu.NONE,Menu.NONE,"Command History");
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		return menuChoice(item);
    }	

	private boolean menuChoice(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			// Menu.NONE is 0, so any item with id 0 opens the command history.
			case Menu.NONE:
				Intent intent = new Intent(this,CommandHistoryActivity.class);
				this.startActivityForResult(intent,CommandHistoryActivity.COMMAND_HISTORY_CODE);
				break;
				
			default:
				ret = false;
		}
		return ret;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// check for positive result
		if (requestCode == CommandHistoryActivity.COMMAND_HISTORY_CODE && resultCode == Activity.RESULT_OK) {
			
			EditText txtCommand = (EditText) findViewById(R.id.txt_command);
			
			// The chosen history entry becomes a new Command with empty output, so the result view
			// shows just a line break.
			command = new Command(intent.getStringExtra("command"));
			txtCommand.setText(command.toString());
			
			TextView txtResult = (TextView) findViewById(R.id.txt_command_result);
			txtResult.setText(
				new StringBuilder(command.getStdErr()).append("\n").append(command.getStdOut()).toString()
			);
		}			
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case WAITING_FOR_COMMAND_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Executing command...");
				dialog = progressDialog;
				break;
		}
		
		return dialog;
	}
}
