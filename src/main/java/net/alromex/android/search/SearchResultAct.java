/*
 * Shows search results as a stack of fragments, one per drill-down level, and turns taps on result
 * rows into either opening a game or a deeper search. onCreate reads the search node and
 * continuation colour from the saved state or the launching intent, and on a fresh start shows the
 * first level at depth 0. onRowUpdated maps the tapped view to a continuation depth and result
 * type. searchFromRow then builds a new SearchNode from the row's board and calls showResult one
 * level below the tapped fragment. showResult pops back-stack entries at or beyond the target
 * depth first, so the fragment stack always follows the current search path.
 */
package net.alromex.android.search;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import go.board.SelectionBoard;
import net.alromex.android.board.EditorAct;
import net.alromex.android.net.EventManagement;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.HorizontalScrollViewFollowRight;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.StatisticsData;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.SearchResultGameinfo;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchPatternBoard;

public class SearchResultAct extends BaseActivity implements SearchFragment.ResultCallbacks
{
    /**
     * Root search node for this activity; searchFromRow copies its params and condition into every
     * derived search and, for continuation results, passes it as the parent of the new node.
     */
    private SearchNode pattern;
    private HorizontalScrollViewFollowRight resultScroll;
    /**
     * Continuation colour received at launch, used as a fallback when a result row reports colour
     * 0.
     */
    private int contColor;


    /**
     * Depth 0 is the root list and is shown without popping; deeper levels first drop everything
     * from their own level onward.
     */
    private void showResult ( int depth, int continueColor, SearchNode searchNode, boolean addToBackstack)
    {
        var fm = getSupportFragmentManager();

        if ( depth > 0 )
        {
            // With 3 back-stack entries and depth 2, this pops at di=3 and di=2, leaving one entry
            // so the new fragment becomes level 2; with depth 1 every entry is popped.
            for ( int di = fm.getBackStackEntryCount(); di>=depth; di-- )
                fm.popBackStack();
        }

        SearchFragment search = new SearchFragment();

        search.setDepth( depth );
        search.setContinueColor( continueColor );
        // The tag joins the node's hash code in hex with the depth, e.g. "1a2b3c-2".
        showFragment( addToBackstack, search, Integer.toHexString(searchNode.hashCode()) + "-"  + depth );

        search.setPattern( searchNode );
    }

    /**
     * A row carrying a MIME type is opened with a generic view intent so the system picks the
     * handler; otherwise the game goes to EditorAct with its game number and node position as
     * extras.
     */
    private void openGame ( SearchResultGameinfo gameinfo )
    {
        int gamePosition = gameinfo.getGamePosition();
        Intent viewgameIntent;

        if ( gameinfo.getMimetype() != null )
        {
            viewgameIntent = new Intent(Intent.ACTION_VIEW);
            viewgameIntent.setType( gameinfo.getMimetype() );
        }
        else
        {
            viewgameIntent = new Intent(Intent.ACTION_EDIT);
            viewgameIntent.setClass(this, EditorAct.class);
            viewgameIntent.putExtra("net.alromex.hactar.gamenro", gameinfo.getGameNro() );
            viewgameIntent.putExtra("net.alromex.hactar.nodenro", gamePosition );
        }
        // Intent.setData clears the type and setType clears the data, so both are set together
        // here; in the editor branch getType() is null and only the URI is set.
        viewgameIntent.setDataAndType( Uri.parse( gameinfo.getUri() ), viewgameIntent.getType() );
        startActivity( viewgameIntent );
        EventManagement.submitStat( StatisticsData.builder().category("search").action("opengame").param("uri",gameinfo.getUri()).build() );
    }


    private void showFragment(boolean addToBackstack, SearchFragment searchFrag, String tag)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Order is enter/exit for a push, then enter/exit for a pop, so deeper levels slide in
        // from the right and slide back out on Back.
        ft.setCustomAnimations( R.anim.search_result_in_right, R.anim.search_result_out_left,
              R.anim.search_result_in_left, R.anim.search_result_out_right );

