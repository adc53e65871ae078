/*
 * Shows past commands from CommandData in a list and returns the one the user taps to the activity
 * that started it. The store is opened and a fresh cursor is bound in onResume, and both are
 * closed in onPause, so they stay open only while the activity is in the foreground.
 */
package jallavio.app.pbsjobs;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class CommandHistoryActivity extends ListActivity
{
    public static final String COMMAND_KEY = "command";
    public static final int COMMAND_HISTORY_CODE = 1;

    private CommandData commands;
    private Cursor cursor;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.command_history);
        commands = new CommandData(this);

    }

    public void onResume()
    {
        super.onResume();
        commands.open();
        String[] FROM = { "command_str" };
        int[] TO = { R.id.command_str };
        // A new cursor is taken on each resume because onPause closes the previous one.
        cursor = commands.getCommands();
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.command_item, cursor, FROM, TO);
        setListAdapter(adapter);
    }

    public void onPause()
    {
        super.onPause();
        cursor.close();
        commands.close();
    }

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Intent data = new Intent();
        Bundle extras = new Bundle();

        // The command is read from the row's text view, not from the cursor, so it is exactly what
        // the list displayed.
        String command = ((TextView)v.findViewById(R.id.command_str)).getText().toString();
        extras.putString(COMMAND_KEY, command);
        data.putExtras(extras);

        setResult(RESULT_OK, data);
        finish();
    }
}
