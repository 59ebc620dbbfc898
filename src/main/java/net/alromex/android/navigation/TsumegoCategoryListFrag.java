/*
 * Shows tsumego collections as an expandable list of category groups and collection rows, and
 * turns a row tap into a collection content URI handed to the host's CategorySelectListener.
 * Expanded groups are remembered by group id: they are captured in onStop and onSaveInstanceState,
 * and reapplied in onViewCreated from the bundle and in onStart from the field. On first creation
 * the last used collection URI is read, and onStart expands and scrolls to it once. A context menu
 * on rows offers delete, statistics reset, edit and list actions, with delete and reset confirmed
 * through ConfirmDialog, whose positive buttons name the dialogCollectionDelete and
 * dialogResetStat callbacks.
 */
package net.alromex.android.navigation;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import app.problems.TsumegoCategoryAdapter;
import app.problems.TsumegoCollection;
import app.sgf.GameDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.alromex.android.board.TsumegoAct;
import net.alromex.android.content.SgfContract;
import net.alromex.android.fileAccess.FileBrowser;
import net.alromex.android.fileAccess.TsumegoListAct;
import net.alromex.android.net.EventManagement;
import net.alromex.android.tsumego.TsumegoCollectionInfoAct;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BaseFragment;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.StatisticsData;

public class TsumegoCategoryListFrag extends BaseFragment {

    public interface CategorySelectListener {
        void onTsumegoUriSelected(Uri uri);
    }

    protected TsumegoCategoryAdapter adapter;
    protected GameDatabase store;
    protected ExpandableListView listView;
    protected CategorySelectListener selectListener;
    /**
     * Ids of the groups that were expanded at the last capture; ids rather than positions, so the
     * saved state still matches if the group order changes.
     */
    private long[] expandedGroupIds;
    /**
     * Collection to reveal at the next onStart; cleared once used.
     */
    protected Uri pendingUri;

    public TsumegoCategoryListFrag() {
        store = GameDatabase.getInstance();
    }

