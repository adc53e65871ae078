/*
 * Abstract base for activities that use JobsService: it binds to the service and turns its
 * broadcasts into three hooks. onCreate builds the intent filters, so doBindService must come
 * after it, and each doBindService needs a matching doUnbindService. JOBS_UPDATED and the first
 * connection both call onUpdate, and the gateway login broadcasts call onGatewayLoginSuccess or
 * onGatewayLoginFailed.
 */
package jallavio.app.pbsjobs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobsServiceListenerActivity extends Activity {
	private IntentFilter intentFilter;
	private IntentFilter gatewayLoginCheckIntentFilter;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The cast works only because the binder is a JobsBinder from the same process;
        	// onUpdate is called at once so the subclass can show data without waiting for a
        	// broadcast.
        	boundService = ((JobsService.JobsBinder) service).getService();
        	onUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
             // After a disconnect getJobsService returns null until the service connects again.
             boundService = null;
        }
    };
    
    private BroadcastReceiver updatedJobsReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		onUpdate();
    	}
    };

    private BroadcastReceiver gatewayLoginCheckReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// The filter admits only the two login actions, so any other action is ignored.
    		if (intent.getAction().equals(JobsService.GATEWAY_LOGIN_SUCCESS)) {
    			onGatewayLoginSuccess();
    		} else if (intent.getAction().equals(JobsService.GATEWAY_LOGIN_FAILED)) {
    			onGatewayLoginFailed();
    		}
    	}
    };
    
    /**
     * Null before the connection is made and after doUnbindService, so callers of getJobsService
     * must check for null.
     */
    private JobsService boundService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		intentFilter = new IntentFilter();
		intentFilter.addAction(JobsService.JOBS_UPDATED);
		gatewayLoginCheckIntentFilter = new IntentFilter();
		gatewayLoginCheckIntentFilter.addAction(JobsService.GATEWAY_LOGIN_SUCCESS);
		gatewayLoginCheckIntentFilter.addAction(JobsService.GATEWAY_LOGIN_FAILED);
    }
    
    protected void doBindService() {
    	// Receivers are registered before binding, so broadcasts sent while the service starts are
    	// not missed.
    	registerReceiver(updatedJobsReceiver, intentFilter);
    	registerReceiver(gatewayLoginCheckReceiver, gatewayLoginCheckIntentFilter);
    	Intent intent = new Intent(this, JobsService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; its onBind counts the
        // binding.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    protected void doUnbindService() {
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered, so this must follow doBindService.
    	unregisterReceiver(updatedJobsReceiver);
    	unregisterReceiver(gatewayLoginCheckReceiver);
    	unbindService(serviceConnection);
    	boundService = null;
    }

    public JobsService getJobsService() {
    	return boundService;
    }
    
    public abstract void onUpdate();

    public abstract void onGatewayLoginSuccess();
    
    public abstract void onGatewayLoginFailed();
    
}
