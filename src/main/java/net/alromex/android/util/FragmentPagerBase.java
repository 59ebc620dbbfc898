package net.alromex.android.util;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Implementation of {@link PagerAdapter} that
 * uses a {@link Fragment} to manage each page. 
 */
public abstract class FragmentPagerBase extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Created on first use by destroyItem() or instantiateItem() and shared across calls until finishUpdate() commits
     * it.
     */
    private FragmentTransaction transaction = null;
    /**
     * The page last passed to setPrimaryItem(). It is null until setPrimaryItem() first runs.
     */
    private Fragment currentFragment = null;

    /**
     * Constructor for fragment manager
     * @param fragmentManager Fragment manager
     */
    public FragmentPagerBase(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Create the fragment for a given page. Called when no
     * fragment with the page's tag exists yet.
     * @param position Position of the fragment within the view pager
     * @return The created fragment
     */
    public abstract Fragment createFragment(int position);
    
    /** Return the tag under which the fragment of a page is stored. */
    public abstract String getItemTag(int position);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment)object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Does nothing if no page was added or removed since the last call.
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            // Cleared so the next page change starts a new transaction.
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment;
        String tag = getItemTag(position);
        // A fragment already stored under this tag is reused. createFragment runs only when the
        // tag is unknown.
        fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = createFragment(position);
            transaction.add(container.getId(), fragment,
                    tag);
        }
        
        // Pages other than the current one get false for both calls. setPrimaryItem() is the only place that
        // passes true.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // The flags change only when the page really changes. The old page gets false before the
        // new one gets true.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by identity with the view that getView() returns.
        return ((Fragment)object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, and restoreState ignores whatever it is given.
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

}
