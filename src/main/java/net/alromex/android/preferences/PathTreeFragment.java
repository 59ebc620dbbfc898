/*
 * Lists storage locations (document trees) from a shared view model in a reorderable RecyclerView
 * and lets the user add, restore, flag or release them. Data flows one way: the view model's
 * location list reaches submitLocations and then the adapter, and a change to the selected
 * location makes refreshList rebind every row. Row popup menus, drags and picker results never
 * edit the adapter's list; they only call the view model. The picker launcher is registered in
 * onCreate, while the view binding lives only between onViewCreated and onDestroyView.
 */
package net.alromex.android.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import app.ui.binding.PathTreeBinding;
import app.ui.binding.PathTreeRowBinding;
import net.alromex.android.datastore.AvailableLocations;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.net.EventManagement;
import net.alromex.android.search.service.SearchServiceClient;
import net.alromex.android.util.BaseFragment;
import net.alromex.android.util.ReorderTouchHelper;
import net.alromex.hactarLite.R;

public class PathTreeFragment extends BaseFragment {

    private PathTreeBinding binding;
    /**
     * Obtained from StorageLocationsViewModel.getInstance() and not from a ViewModelProvider;
     * every list, menu, drag and picker action goes through this one object.
     */
    StorageLocationsViewModel viewModel = StorageLocationsViewModel.getInstance();
    /**
     * Created once per fragment and attached to each new view in onViewCreated, so it survives
     * view recreation.
     */
    private final LocationsAdapter adapter = new LocationsAdapter();

    /**
     * Launcher of the document tree picker.
     */
    ActivityResultLauncher<Intent> intentLauncher;

    private ReorderTouchHelper reorderHelper;

