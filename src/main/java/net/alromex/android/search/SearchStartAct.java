/*
 * Hosts the search setup screen, made of a pattern fragment (frag1) and a text and parameters
 * fragment (frag3). They sit in fixed frames, or in a tabbed ViewPager when the layout has one.
 * The activity holds the current SearchNode and binds a SearchServiceClient between onStart and
 * onStop. Live preview searches are throttled by scheduleRefresh and a delayed refreshTask, which
 * share lastRefresh and refreshDelay. Menu items start SearchResultAct through createResultIntent,
 * which combines frag1's board and area with frag3's condition and params; other items change
 * board size, update frequency or the index. Index status arrives through a ViewModel and is shown
 * as a file count.
 */
package net.alromex.android.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import go.board.SelectionBoard;
import app.dialogs.StorageLocationsDialog;

import net.alromex.android.AlroMex;
import net.alromex.android.datastore.AvailableLocations;
import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.search.service.SearchServiceClient;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.FragmentPagerBase;
import net.alromex.android.util.SlidingTabLayout;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchGameSortOrder;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.TextSearchCondition;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.search.SearchPatternBoard;

public class SearchStartAct extends BaseActivity
{
    private ViewPager pager;
    /**
     * Current search spec; resetPattern replaces it with an empty board, and it survives
     * recreation through onSaveInstanceState.
     */
    private SearchNode pattern;
    private int contColor;

    /**
     * Set only on a fresh start; onResume compares it with the recent-games action.
     */
    private String action;

    private StorageLocationsViewModel storageModel;
    private SearchStartFrag frag1;
    private TextSearchFragment frag3;