        ft.add(R.id.search_result_list_content, searchFrag, tag );
        // The root level is added without a back-stack entry, so Back from it leaves the activity
        // instead of emptying the screen.
        if ( addToBackstack )
            ft.addToBackStack(null);
        resultScroll.resetChildCount();
        ft.commit();
    }

    /**
     * For a games list (type 1) the new pattern is the row's start board with match limit 1 and
     * the row's deviation as prefix; for continuations it is the row's continuation board, chained
     * to pattern with a wider depth range.
     */
    private void searchFromRow ( SearchFragment currentFragment, final ResultRow resultRow, int continueDepth, int resultType)
    {
        final SelectionBoard selBoard;

        final var builder = new SearchParams.Builder();
        builder.copyFrom( pattern.getParams() );
        builder.setResultType( resultType );
        builder.setContinuationDepth( continueDepth );
        builder.setContinuationDepthMax( continueDepth );

        // result type 1: list of games
        if ( resultType == 1 )
        {
            selBoard = SelectionBoard.fromBoard( resultRow.getStartBoard() );
        }
        else
        {
            selBoard = SelectionBoard.fromBoard( resultRow.getContinuationBoard() );
        }

        BoardArea area = selBoard.getActiveArea();
        // When the root node has no pattern board, the match area is derived from the row's board
        // as a whole rather than from its active area.
        boolean setMatchArea = pattern.getPattern() == null;

        if (setMatchArea )
        {
            area = BoardArea.getArea( selBoard );
        }
        
        SearchPatternBoard.Builder pbb = new SearchPatternBoard.Builder();
        pbb.setMatchLimit(1);
        
        SearchNode b2;

        if ( resultType == 1 )
        {
            SearchPatternBoard.initArea( selBoard, area, 1 );
            pbb.setBoard( selBoard );
            pbb.setPrefix( resultRow.getSearchDeviation() );
            b2 = new SearchNode( pbb.create(), pattern.getCondition(), builder.build() );
        }
        else
        {
            // Continuations search from continueDepth up to six moves further, e.g. the 3-move
            // button gives a range of 3 to 9.
            builder.setContinuationDepthMax( continueDepth + 6 );
            SearchPatternBoard.initArea( selBoard, area );
            pbb.setBoard( selBoard );

            b2 = new SearchNode(pattern, pbb.create(), pattern.getCondition(), builder.build() );
        }
        // Games lists always carry colour 0; only continuation results pass a colour on.
        var addColor = 0;

        if ( resultType != 1 )
        {
            addColor = resultRow.getContinuationColor();
            if ( addColor == 0 )
            {
                // row has no colour: use the one this activity was started with
                addColor = contColor;
            }
        }

        // Going one level below the tapped fragment means a tap in an earlier panel replaces all
        // panels after it.
        showResult( currentFragment.getDepth() + 1, addColor, b2, true );
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.search_result_root );
        resultScroll = findViewById( R.id.search_result_list_scroll );

        var fm = getSupportFragmentManager();
        // The holder fragment is found by tag after recreation, so it is added only once.
        var fragment = fm.findFragmentByTag("holder" );
        if ( fragment == null )
        {
            var holder = new SearchFragment2();
            var fm2 = fm.beginTransaction();
            fm2.add(holder, "holder");
            fm2.commit();
        }

        // After recreation the FragmentManager restores the result fragments itself, so showResult
        // runs only on a fresh start.
        if (savedInstanceState != null)
        {
            pattern = (SearchNode) BundleUtil.fromBundle( (Bundle) savedInstanceState.getParcelable("pattern"));
            contColor = savedInstanceState.getInt("contColor");
        }
        else
        {
            Bundle b = getIntent().getExtras();
            if ( b != null )
            {
                pattern = b.getParcelable("pattern" );
                contColor = b.getInt("contColor" );
            }
            showResult( 0, contColor, pattern, false );
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Wrapped in a Bundle; onCreate unwraps with BundleUtil.fromBundle.
        outState.putParcelable( "pattern", BundleUtil.toBundle(pattern) );
        outState.putInt("contColor", contColor);
    }

    /**
     * Intentionally empty; all row actions arrive through onRowUpdated.
     */
    @Override
    public void onRowSelected(SearchFragment currentFragment, ResultRow resultRow, int searchColor, int keyMoves)
    {
    }

    @Override
    public void onRowUpdated(SearchFragment currentFragment, int itemId, ResultRow resultRow )
    {
        // A row with game info opens that game instead of starting another search.
        final var gameinfo = resultRow.getGameinfo();
        if ( gameinfo != null )
        {
            openGame( gameinfo );
            return;
        }

        int continueDepth = 1;
        // 0: pattern continuations, 1: list of games
        int resultType = 0;

        if ( itemId == R.id.search_result_1_frame )
        {
            // one move: keep the defaults
        }
        else if ( itemId == R.id.search_result_3_button )
        {
            continueDepth = 3;
        }
        else if ( itemId == R.id.search_result_5_button )
        {
            continueDepth = 5;
        }
        else if ( itemId == R.id.search_result_game_button )
        {
            // The games button lists games (type 1) reaching up to 15 moves deep.
            continueDepth = 15;
            resultType = 1;
        }

        searchFromRow( currentFragment, resultRow, continueDepth, resultType );
    }

}
