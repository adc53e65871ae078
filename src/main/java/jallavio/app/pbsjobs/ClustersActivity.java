/*
 * Main screen listing the gateway's clusters. It starts and binds the jobs service and starts the
 * command service, then waits for onUpdate to build the list adapter from the service's gateway.
 * The gateway button opens a login screen, and its result updates the gateway credentials and
 * starts a login check that shows a progress dialog until the success or failure callback closes
 * it. Adding and deleting clusters stay enabled only while the gateway login is valid.
 */
package jallavio.app.pbsjobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class ClustersActivity extends JobsServiceListenerActivity {
	private static final int DIALOG_LOGIN_ID = 0;
	private static final int LOGIN_GATEWAY = 1;
	private static final int ADD_CLUSTER = 2;
	
	private ClusterAdapter adapter;
	private ListView listView;
	private Button gatewayButton;
	private Button addButton;
	private Button delButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		this.setContentView(R.layout.clusters);		
		// The jobs service is started as well as bound, so it is not tied to this activity's
		// binding alone.
		startService(new Intent(this, JobsService.class));
        doBindService();
		startService(new Intent(this, CommandService.class));
		        
        gatewayButton = (Button) findViewById(R.id.clusters_gateway);
        addButton = (Button) findViewById(R.id.btn_add_cluster);
        delButton = (Button) findViewById(R.id.btn_del_cluster);
        
        gatewayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Until the service connects there is no gateway to show, so the tap is ignored.
				if (getJobsService() == null) {
					return;
				}
				Gateway gateway = getJobsService().getGateway();
				
				Intent intent = new Intent(ClustersActivity.this,GatewayActivity.class);
				// The current hostname and credentials go to the login screen so they can be
				// edited there, and the edited values come back in onActivityResult.
				intent.putExtra("gateway", gateway.getHostname());
				intent.putExtra("username", gateway.getUsername());
				intent.putExtra("password", gateway.getPassword());
				startActivityForResult(intent, LOGIN_GATEWAY);
			}				
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 
		doUnbindService();
		// Only the command service is stopped here; the jobs service started in onCreate is just
		// unbound.
		stopService(new Intent(this, CommandService.class));		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN_GATEWAY && resultCode == Activity.RESULT_OK) {
			JobsService jobsService = getJobsService();
			// Regular updates are stopped before the credentials change, and the login check that
			// follows decides what happens next.
			jobsService.stopRegularUpdates();
	
			String gateway = data.getStringExtra("gateway");
	        String username = data.getStringExtra("username");
	        String password = data.getStringExtra("password");		
	        Gateway g = jobsService.getGateway();
	        g.setHostname(gateway);
	        g.setUsername(username);
	        g.setPassword(password);
	        jobsService.verifyGatewayLogin();
	        // The progress dialog stays up until onGatewayLoginSuccess or onGatewayLoginFailed
	        // dismisses it.
	        showDialog(DIALOG_LOGIN_ID);
		} else if( requestCode == ADD_CLUSTER && resultCode == Activity.RESULT_OK) {
			Gateway gateway = getJobsService().getGateway();
			// The new cluster comes back serialized in the result; it is added to the gateway,
			// shown and then has its jobs fetched.
			Cluster cluster = (Cluster) data.getSerializableExtra(JobsActivity.KEY_CLUSTER);			
			gateway.insertChild(cluster);			
			adapter.notifyDataSetChanged();		
			getJobsService().updateJobs(cluster);			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();		 
		 JobsService service = getJobsService();
		 // Before the service binds there is no gateway, so the button keeps its layout text until
		 // a later resume or a login callback.
		 if(service != null ) {
			 boolean loginValid = service.getGateway().isLoginValid();			 
			 if(loginValid) {
				 setGatewayName();
			 } else {
				 setGatewayLogin();
			 }			 
		 }
	}
	
	private void setGatewayName() {
    	String name = getJobsService().getGateway().getHostname();
    	gatewayButton.setText(name);
    	addButton.setEnabled(true);
    	delButton.setEnabled(true);
	}
	
	private void setGatewayLogin() {
    	String text = getResources().getString(R.string.login_to_gateway);
    	gatewayButton.setText(text);
    	addButton.setEnabled(false);
    	delButton.setEnabled(false);
	}
	
	public void onGatewayLoginSuccess() {
		setGatewayName();
		dismissDialog(DIALOG_LOGIN_ID);
	}
	
	public void onGatewayLoginFailed() {
		setGatewayLogin();
		dismissDialog(DIALOG_LOGIN_ID);
	}

	@Override
	public void onUpdate() {		
		// The adapter is built on the first update, because it needs the service's gateway. Later
		// updates only refresh the rows.
		if(adapter == null) {
			Gateway gateway = getJobsService().getGateway();
			adapter = new ClusterAdapter(this,R.layout.cluster_item,gateway);
			listView = (ListView) findViewById(R.id.cluster_list);		
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(ClustersActivity.this,JobsActivity.class);
					Bundle bundle = new Bundle();
					// The clicked cluster is passed to the jobs screen as a Serializable extra.
					bundle.putSerializable(JobsActivity.KEY_CLUSTER, adapter.getItem(position));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ClustersActivity.this, NewClusterActivity.class);
					startActivityForResult(intent, ADD_CLUSTER);
				}				
			});
			
			delButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only clusters whose row checkbox was ticked are removed.
					adapter.removeSelectedClusters();
				}
			});
		}	
		adapter.notifyDataSetChanged();		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only DIALOG_LOGIN_ID makes a dialog; any other id returns null.
		switch(id) {
			case DIALOG_LOGIN_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Logging into gateway...");
				dialog = progressDialog;
				break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent intent = new Intent(this,JobsPreferenceActivity.class); 
		// A single Settings item that opens the preferences screen through its attached intent.
		MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE,Menu.NONE,"Settings");
		menuItem.setIntent(intent);
		return super.onCreateOptionsMenu(menu);
	}	
}