    SearchServiceClient searchService;
    IndexStatusViewModel indexModel;
    SearchIndexStatus indexStatus;
    /**
     * Time of the last preview search started by scheduleRefresh; both scheduleRefresh and
     * refreshTask measure elapsed time against it.
     */
    long lastRefresh;
    /**
     * Retry delay for refreshTask in milliseconds; onCreate lowers it to 300 when the pattern has
     * active moves, and each completed run sets it back to 1000.
     */
    long refreshDelay = 1000;
    Handler handler = new Handler();
    /**
     * Runs only if at least refreshDelay minus 120 ms has passed since lastRefresh: with a 1000 ms
     * delay, a refresh 900 ms ago passes (900 >= 880) and one 500 ms ago is skipped. It also needs
     * frag1 and searchService, which onStop sets to null.
     */
    Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            // run only if no other refresh happened during the delay
            if ( System.currentTimeMillis() - lastRefresh >= refreshDelay - 120
                 && frag1 != null && searchService != null )
            {
                refreshSearch();
                refreshDelay = 1000;
            }
        }
    };

    /**
     * Position 0 is the pattern tab and 1 the text tab; the same tags let onCreate find both
     * fragments after recreation. createFragment returns the fields, so frag1 and frag3 must be
     * set before the adapter is attached.
     */
    private FragmentPagerBase tabAdapter = new FragmentPagerBase( getSupportFragmentManager() )
    {
        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString( R.string.search_pattern_view );
                case 1:
                    return getString( R.string.search_text_view );
            }
            return null;
        }

        @Override
        public Fragment createFragment(int position)
        {
            switch (position)
            {
                case 0:
                    return frag1;
                case 1:
                    return frag3;
            }
            return null;
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public String getItemTag(int position)
        {
            switch (position)
            {
                case 0:
                    return "searchPatternTag";
                case 1:
                    return "searchParamsTag";
            }
            return null;
        }
    };

    /**
     * Builds a size×size game and covers the whole board as area, with match limit 30, no text
     * condition and default params.
     */
    static SearchNode emptyPattern( int size)
    {
        Game g = new Game(size,size);

        BoardArea area = BoardArea.getArea( g );
        SearchPatternBoard matchBoard = new SearchPatternBoard.Builder()
            .setGame( g, g.getRootNode() )
            .setArea( area ).setMatchLimit(30).create();

        return new SearchNode( matchBoard, null,
                               new SearchParams() );
    }

    private void setIndexStatus(SearchIndexStatus indexStatus2)
    {
        this.indexStatus = indexStatus2;
        updateIndexCount();
    }

    /**
     * Does nothing while no service client is bound, i.e. between onStop and the next onStart.
     */
    private void triggerUpdate()
    {
        if ( searchService == null )
            return;
        searchService.rebuildIndex();
    }


    /**
     * Returns null after a toast when no SGF source types are selected, so callers must check the
     * result. The node starts from pattern with its area cleared. frag1Active's board is used only
     * if it has active moves; otherwise the board is set to null. Games lists (type 1) get the
     * board's area re-initialised with flag 1 and a match limit of 1, and continuation results get
     * activeArea instead. contColor is added only for non-games results.
     */
    public static Intent createResultIntent( Context context,
        int resultType, int continueDepth, int continueDepthMax,
        BoardArea activeArea, final SearchNode pattern,
        SearchPatternBoard frag1Active,
        TextSearchCondition condition, SearchParams params, Integer addColorO )
    {
        SearchParams.Builder paramBuilder = new SearchParams.Builder();
        if ( params != null )
            paramBuilder.copyFrom( params );
        paramBuilder.setResultType( resultType );
        paramBuilder.setContinuationDepth( continueDepth );
        paramBuilder.setContinuationDepthMax( continueDepthMax );
        params = paramBuilder.build();

        if ( params.getSgfType().isEmpty() )
        {
            Toast.makeText( context, R.string.search_no_sources,
                      Toast.LENGTH_SHORT ).show();
            return null;
        }

        var builder = SearchNode.newBuilder();
        if ( pattern != null )
            builder.fromSearchNode( pattern );
        // Clearing the area means an area from pattern is used only where the continuation branch
        // below sets it again.
        builder.setArea( null );

        if ( frag1Active != null && frag1Active.getActiveMoves() != 0 )
        {
            builder.setBoard( frag1Active );

            // result type 1: list of games
            if ( resultType == 1 )
            {
                SelectionBoard selBoard = SelectionBoard.fromBoard( frag1Active.getPattern() );
                SearchPatternBoard.initArea( selBoard, activeArea, 1 );
                SearchPatternBoard.Builder pbb = new SearchPatternBoard.Builder();
                pbb.setAll( frag1Active );
                pbb.setBoard( selBoard );
                builder.setBoard( pbb.create() );
            }
            else
                builder.setArea( activeArea );
        }
        else
        {
            builder.setBoard(null);
        }
        if ( resultType == 1 )
        {
            builder.setMatchLimit( 1 );
        }
        builder.setParams( params );
        if ( condition != null )
            builder.setCondition( condition );

        SearchNode b2 = builder.build();

        Intent resultIntent = new Intent( context, SearchResultAct.class );
        resultIntent.putExtra( "pattern", b2 );

        // Unboxed only when a colour was given, so a null colour simply leaves the extra out.
        if ( addColorO != null && resultType != 1 )
            resultIntent.putExtra( "contColor", (int) addColorO );

        return resultIntent;
    }

    /**
     * Builds a games-list search (type 1, depth 15) over an empty 19×19 board. It is sorted by the
     * "DT" key with flag false, limited to source types PRO and NET, with no collection filter and
     * an empty text condition. When frag3 is given, the same condition and params are pushed into
     * it.
     */
    public static Intent createRecentIntent(Context context, TextSearchFragment frag3)
    {
        var p = emptyPattern( 19 );
        var paramBuilder = new SearchParams.Builder();
        {
            Set<String> terr = new HashSet<>();
            terr.add("PRO");
            paramBuilder.setCollections(null);
        }
        paramBuilder.setResultType(1);
        paramBuilder.setSorting(new SearchGameSortOrder("DT", false));
        {
            Set<String> terr2 = new HashSet<>();
            terr2.add("PRO");
            terr2.add("NET");
            paramBuilder.setSgfType(terr2);
        };

        SearchParams params = paramBuilder.build();


        TextSearchCondition textCond = new TextSearchCondition();
        textCond.setFixColor(false);
        textCond.setConditions(new ArrayList<>());

        // Area 0..18 in both directions spans the full 19×19 board.
        Intent i = SearchStartAct.createResultIntent(context,
                                                1,
                                                15, 15,
                                                BoardArea.getArea(0, 0, 18, 18),
                                                p, null,
                                                textCond, params,
                                                null);
        if ( frag3 != null )
            frag3.setSearchState( textCond, params );
        return i;
    }

    /**
     * Replaces the pattern with an empty board of the new size, hands it to frag1 and schedules a
     * preview search.
     */
    void setBoardSize(int size)
    {
        resetPattern( size );

        frag1.setSearchSpec( pattern );
        scheduleRefresh();
    }

    /**
     * May return null when no sources are selected; see createResultIntent.
     */
    public Intent buildSearchIntent(int resultType, int continueDepth, int continueDepthMax)
    {
        return createResultIntent( this,
            resultType, continueDepth, continueDepthMax,
            frag1.getSelectedOrVisibleArea(), pattern,
            frag1.getPatternBoard(),
            getCondition(), getSearchParams(), frag1.getAddColor() );
    }

    /**
     * Ends the running service search before frag1 starts a new one with frag3's current params
     * and condition.
     */
    void refreshSearch()
    {
        if ( searchService == null )
            return;
        searchService.finish(false);

        frag1.search( getSearchParams(), getCondition() );
    }

    /**
     * Calls within 120 ms of the last refresh are dropped. Otherwise, once frag1 reports ready, it
     * searches if the inputs changed and then tries a search; if trySearch returns false,
     * refreshTask is posted to retry after refreshDelay.
     */
    public void scheduleRefresh()
    {
        if ( System.currentTimeMillis() - lastRefresh < 120 )
            return;

        if ( searchService != null )
        {
            if ( frag1.isSearchReady() )
            {
                frag1.searchIfChanged( getSearchParams(), getCondition() );
                lastRefresh = System.currentTimeMillis();
                if ( searchService != null )
                {
                    if ( frag1.trySearch( getSearchParams(), getCondition() ) )
                        return;
                }
                // not ready yet: retry after refreshDelay
                handler.postDelayed( refreshTask, refreshDelay );
            }
        }
    }

    public void updateIndexCount()
    {
        if ( indexStatus == null )
            return;
        TextView indexingTextView = (TextView)findViewById(R.id.search_indexing_status);
        if ( indexingTextView != null )
        {
            // An index of 42 files is shown as "(42)".
            String status = String.format( "(%1$d)", indexStatus.getIndexedFiles());
            indexingTextView.setText(status);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.search_start_root );

        pager = findViewById( R.id.pager);
        // Fragments found by tag come from the pre-recreation state; they are removed first so the
        // same instances can be added again to whichever container this layout offers.
        frag1 = (SearchStartFrag) getSupportFragmentManager().findFragmentByTag(tabAdapter.getItemTag(0));
        frag3 = (TextSearchFragment) getSupportFragmentManager().findFragmentByTag(tabAdapter.getItemTag(1));

        if ( frag1 != null || frag3 != null )
        {
            FragmentTransaction fm2 = getSupportFragmentManager().beginTransaction();

            try
            {
                if ( frag1 != null )
                    fm2.remove( frag1 );
                if ( frag3 != null )
                    fm2.remove( frag3 );
            }
            finally
            {
                fm2.commit();
                // Runs the removal at once so it completes before the add transaction below.
                getSupportFragmentManager().executePendingTransactions();
            }
        }

        FragmentTransaction fm2 = getSupportFragmentManager().beginTransaction();

        try
        {
            if (frag1 == null)
                frag1 = new SearchStartFrag();

            if (frag3 == null)
                frag3 = new TextSearchFragment();

            // Without a pager both fragments go into fixed frames; with one, the adapter supplies
            // them instead.
            if ( pager == null )
                fm2.add(R.id.search_pattern_frame, frag1, tabAdapter.getItemTag(0));

            if ( pager == null )
                fm2.add(R.id.search_condition_frame, frag3, tabAdapter.getItemTag(1));
        }
        finally
        {
            fm2.commit();
        }

        if ( pager != null )
        {
            pager.setAdapter( tabAdapter );
            SlidingTabLayout tl = findViewById( R.id.toolbar_tabs );
            tl.setViewPager( pager );
        }

        if (savedInstanceState != null)
        {
            pattern = (SearchNode) BundleUtil.fromBundle( (Bundle) savedInstanceState.getParcelable("pattern" ));
            contColor = savedInstanceState.getInt("contColor" );
        }
        else
        {
            Intent intent = getIntent();
            action = intent.getAction();
            int databaseSize = 19;

            Bundle b = intent.getExtras();
            if ( b != null )
            {
                pattern = b.getParcelable("pattern" );
                contColor = b.getInt("contColor" );
            }
            // With no pattern in the intent, the search starts from an empty 19×19 board.
            if ( pattern == null )
            {
                resetPattern( databaseSize );
            }
            frag1.storeAddColor( contColor );
            frag1.setSearchSpec( pattern );
        }

        final var act = this;

        indexModel = new ViewModelProvider(this).get(IndexStatusViewModel.class);
        indexModel.getStatus().observe( this, indexStatus1s -> act.setIndexStatus( indexStatus1s ));

        // With stones already on the board, retries come after 300 ms instead of 1000.
        if ( pattern.getPattern().getActiveMoves() > 0 )
            refreshDelay = 300;

        // Any change to the storage location list reruns frag1's search.
        Observer<List<AvailableLocations>> sl_ch = new Observer<List<AvailableLocations>>()
        {
            @Override
            public void onChanged( @Nullable List<AvailableLocations> val)
            {
                frag1.refreshSearch();
            }
        };
        storageModel = StorageLocationsViewModel.getInstance();
        storageModel.getLocationList().observe( this, sl_ch);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate( R.menu.search_options, menu );

        // Values below 169 hours (weekly is 24*7 = 168) check the weekly item, so daily (24) and
        // manual (-1) also show weekly; monthly (744) checks monthly.
        final int freq = (AlroMex.getSearchUpdateFreq() < 169) ?
            R.id.menu_search_update_freq_weekly:
            R.id.menu_search_update_freq_monthly;

        final MenuItem menuItem = menu.findItem( freq );
        menuItem.setChecked( true );
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        // Only frag3 receives the recent-games condition and params here; the returned intent is
        // not started.
        if ( "net.alromex.search.recentpro".equals(action) )
        {
            createRecentIntent( this, frag3 );
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelable( "pattern", BundleUtil.toBundle( pattern ) );
        outState.putInt("contColor", contColor);
    }

    @Override
    protected void onStart()
    {
        // A fresh client is created and bound on each start; onStop finishes it, drops it and
        // cancels any pending refreshTask.
        searchService = new SearchServiceClient(AlroMex.getContext());
        searchService.bind();
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        searchService.finish(true);
        searchService = null;
        handler.removeCallbacks(refreshTask);
        super.onStop();
    }

    @Override
    protected boolean handleMenuItem(@NonNull MenuItem item)
    {
        int itemId = item.getItemId();

        if ( itemId == R.id.menu_search_search_games )
        {
            // Games list: result type 1 with depth range 15 to 15.
            Intent intent = buildSearchIntent(1, 15, 15);

            if ( intent != null )
            {
                startActivity( intent );
                return true;
            }
        }
        else
        if ( itemId == R.id.menu_search_search_patterns )
        {
            // Pattern continuations: result type 0 with depth range 0 to 6.
            Intent intent = buildSearchIntent(0, 0, 6);

            if ( intent != null )
            {
                startActivity( intent );
                return true;
            }
        }
        else
        if ( itemId == R.id.menu_search_update_freq_manual )
        {
            item.setChecked( true );
            // The stored frequency is in hours: -1 for manual, 24 daily, 168 weekly, 744 monthly.
            AlroMex.setSearchUpdateFreq( -1 );
            return true;
        }
        else
        if ( itemId == R.id.menu_search_update_freq_daily )
        {
            item.setChecked( true );
            AlroMex.setSearchUpdateFreq( 24 );
            return true;
        }
        else
        if ( itemId == R.id.menu_search_update_freq_weekly )
        {
            item.setChecked( true );
            AlroMex.setSearchUpdateFreq( 24*7 );
            return true;
        }
        else
        if ( itemId == R.id.menu_search_update_freq_monthly )
        {
            item.setChecked( true );
            AlroMex.setSearchUpdateFreq( 24*31 );
            return true;
        }
        else
        if ( itemId == R.id.menu_search_boardsize_9 )
        {
            setBoardSize( 9 );
            return true;
        }
        else
        if ( itemId == R.id.menu_search_boardsize_13 )
        {
            setBoardSize( 13 );
            return true;
        }
        else
        if ( itemId == R.id.menu_search_boardsize_19 )
        {
            setBoardSize( 19 );
            return true;
        }
        else
        if ( itemId == R.id.menu_search_update )
        {
            triggerUpdate();
            return true;
        }
        else
        if ( itemId == R.id.menu_search_statistics )
        {
            // Removes any earlier dialog tagged "dialog" and puts the new status dialog on the
            // back stack, so Back dismisses it.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            SearchStatusFragment.newInstance().show( ft, "dialog");
            return true;
        }
        else
        if ( itemId != R.id.menu_search_local_sources )
            return super.handleMenuItem(item);

        // Also reached when no search could be started for lack of sources.
        new StorageLocationsDialog().show( getSupportFragmentManager(), "edit shared paths");
        return true;
    }

    /**
     * Both the condition and the params are rebuilt from frag3 on every call, so they always
     * reflect its current inputs.
     */
    public TextSearchCondition getCondition()
    {
        return frag3.buildCondition();
    }

    public SearchParams getSearchParams()
    {
        return frag3.buildParams();
    }

    void resetPattern( int size )
    {
        pattern = emptyPattern( size );
    }

    @Override
    public void openHelp()
    {
        openHelpTopic( "help_search" );
    }


}
