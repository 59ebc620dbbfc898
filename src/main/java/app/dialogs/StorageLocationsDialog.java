/*
 * Edits storage locations in a dialog: it inflates its layout through a view binding, titles the
 * dialog and dismisses itself from the close button. Every dismissal, by the button or otherwise,
 * reaches onDismiss, which calls set() on a FlagViewModel scoped to the activity, so the call
 * reaches any other holder of that model.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import app.ui.binding.PathTreeEditDialogBinding;
import net.alromex.android.fileAccess.FlagViewModel;

public class StorageLocationsDialog extends DialogFragment {

    private PathTreeEditDialogBinding binding;

    private FlagViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so onDismiss always has a model to set; scoping it to requireActivity() shares it
        // with other holders of that owner.
        viewModel = new ViewModelProvider(requireActivity()).get(FlagViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = PathTreeEditDialogBinding.inflate(inflater, container, false);
        // requireDialog() throws when the fragment has no dialog, so this fragment must be shown
        // as a dialog rather than embedded as a plain fragment.
        requireDialog().setTitle("Edit storage locations");
        binding.closeButton.setOnClickListener(this::onButtonClick);
        return binding.getRoot();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        viewModel.set();
    }

    private void onButtonClick(View view){
        dismiss();
    }


}