    /**
     * Finds the first child row whose id equals the URI's last path segment, expands its group and
     * smooth-scrolls to it; for a URI ending in /42 it looks for child id 42. The segment is
     * parsed before the adapter check, so a non-numeric segment throws NumberFormatException even
     * with no adapter. The highlight flag is only ever set here, never cleared, and nothing
     * happens when no row matches.
     */
    private void expandToUri(Uri uri, boolean highlight) {
        String idString = uri.getLastPathSegment();
        long id = Long.parseLong(idString);
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getGroupCount(); i ++) {
            for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                if (adapter.getChildId(i, j) == id) {
                    TsumegoCategoryAdapter.CategoryRow row
                            = (TsumegoCategoryAdapter.CategoryRow) adapter.getChild(i, j);
                    if (highlight) {
                        row.highlighted = true;
                    }
                    listView.expandGroup(i);

                    // Child positions must be packed and converted to a flat position, because
                    // scrolling works on the flattened list of visible group and child rows.
                    long packed = ExpandableListView.getPackedPositionForChild(i, j);
                    int pos = listView.getFlatListPosition(packed);
                    listView.smoothScrollToPosition(pos);
                    return;
                }
            }
        }
    }

    /**
     * Returns null without an adapter; otherwise returns an array of expanded group ids, which may
     * be empty.
     */
    private long[] getExpandedGroupIds() {
        long[] rslt = null;
        if (adapter == null) {
            return null;
        }
        int n = adapter.getGroupCount();
        ArrayList<Long> a = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (listView.isGroupExpanded(i)) {
                a.add(adapter.getGroupId(i));
            }
        }
        rslt = toPrimitiveLongs(a);
        return rslt;
    }

    private void restoreExpandedGroups(long[] groupIds) {
        // Stored before the adapter check so a later onStart can retry once the adapter exists.
        // Groups not in the array are left as they are, not collapsed.
        expandedGroupIds = groupIds;
        if (groupIds == null || adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            long groupId = adapter.getGroupId(i);
            if (containsId(groupIds, groupId)) {
                listView.expandGroup(i);
            }
        }
    }

    private static long[] toPrimitiveLongs(List<Long> list) {
        long[] array = new long[list.size()];
        Iterator<Long> iterator = list.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            array[i] = iterator.next();
            i++;
        }
        return array;
    }

    public void setSelectListener(CategorySelectListener listener) {
        selectListener = listener;
    }

    public void highlightUri(Uri uri) {
        expandToUri(uri, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        // Request code 1 is the one startAddFolder uses for the folder browser; only a RESULT_OK
        // result is imported.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    importSgfFile(result);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, result);
                break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        ExpandableListView.ExpandableListContextMenuInfo menuInfo
                = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        // The packed position refers to either a group or a child; the collection URI is only
        // built for child rows, so group rows keep a null URI.
        int packedType = ExpandableListView.getPackedPositionType(menuInfo.packedPosition);
        int groupPos = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
        boolean isChild = packedType == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
        Uri uri = null;
        if (isChild) {
            int childPos = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
            uri = ContentUris.withAppendedId(SgfContract.TsumegoCollectionsContract.CONTENT_URI,
                            adapter.getChildId(groupPos, childPos));
        }

        ConfirmDialog.DialogBuilder builder;
        switch (id) {

            case R.id.tsumego_context_collection_delete:
                if (isChild && (uri != null)) {
                    builder = new ConfirmDialog.DialogBuilder();
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(R.string.tsumego_collection_delete_title);
                    builder.setMessage(R.string.tsumego_collection_delete_message);
                    // The payload carries the collection URI as a string because the confirm
                    // callback receives only the dialog.
                    builder.setPositiveButton(this, R.string.tsumego_collection_delete_ok, "dialogCollectionDelete");
                    builder.setNegativeButton(R.string.dialog_cancel, null);
                    builder.setPayload(uri.toString());
                    ConfirmDialog dlg = builder.build();
                    dlg.show(getActivity().getSupportFragmentManager(), "dialog");
                    return true;
                }
                return false;

            // Unlike the other cases this one breaks out instead of returning, so after showing
            // the dialog it ends in the trailing super call.
            case R.id.tsumego_menu_reset_stat:
                if (isChild && (uri != null)) {
                    builder = new ConfirmDialog.DialogBuilder();
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(R.string.tsumego_stat_reset_title);
                    builder.setMessage(R.string.tsumego_stat_reset_message);
                    builder.setPositiveButton(this, R.string.dialog_ok,
                            "dialogResetStat");
                    builder.setNegativeButton(R.string.dialog_cancel,
                            null);
                    builder.setPayload(uri.toString());
                    ConfirmDialog dlg = builder.build();
                    dlg.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    return false;
                }
                break;

            case R.id.tsumego_context_collection_edit:
                if (isChild) {
                    Intent intent = new Intent(getActivity(), TsumegoCollectionInfoAct.class);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                }
                return false;

            // Runs for group rows too, in which case the list activity receives a null data URI.
            case R.id.tsumego_menu_show_list:
                Intent intent = new Intent(getActivity(), TsumegoListAct.class);
                intent.setAction("net.alromex.android.tsumego.OPEN_URI");
                intent.setData(uri);
                startActivity(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);

    }

    public void startAddFolder() {
        // Started with request code 1 so onActivityResult routes the chosen folder to
        // importSgfFile; a usage statistic is submitted at the same time.
        Intent intent = new Intent("net.alromex.android.fileAccess.FileBrowser.OPENDIR");
        intent.setClass(getActivity(), FileBrowser.class);
        startActivityForResult(intent, 1);
        EventManagement.submitStat(StatisticsData.builder()
                .category("tsumego").action("add-custom").build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the saved expanded groups are restored instead,
        // and the list does not jump back to the last collection.
        if (savedInstanceState == null) {
            pendingUri = TsumegoAct.readLastCollectionUri(getActivity());
        }
    }

    public boolean onChildSelected(int groupPosition, int childPosition) {

        long id = adapter.getChildId(groupPosition, childPosition);
        if (selectListener != null) {
            // Builds the same collection URI form that expandToUri parses, with the row id as the
            // last segment. Returning true marks the click as handled only when a listener took
            // it.
            Uri uri = Uri.parse(SgfContract.TsumegoCollectionsContract.CONTENT_URI + "/" + id);
            selectListener.onTsumegoUriSelected(uri);
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        // Cleared so that a later click cannot call back into an activity the fragment has left.
        selectListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_tsumego_collection, parent, false);
    }

    public void dialogCollectionDelete(ConfirmDialog dlg) {
        // The URI comes back from the payload string stored when the delete dialog was built.
        String path = dlg.getPayload().toString();
        Uri uri = Uri.parse(path);
        ContentResolver cr = getActivity().getContentResolver();
        cr.delete(uri, null, null);
    }

    public void dialogResetStat(ConfirmDialog dlg) {
        try {
            String path = dlg.getPayload().toString();
            Uri uri = Uri.parse(path);
            // An IOException while loading or resetting is logged and otherwise ignored, so the
            // user sees no error.
            TsumegoCollection col = TsumegoCollection.get(getContext(), uri);
            col.reset();
        } catch (IOException e) {
            Log.w("AlroMex", "Error resetting statistis", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Captured fresh here because the field may be out of date if the user changed the
        // expansion since onStop.
        expandedGroupIds = getExpandedGroupIds();
        outState.putLongArray("net.alromex.a.tsumego.opengroups", expandedGroupIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the ids captured at the last stop, so returning from another activity keeps
        // the same groups open.
        if (expandedGroupIds != null) {
            restoreExpandedGroups(expandedGroupIds);
        }
        if (pendingUri != null) {
            scrollToUri(pendingUri);
            pendingUri = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        expandedGroupIds = getExpandedGroupIds();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v == listView) {
            ExpandableListView.ExpandableListContextMenuInfo info
                    = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                TsumegoCategoryAdapter.CategoryRow cat
                        = (TsumegoCategoryAdapter.CategoryRow) adapter.getChild(groupPos, childPos);
                inflater.inflate(R.menu.tsumego_context_collection, menu);
                MenuItem item = menu.findItem(R.id.tsumego_context_collection_delete);
                // Only some kinds of collections may be deleted
                boolean delEnabled = ((cat.category == 100)
                        || (cat.solved == 2));
                item.setEnabled(delEnabled);
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built here, after the view exists; until then expandToUri and group
        // restoring return without effect.
        adapter = new TsumegoCategoryAdapter(getActivity(), this);
        listView = (ExpandableListView) getView().findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                return onChildSelected(groupPosition, childPosition);
            }
        });
        registerForContextMenu(listView);
        // The bundle holds the ids saved in onSaveInstanceState; restoreExpandedGroups also copies
        // them into the field, so onStart applies them again.
        if (savedInstanceState != null) {
            long[] opengroup = savedInstanceState.getLongArray("net.alromex.a.tsumego.opengroups");
            if (opengroup != null) {
                restoreExpandedGroups(opengroup);
            }
        }
    }

    private void importSgfFile(Intent result) {
        TaskRunner.execute(new BackgroundTask<Void, Object>() {
            @Override
            protected Object doInBackground(Void ignore) {
                Uri uri = result.getData();
                Intent intent = new Intent(getActivity(), TsumegoCollectionInfoAct.class);
                intent.putExtra("net.alromex.android.tsumego.info.SgfUri",
                        uri.toString());
                startActivity(intent);
                return null;
            }
        });
    }

    private static boolean containsId(long[] array, long id) {
        // Linear scan over the saved group ids.
        for (long val : array) {
            if (val == id) return true;
        }
        return false;
    }

    public void scrollToUri(Uri uri) {
        // Same as highlightUri but leaves the row's highlight flag untouched.
        expandToUri(uri, false);
    }

}