    /**
     * Shows AvailableLocations rows and acts as the move listener for drag reordering.
     */
    public class LocationsAdapter
            extends ListAdapter<AvailableLocations, LocationViewHolder>
            implements ReorderTouchHelper.OnItemMoveListener {

        public LocationsAdapter() {
            // Rows are matched by URI, so a location keeps its holder when the list is replaced.
            super(new DiffUtil.ItemCallback<AvailableLocations>() {
                @Override
                public boolean areContentsTheSame(
                        @NonNull AvailableLocations oldItem,
                        @NonNull AvailableLocations newItem
                ) {
                    // Contents are always reported as changed, so every row matched by URI is
                    // rebound on each submitted list; its flags can change while the URI stays the
                    // same.
                    return false;
                }

                @Override
                public boolean areItemsTheSame(
                        @NonNull AvailableLocations oldItem,
                        @NonNull AvailableLocations newItem
                ) {
                    return oldItem.getUri().equals(newItem.getUri());
                }
            });
        }

        @Override
        public void onBindViewHolder(
                @NonNull LocationViewHolder holder,
                int position
        ) {
            AvailableLocations item = getItem(position);
            holder.bind(item);
        }

        @NonNull
        @Override
        public LocationViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType
        ) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            PathTreeRowBinding binding =
                    PathTreeRowBinding.inflate(inflater, parent, false);
            return new LocationViewHolder(binding);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Only the view model is told about the move; the displayed order changes only when a
            // new list is submitted to the adapter.
            viewModel.moveLocation(fromPosition, toPosition);
        }
    }

    /**
     * Holds one row's binding; as a DraggableViewHolder it is faded while it is dragged.
     */
    class LocationViewHolder
    extends RecyclerView.ViewHolder
    implements ReorderTouchHelper.DraggableViewHolder {
        PathTreeRowBinding binding;
        LocationViewHolder(PathTreeRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Holders are recycled, so both branches set the click listener: a row without a usable
         * URI must not keep the menu of the location it showed before.
         */
        void bind(AvailableLocations locations) {
            Uri uri = locations.getUri();
            if (uri != null && !uri.toString().isEmpty()) {
                binding.itemActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu is rebuilt on every click, and its checked states come from the
                        // location captured at bind time.
                        final PopupMenu menu = new PopupMenu(getActivity(), binding.itemActions);
                        menu.getMenuInflater().inflate(net.alromex.hactarLite.R.menu.pathtree_row_menu, menu.getMenu());
                        menu.getMenu().findItem(R.id.pathtree_row_default).setChecked(locations.isDefaultLocation());
                        menu.getMenu().findItem(R.id.pathtree_row_download).setChecked(locations.isDefaultDownloadLocation());
                        menu.getMenu().findItem(R.id.pathtree_row_search).setChecked(locations.isSearch());
                        // Restore is offered only for locations that are no longer valid.
                        menu.getMenu().findItem(net.alromex.hactarLite.R.id.pathtree_row_restore).setVisible(!locations.isValid());
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                final int id = item.getItemId();
                                switch(id) {
                                    case net.alromex.hactarLite.R.id.pathtree_row_default:
                                        viewModel.setDefaultLocation(locations);
                                        break;
                                    case net.alromex.hactarLite.R.id.pathtree_row_download:
                                        viewModel.setDefaultDownloadLocation(locations);
                                        break;
                                    case net.alromex.hactarLite.R.id.pathtree_row_search:
                                        // The search flag is toggled by passing the opposite of
                                        // its current value.
                                        viewModel.setSearchLocation(locations, !locations.isSearch());
                                        break;
                                    case net.alromex.hactarLite.R.id.pathtree_row_restore:
                                        // Restore reopens the tree picker at this location's own
                                        // tree.
                                        openDocumentTree(locations);
                                        break;
                                    case net.alromex.hactarLite.R.id.pathtree_row_delete:
                                        viewModel.releaseLocation(locations);
                                        break;
                                }
                                return false;
                            }
                        });
                        menu.show();
                    }
                });
                // Each badge is shown only while its flag is set and is removed from the layout
                // otherwise.
                int visibility = locations.isDefaultLocation() ? View.VISIBLE : View.GONE;
                binding.defaultLocation.setVisibility(visibility);
                visibility = locations.isDefaultDownloadLocation() ? View.VISIBLE: View.GONE;
                binding.defaultDownload.setVisibility(visibility);
                visibility =  locations.isSearch() ? View.VISIBLE : View.GONE;
                binding.includeSearch.setVisibility(visibility);
                binding.name.setText(locations.getName());
                // getLastPathSegment returns the decoded final segment of the tree URI, which is
                // shorter than the full URI.
                binding.fullName.setText(uri.getLastPathSegment());
                // The status view is the reverse of the other badges: it appears only when the
                // location is not valid.
                visibility = locations.isValid() ? View.GONE : View.VISIBLE;
                binding.status.setVisibility(visibility);
            } else {
                binding.name.setText("");
                binding.fullName.setText("");
                binding.itemActions.setOnClickListener(null);
            }
        }

        @Override
        public void setDragging(boolean dragging) {
            // A dragged row is drawn at half opacity and goes back to full opacity when it is
            // dropped.
            binding.getRoot().setAlpha(dragging? 0.5f : 1f);
        }
    }

    void showAddButton() {
        binding.grantPermButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Only inflates the layout; the binding and listeners are set up in onViewCreated.
        return inflater.inflate(R.layout.pathtree_edit, container, false);
    }

    private void submitLocations(
            StorageLocationsViewModel.AvailableLocationList locations) {
        // An empty list shows the explanatory texts and hides the show-more button; a non-empty
        // list does the opposite.
        setEmptyState(locations.size()==0);
        adapter.submitList(locations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both observers use the fragment, not its view, as lifecycle owner.
        viewModel.getLocationList().observe(this, this::submitLocations);
        viewModel.getSelectedLocation().observe(this, this::refreshList);

        SearchServiceClient.scheduleUpdates(false);

        EventManagement.logNamedEvent("settings", "pathedit", "open");

        // registerForActivityResult has to be called before the fragment is started, which is why
        // the launcher is created here and not when the picker is opened.
        intentLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                Intent data = result.getData();
                                if (result.getResultCode() == Activity.RESULT_OK
                                        && data != null) {
                                    Uri treeUri = data.getData();
                                    if (treeUri != null) {
                                        // Only the read and write grant bits of the returned
                                        // intent are kept; e.g. a result that granted read access
                                        // only gives just the read flag. The same masked flags are
                                        // persisted and passed to the view model.
                                        int takeFlags = data.getFlags();
                                        takeFlags &= (
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        getActivity()
                                                .getContentResolver()
                                                .takePersistableUriPermission(
                                                        treeUri, takeFlags);
                                        viewModel.addLocation(treeUri, takeFlags);
                                    }
                                }
                            }
                        }
                );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding = PathTreeBinding.bind(view);
        // The layout manager, the adapter and the reorder helper are all attached to the same
        // RecyclerView.
        binding.valuesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.valuesList.setAdapter(adapter);
        binding.grantPermButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocumentTree(null);
            }
        });
        reorderHelper = new ReorderTouchHelper();
        reorderHelper.attachToRecyclerView(binding.valuesList);
        binding.showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the empty-state layout: the button hides itself and the two explanatory
                // texts appear.
                setEmptyState(true);
            }
        });
        binding.grantPermButton.setVisibility(View.INVISIBLE);
        viewModel.getReadyState().observe(this, this::onAddEnabledChanged);
        showAddButton();
    }

    /**
     * The button is shown on every ready-state change, whatever value arrives.
     */
    private void onAddEnabledChanged(Boolean enabled) {
        showAddButton();
    }

    /**
     * A null argument opens the picker to add a new location; a non-null one starts it at an
     * existing location for restoring.
     */
    void openDocumentTree(AvailableLocations loc) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is requested so the granted tree access can be kept with
        // takePersistableUriPermission in the result callback.
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // Start the picker at the document of an existing location
        if (loc != null) {
            Uri uri = loc.getUri();
            // The tree URI is turned into the URI of its root document, which is then given to the
            // picker as its starting point.
            String docId = DocumentsContract.getTreeDocumentId(uri);
            Uri docuri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
            intent.putExtra(
                    "android.provider.extra.INITIAL_URI",
                    docuri.toString()
            );
        }
        // If no activity can handle the intent, launch throws and nothing happens.
        try {
            intentLauncher.launch(intent);
        } catch (ActivityNotFoundException ignored) {

        }
    }

    void setEmptyState(boolean isEmpty) {
        // The show-more button and the two texts are always shown in opposition.
        binding.showMoreButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        binding.text1.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        binding.text2.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Cleared so the fragment holds no views after they are destroyed; code that uses the
        // binding must only run while a view exists.
        binding = null;
        super.onDestroyView();
    }

    private void refreshList(AvailableLocations locations) {
        // The argument is not used; every visible row is rebound.
        adapter.notifyDataSetChanged();
    }
}
