/*
 * Collects a cluster hostname and returns it to the calling activity. OK puts a new Cluster with
 * that hostname under KEY_CLUSTER and finishes with RESULT_OK; Cancel finishes with
 * RESULT_CANCELED and no cluster.
 */
package jallavio.app.pbsjobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class NewClusterActivity extends Activity {
	public static String KEY_CLUSTER = "cluster";
	EditText hostnameEdit;
	EditText usernameEdit;
	EditText passwordEdit;
	CheckBox checkBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cluster_login);
		// Only the hostname field is looked up; the other view fields stay null.
		hostnameEdit = (EditText) findViewById(R.id.cluster_login_host);

		final Button okButton = (Button) findViewById(R.id.btn_ok_get_new_cluster_name);
		final Button cancelButton = (Button) findViewById(R.id.btn_cancel_get_new_cluster_name);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Cluster cluster = new Cluster();
	            // Surrounding whitespace is trimmed; an empty field still yields a Cluster with an
	            // empty hostname, since nothing rejects it.
	            cluster.setHostname(hostnameEdit.getText().toString().trim());
				// Prepare result intent
				Intent intent = new Intent();
				// The caller reads the Cluster back from the result intent with the same key.
				intent.putExtra(KEY_CLUSTER, cluster);

				// Set result and finish this Activity
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Prepare cancelled result intent
				Intent intent = new Intent();
				// Set result and finish this Activity
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}
}
