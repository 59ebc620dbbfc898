/*
 * Shows and adjusts the autoplay delay while a marker is active in the activity-scoped
 * AutoplayViewModel. The delay LiveData drives the seconds label, and the faster and slower
 * buttons step it, storing each new value in both the AlroMex settings and the view model. Back
 * presses and the top button end the session by setting the marker state to null; once it is null,
 * button clicks do nothing.
 */
package net.alromex.android.board;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import net.alromex.android.AlroMex;
import net.alromex.hactarLite.R;

public class AutoplayFrag extends Fragment {

    private AutoplayViewModel viewModel;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the activity, so the marker and delay are shared with anything else in that
        // activity that reads this view model.
        viewModel = new ViewModelProvider(requireActivity()).get(AutoplayViewModel.class);
        Observer<Integer> observer = new
                Observer<Integer>() {
                    @Override
                    public void onChanged(Integer value) {
                        updateTimeLabel(view);
                    }
                };
        viewModel.getAutoplayTime().observe(getViewLifecycleOwner(), observer);

        // Enabled from the start and registered with this fragment as lifecycle owner, so it
        // handles back presses only while the fragment is started.
        OnBackPressedCallback backButtonHandler = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                viewModel.getMarkerState().setValue(null);
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backButtonHandler);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mask view shares this listener but matches no branch, so its clicks change
                // nothing.
                if (viewModel.getMarkerState().getValue() != null) {
                    int id = view.getId();
                    if (id == R.id.edit_autoplay_faster) {
                        decreaseAutoplayTime();
                    } else if (id == R.id.edit_autoplay_slower) {
                        increaseAutoplayTime();
                    } else if (id == R.id.edit_autoplay_top) {
                        viewModel.getMarkerState().setValue(null);
                    }
                }
            }
        };
        view.findViewById(R.id.edit_autoplay_faster).setOnClickListener(listener);
        view.findViewById(R.id.edit_autoplay_slower).setOnClickListener(listener);
        view.findViewById(R.id.edit_autoplay_mask).setOnClickListener(listener);
        view.findViewById(R.id.edit_autoplay_top).setOnClickListener(listener);

        updateTimeLabel(view);
    }

    /**
     * Steps get coarser as the delay grows: 800 becomes 1000, 1500 becomes 2000, and 2500 becomes
     * 3500. There is no upper bound.
     */
    void increaseAutoplayTime() {
        int time = viewModel.getAutoplayTime().getValue();
        if (time > 2000) {
            time += 1000;
        } else if (time > 1000) {
            time += 500;
        } else {
            time += 200;
        }
        AlroMex.setAutoplayDelay(time);
        viewModel.getAutoplayTime().setValue(time);
    }

    /**
     * Mirrors the increase with a floor: 2500 becomes 1500, 1500 becomes 1000, and 800 becomes
     * 600. Anything under 600, such as 500, is set to 400, which raises a smaller value.
     */
    void decreaseAutoplayTime() {
        int time = viewModel.getAutoplayTime().getValue();
        if (time > 2000) {
            time -= 1000;
        } else if (time > 1000) {
            time -= 500;
        } else if (time >= 600) {
            time -= 200;
        } else {
            time = 400;
        }
        AlroMex.setAutoplayDelay(time);
        viewModel.getAutoplayTime().setValue(time);
    }

    void updateTimeLabel(View view) {
        TextView v = (TextView) view.findViewById(R.id.edit_autoplay_time);
        // Milliseconds are shown as seconds, so 1500 prints as 1.5 and 1000 as 1.0.
        v.setText(Double.toString((double) viewModel.getAutoplayTime().getValue() / 1000));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_autoplay, container, false);
    }
}
