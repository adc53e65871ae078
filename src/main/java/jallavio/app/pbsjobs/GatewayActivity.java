/*
 * Form for a gateway's host name, user name and password that hands the entered values back to its
 * caller as an activity result. The fields start from the launching intent's extras, keyed with
 * CommandService's constants, and the same keys carry the result and the saved instance state.
 */
package jallavio.app.pbsjobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class GatewayActivity extends Activity
{
    private EditText gatewayEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway_not_logged_in);
        gatewayEdit = (EditText)findViewById(R.id.gateway_gatewayname);
        usernameEdit = (EditText)findViewById(R.id.gateway_username);
        passwordEdit = (EditText)findViewById(R.id.gateway_password);
        Intent intent = getIntent();
        gatewayEdit.setText(intent.getStringExtra(CommandService.KEY_GATEWAY));
        usernameEdit.setText(intent.getStringExtra(CommandService.KEY_USERNAME));
        passwordEdit.setText(intent.getStringExtra(CommandService.KEY_PASSWORD));

        Button login = (Button)findViewById(R.id.gateway_btn_login);
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Host and user name are trimmed; the password is passed exactly as typed,
                // surrounding spaces included.
                String host = gatewayEdit.getText().toString().trim();
                String username = usernameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();
                Intent intent = new Intent();
                intent.putExtra(CommandService.KEY_GATEWAY, host);
                intent.putExtra(CommandService.KEY_USERNAME, username);
                intent.putExtra(CommandService.KEY_PASSWORD, password);
                // Returns RESULT_OK with the three extras; leaving by back instead keeps the
                // default canceled result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

	/**
	 * Runs after onCreate, so when the activity is recreated the saved text replaces the values
	 * just loaded from the intent.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		gatewayEdit = (EditText)findViewById(R.id.gateway_gatewayname);
		gatewayEdit.setText(savedState.getString(CommandService.KEY_GATEWAY));
		usernameEdit = (EditText)findViewById(R.id.gateway_username);
		usernameEdit.setText(savedState.getString(CommandService.KEY_USERNAME));
		passwordEdit = (EditText)findViewById(R.id.gateway_password);
		passwordEdit.setText(savedState.getString(CommandService.KEY_PASSWORD));
	}
	
	/**
	 * Stores the current text of all three fields, the password included, under the same keys the
	 * intent uses.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(CommandService.KEY_GATEWAY, gatewayEdit.getText().toString());
		outState.putString(CommandService.KEY_USERNAME, usernameEdit.getText().toString());
		outState.putString(CommandService.KEY_PASSWORD, passwordEdit.getText().toString());
	}
}
