/*
 * An activity with no UI of its own that passes its launching intent's action, data and MIME type
 * to EditorAct in a new task, then finishes at once.
 */
package net.alromex.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.alromex.android.board.EditorAct;

public class HttpLoader extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Intent editIntent = new Intent(this, EditorAct.class);
        editIntent.setAction(i.getAction());
        editIntent.setDataAndType(i.getData(), i.getType());
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(editIntent);
        finish();
    }
}
