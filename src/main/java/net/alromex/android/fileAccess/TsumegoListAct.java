/*
 * Activity that lists the problems of one tsumego collection and opens the solver when one is
 * picked. The collection URI comes from saved state when present, otherwise from the launching
 * intent. It is saved back so a recreated activity finds the same collection. Picking a problem
 * first records it as visited through the collection, then launches TsumegoAct with the collection
 * URI rather than a per-problem one.
 */
package net.alromex.android.fileAccess;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import app.problems.TsumegoCollection;
import net.alromex.android.board.TsumegoAct;
import net.alromex.android.fileAccess.lists.TsumegoListFrag;
import net.alromex.android.util.BaseActivity;
import net.alromex.hactarLite.R;

public class TsumegoListAct extends BaseActivity implements TsumegoListFrag.OnTsumegoSelectedListener {
    private TsumegoListFrag listFragment;
    private Uri collectionUri;
    private TsumegoCollection collection;

    @Override
    public void onSelected(TsumegoCollection collection, String key) {
        collection.visitProblem(this, key);
        Intent intent = new Intent(this, TsumegoAct.class);
        intent.setAction("net.alromex.android.tsumego.OPEN_URI");
        intent.setData(collectionUri);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An IOException, including a missing collection, logs and finishes the activity; runtime
        // exceptions are logged and rethrown.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tsumego_list_root);
            if (savedInstanceState != null) {
                collectionUri = Uri.parse(savedInstanceState.getString(TG_URI));
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    collectionUri = intent.getData();
                }
            }
            listFragment = (TsumegoListFrag) getSupportFragmentManager().findFragmentById(R.id.tsumego_list_fragment);
            listFragment.setListener(this);
            collection = collectionUri != null ? TsumegoCollection.get(this, collectionUri) : null;
            if (collection == null) {
                // Thrown so that a null collection takes the same path as a failed load and
                // finishes the activity.
                throw new IOException("Cannot find collection");
            }
            listFragment.loadSet(collection);
        } catch (IOException ex) {
            Log.w("AlroMex", "TsumegoListAct", ex);
            finish();
        } catch (RuntimeException er) {
            Log.w("AlroMex", "TsumegoListAct", er);
            throw er;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Loads the set again each time fragments resume, in addition to the load in onCreate.
        listFragment.loadSet(collection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(TG_URI, collectionUri.toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Bundle key under which the collection URI is kept across recreation.
     */
    private static final String TG_URI = "net.alromex.a.b.tsumegoUri";
}
