/*
 * A board fragment where the user places stones and selects an area to build a pattern search,
 * submits that search through a bound search service client, and shows per-point follow-up counts
 * as labels. Pattern edits and area changes call onSearchChanged, which asks a SearchStartAct host
 * to schedule a refresh; the host then calls search, trySearch or searchIfChanged, each of which
 * builds a spec from the stored searchSpec plus the current board and area. lastSearch holds the
 * submitted spec, and result callbacks for any other spec are ignored. The spec, last search,
 * follow-ups, colour and mode are saved to and restored from the instance state bundle.
 */
package net.alromex.android.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Map;

import app.diagram.DiagramCursor;
import go.board.SelectionBoard;
import net.alromex.android.board.Board;
import net.alromex.android.board.BoardEventListener;
import net.alromex.android.board.BoardMenuFragment;
import net.alromex.android.search.service.SearchServiceClient;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.ToggleImageButton;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.TextSearchCondition;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.util.GsonHelpers;
import net.alromex.util.NoObfuscation;
import net.alromex.util.ObjectIntHashMap;

public class SearchStartFrag extends BoardMenuFragment
{

  /**
   * Input modes: area selection, placing one fixed colour, or placing alternating colours.
   */
  private static final int MODE_AREA_SEARCH = 0;
  private static final int MODE_PEN        = 1;
  private static final int MODE_ALTERNATE  = 2;
  /**
   * The spec currently submitted to the service, or null; cleared by clearSearch and compared by
   * reference in ResultsUpdater.
   */
  protected SearchNode           lastSearch;
  protected SearchPatternBoard   patternBoard;
  protected TextSearchCondition  condition;
  protected SearchParams         params;
  /**
   * Base spec supplied through setSearchSpec; buildSpec returns null until it is set.
   */
  protected SearchNode           searchSpec;
  private View                 preferenceView;
  private int                  mode = MODE_AREA_SEARCH;
  /**
   * Kept at 1 or 2 by storeAddColor; setMode pairs 1 with the black button and 2 with the white
   * one.
   */
  private int                  addColor = 1;
  /**
   * Holds one entry per colour index 0, 1 and 2, in the order countFollowups adds them;
   * updateBoardLabels shows the entry at addColor.
   */
  protected FollowUp followUp;
  protected SearchServiceClient  searchService;
  protected ViewGroup            startButtons;
  protected ToggleImageButton addWhiteButton;
  protected ToggleImageButton addBlackButton;
  protected ToggleImageButton addAlterButton;
  protected ToggleImageButton selectAreaButton;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }


  public int getAddColor()
  {
    return addColor;
  }


  public SearchPatternBoard getPatternBoard()
  {
    return patternBoard;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    // Registered so that a long press on the preference view opens the context menu built in
    // onCreateContextMenu.
    preferenceView = getView().findViewById(
            R.id.search_preference);
    registerForContextMenu(preferenceView);
    super.onActivityCreated(savedInstanceState);
  }


  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // Bound on attach (and again in onCreateView when a new view follows a release) and released
    // in onDestroyView, where the field is set to null. Updaters and
    // refreshSearch treat null as "no longer active".
    searchService = new SearchServiceClient(context);
    searchService.bind();
  }


  /**
   * Called to have the fragment instantiate its user interface view. This is
   * optional, and non-graphical fragments can return null. The default
   * implementation returns null.
   * <p/>
   * Note that it is this function's responsibility to populate the view
   * hierarchy with the appropriate interface elements. One must not add them in
   * the onActivityCreated(Bundle) callback unless the layout is determined to
   * be completely static.
   *
   * @param inflater           The LayoutInflater object that can be used to inflate any
   *                           views in the fragment,
   * @param container          If non-null, this is the parent view that the fragment's UI
   *                           should be attached to. The fragment should not add the view itself, but this
   *                           can be used to generate the LayoutParams of the view.
   * @param savedInstanceState If non-null, this fragment is being re-constructed from a
   *                           previous saved state as given here.
   * @return Return the View for the fragment's UI, or null.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (searchService == null)
    {
      searchService = new SearchServiceClient(getActivity());
      searchService.bind();
    }
    View result = inflater.inflate(R.layout.search_start_board, container, false);
    board = result.findViewById(R.id.search_board);
    board.addBoardListener(boardListener);
    selectAreaButton = result.findViewById(R.id.search_select_area);
    addBlackButton = result.findViewById(R.id.search_add_black);
    addWhiteButton = result.findViewById(R.id.search_add_white);
    addAlterButton = result.findViewById(R.id.search_add_alter);
    startButtons = result.findViewById(R.id.search_start_buttons);

    selectAreaButton.setOnClickListener(clickListener);
    addBlackButton.setOnClickListener(clickListener);
    addWhiteButton.setOnClickListener(clickListener);
    addAlterButton.setOnClickListener(clickListener);

    // Restores what onSaveInstanceState wrote under the same keys; setSearchSpec ignores null, so
    // a missing pattern bundle leaves searchSpec unset.
    if (savedInstanceState != null)
    {
      Bundle bundle = savedInstanceState.getBundle("pattern");
      SearchNode pattern = (SearchNode) BundleUtil.fromBundle(bundle);
      setSearchSpec(pattern);
      if (searchSpec != null)
      {
        params = searchSpec.getParams();
        patternBoard = searchSpec.getPattern();
        condition = searchSpec.getCondition();
        params = searchSpec.getParams();
      }
      bundle = savedInstanceState.getBundle("lastsearch");
      lastSearch = (SearchNode) BundleUtil.fromBundle(bundle);
      String followUpJson = savedInstanceState.getString("followup");
      if (followUpJson != null)
      {
        followUp = GsonHelpers.fromJson(followUpJson, FollowUp.class);
      }
      // A missing key reads as 0, which storeAddColor ignores, so the colour keeps its current
      // value.
      int addColor = savedInstanceState.getInt("addcolor");
      int mode = savedInstanceState.getInt("mode");
      setMode(mode, addColor);
    }
    return result;
  }

  /**
   * Toggles a stone at (x, y) on the pattern board: an occupied point is emptied and an empty one
   * gets addColor. In alternate mode the next colour becomes the opposite of the stone just
   * placed, or the colour of the stone just removed; for example, removing a white stone (2) makes
   * 2 the next colour. Every call first clears the running search and follow-ups, and a completed
   * edit then asks for a refresh.
   */
  protected void makeMove(int x, int y)
  {
    // Runs before the bounds check, so even a point outside the board cancels the current search.
    clearSearch();
    SelectionBoard selectionBoard = patternBoard.getPattern();
    if (x < 0 || y < 0 || x >= selectionBoard.getXSize() || y >= selectionBoard.getYSize())
    {
      return;
    }
    int color = selectionBoard.getMoveColor(x, y);
    if (color != 0)
    {
      // clicking an occupied point removes the stone
      selectionBoard.makeMoveNocapture(0, x, y, true);
      if (mode == MODE_ALTERNATE)
      {
        updateAddColor(color);
      }
    }
    else
    {
      selectionBoard.makeMoveNocapture(addColor, x, y, true);
      if (mode == MODE_ALTERNATE)
      {
        updateAddColor(SGFUtil.getAlternateColor(addColor));
      }
    }
    updateBoardLabels();
    onSearchChanged();
  }


  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    if (searchService != null)
    {
      searchService.release();
      searchService = null;
    }

  }

  /**
   * Colours other than 1 and 2 are ignored, but the button and labels are still redrawn, because
   * the labels depend on addColor.
   */
  public void updateAddColor(int addColor)
  {
    storeAddColor(addColor);
    addAlterButton.setImageResource(this.addColor == 2 ? R.drawable.stone_white_black :
            R.drawable.stone_black_white);
    updateBoardLabels();
  }


  /**
   * Tapping the alternate button while alternate mode is already active swaps the next colour; the
   * first tap only switches into the mode.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      switch (v.getId())
      {
      case R.id.search_select_area:
        setMode(MODE_AREA_SEARCH, addColor);
        break;
      case R.id.search_add_white:
        setMode(MODE_PEN, 2);
        break;
      case R.id.search_add_black:
        setMode(MODE_PEN, 1);
        break;
      case R.id.search_add_alter:
        if (mode == MODE_ALTERNATE)
        {
          updateAddColor(SGFUtil.getAlternateColor(addColor));
        }
        setMode(MODE_ALTERNATE, addColor);
        break;
      }
    }
  };

  /**
   * Stones are placed from onPointMoved using the board's selected position rather than the raw
   * coordinates; clicks and releases do nothing here.
   */
  private final BoardEventListener boardListener = new BoardEventListener()
  {
    @Override
    public void onPointClicked(int x, int y)
    {
    }



    @Override
    public void onPointMoved(int cx, int cy)
    {
      BoardPosition boardPosition = board.getSelectedPosition();
      if (boardPosition != null)
      {
        makeMove(boardPosition.getX(), boardPosition.getY());
      }
    }

    @Override
    public void onPointReleased(int x, int y)
    {
    }

    @Override
    public void onAreaChanged(BoardArea area)
    {
      onSearchChanged();
    }

    @Override
    public void onZoomChanged(boolean manual)
    {
    }
  };

  /**
   * Only a SearchStartAct host can schedule a refresh; under any other activity, or with none, a
   * change starts no search.
   */
  private void onSearchChanged()
  {
    Activity activity = getActivity();
    if (activity instanceof SearchStartAct) {
      ((SearchStartAct)activity).scheduleRefresh();
    }
  }


  /**
   * Cancels every search on the client and resubmits the last spec. The field is nulled first
   * because setLastSearch calls clearSearch, which would otherwise cancel that spec and drop it.
   * Does nothing without a client.
   */
  public void refreshSearch()
  {
    if (searchService != null) {
      searchService.cancelAll();
      SearchNode lastSearch = this.lastSearch;
      this.lastSearch = null;
      setLastSearch(lastSearch);
    }
  }

  /**
   * Cancels and forgets the last search, drops the follow-up labels and hides both status
   * indicators, since a null status hides them.
   */
  public void clearSearch()
  {
    clearLastSearch();
    followUp = null;
    updateStatus(null);
    updateBoardLabels();
  }

  /**
   * Keeps the running search when the rebuilt spec equals it, refreshing only the labels;
   * otherwise, or when no spec can be built, it clears the search without starting a new one. It
   * is skipped while the fragment is not resumed or is being removed.
   */
  public void searchIfChanged(SearchParams params, TextSearchCondition condition)
  {
    if (isRemoving() || !isResumed()) {
      return;
    }
    SearchNode searchNode =
           buildSpec(params, condition);
    if (searchNode != null) {
      SearchNode lastSearch = this.lastSearch;
      if (lastSearch != null && searchNode.equals(lastSearch)) {
        updateAddColor(addColor);
        return;
      }
    }
    clearSearch();
  }

  /**
   * The NET and LOCAL keys of the status map drive the two indicators in the given view.
   */
  static void updateStatusIcons(View view, Map<String, Object> status) {
    setStatusIndicator(view, R.id.search_status_net, "NET", status);
    setStatusIndicator(view, R.id.search_status_local, "LOCAL",status);
  }

  /**
   * Shows the indicator if the status has the key: ok, error or
   * neutral background depending on the value.
   */
  private static void setStatusIndicator(View view, int id, String key,
       Map<String, Object> status)
  {
    View indicator = view.findViewById(id);
    if (status != null && status.containsKey(key)) {
      indicator.setVisibility(View.VISIBLE);
      Object value = status.get(key);
      // Compared by reference with Boolean.TRUE; any other value that is not a Throwable gets a
      // zero background colour.
      if (value == Boolean.TRUE) {
        indicator.setBackgroundColor(view.getResources()
                .getColor(R.color.SearchIndicatorBackgroundOk, null));
      } else if (value instanceof Throwable) {
        indicator.setBackgroundColor(view.getResources()
                .getColor(R.color.SearchIndicatorBackgroundError, null));
      } else {
        indicator.setBackgroundColor(0);
      }
    } else {
      indicator.setVisibility(View.GONE);
    }
  }


  void updateStatus(Map<String, Object> status) {
    updateStatusIcons(startButtons, status);
  }

  /**
   * Builds the search spec for the current pattern in the selected
   * or visible area.
   * @return the spec, or null if there is nothing to search
   */
  private SearchNode buildSpec(SearchParams params,
       TextSearchCondition condition)
  {
    // Result type 0, continuation depth 0 and maximum 1 here, and later fixed sides 15 and match
    // limit 1, override whatever the caller's params or the base spec carried, so equal inputs
    // produce specs that compare equal to lastSearch.
    BoardArea area = getSelectedOrVisibleArea();

    SearchParams.Builder paramsBuilder =
                   new SearchParams.Builder();
    paramsBuilder.copyFrom(params);
    paramsBuilder.setResultType(0);
    paramsBuilder.setContinuationDepth(0);
    paramsBuilder.setContinuationDepthMax(1);
    params = paramsBuilder.build();
    // Params with no game type give no spec, and callers then return, clear or report false.
    if(params.getSgfType().isEmpty()) {
      return null;
    }
    SearchNode searchSpec = this.searchSpec;
    if(searchSpec == null) {
      return null;
    }
    SearchNode.SearchNodeBuilder searchNodeBuilder =
                        SearchNode.newBuilder();
    // The parent and base fields come from searchSpec, then the live patternBoard replaces the
    // board fields; if patternBoard is null, setBoard clears the pattern and the spec has no
    // pattern board.
    searchNodeBuilder.fromSearchNode(searchSpec);
    searchNodeBuilder.setBoard(patternBoard);
    searchNodeBuilder.setFixedSides(15);
    searchNodeBuilder.setMatchLimit(1);
    searchNodeBuilder.setArea(area);
    searchNodeBuilder.setParams(params);
    searchNodeBuilder.setCondition(condition);
    return searchNodeBuilder.build();
  }

  /**
   * An explicit selection wins; otherwise the part of the board currently visible defines the
   * search area.
   */
  public BoardArea getSelectedOrVisibleArea()
  {
    BoardArea area = board.getSelectedArea();
    if(area == null) {
      area = board.getVisibleBoard();
    }
    return area;
  }

  /**
   * Acts only when a search exists, cancelling it on the client when one is bound.
   */
  private void clearLastSearch()
  {
    SearchNode last = this.lastSearch;
    if(last != null) {
      if(searchService != null) {
        searchService.cancelSearch(last);
      }
      this.lastSearch = null;
      this.followUp = null;
    }
  }

  /**
   * Rebuilds the displayed diagram from the pattern board on each call: it turns the pattern into
   * a game, writes the follow-up counts for the current colour as labels on the last node, and
   * points a new cursor there. Positions outside the game's size are skipped. It needs both the
   * board view and a pattern board.
   */
  private void updateBoardLabels() {
    if (board != null &&
            patternBoard != null) {
      Game staticTree = patternBoard.getPattern().getAsGame();
      Node node = staticTree.getRoot().getLastNode();
      Map<BoardPosition, Integer> followUp =
                           this.followUp != null ?
                               this.followUp.get(addColor)
                               : null;
      if (followUp != null) {
        GameEditor editor = staticTree.getGameEditor(null);
        try {
          ValueMark label =
                  new ValueMark();
          BoardObjectArray newLabel =
                  new BoardObjectArray();
          for (BoardPosition position :
                  followUp.keySet()) {
            if (position.getX() < staticTree.getXSize() &&
                    position.getY() < staticTree.getYSize()) {
              newLabel.add(new BoardLabel(position,
                      Integer.toString(followUp.get(position))));
            }
          }
          label.setLabel(newLabel);
          editor.editProperty(node, label);
        } finally {
          // The commit runs in finally, so it happens even if building the labels throws.
          editor.commit();
        }
      }
      DiagramCursor cursor = new DiagramCursor();
      cursor.setGame(staticTree);
      cursor.setCurrentNode(node);
      board.setCursor(cursor);
    }
  }

  /**
   * Always clears first, so passing null just stops the current search; a non-null spec becomes
   * lastSearch before it is submitted so that its results pass the reference check.
   */
  private void setLastSearch(SearchNode spec)
  {
    clearSearch();
    if(spec == null) {
      return;
    }
    this.lastSearch = spec;
    submitSearch(spec);
  }

  /**
   * Each submission gets a new listener tied to that spec; searchService is used without a null
   * check, so the client must be bound.
   */
  private void submitSearch(SearchNode spec)
  {
    searchService.search(spec, new SearchResultListener2(this, spec));
  }

  public void storeAddColor(int addColor)
  {
    if (addColor == 1 ||
            addColor == 2) {
      this.addColor = addColor;
    }
  }

  private static class FollowUp
       extends ArrayList<Map<BoardPosition, Integer>>
       implements NoObfuscation
  {
  }

  /**
   * Appends exactly one entry per call, either the map or null, so three calls in colour order
   * fill indexes 0, 1 and 2; it returns the number of points that have counts.
   */
  private int countFollowups(ResultRow resultRow,
             ArrayList<Map<BoardPosition, Integer>> result,
             int color)
  {
    ObjectIntHashMap<BoardPosition> followUpCounts =
                    resultRow.getFollowupCounts(color);
    if(followUpCounts != null) {
      result.add(followUpCounts.asMap());
      return followUpCounts.size();
    } else {
      result.add(null);
      return 0;
    }
  }

  public void applyFollowUp(ResultRow results) {
    FollowUp resultFollowUp =
         new FollowUp();
    // For example, 3 points for colour 1 and none for colours 0 and 2 give 3 and the entries
    // [null, map, null].
    int nfollowups =
      countFollowups(results, resultFollowUp, 0) +
    countFollowups(results, resultFollowUp, 1) +
    countFollowups(results, resultFollowUp, 2);
    // With no earlier follow-ups and none now, nothing is redrawn; if earlier ones exist, an empty
    // result still replaces them so the old labels disappear.
    if(followUp == null && nfollowups == 0) {
      return;
    }
    followUp = resultFollowUp;
    updateBoardLabels();
  }

  /**
   * A null spec is ignored; params are not taken from the spec here, unlike in the restore path of
   * onCreateView.
   */
  public void setSearchSpec(SearchNode searchSpec)
  {
    if(searchSpec == null) {
      return;
    }
    this.searchSpec = searchSpec;
    this.patternBoard = searchSpec.getPattern();
    this.condition = searchSpec.getCondition();
    updateBoardLabels();
  }


  /**
   * Stores the mode and colour, syncs the four toggle buttons, and sets the board's selection type
   * to 1 with auto zoom off in area mode, or to 0 with auto zoom on otherwise.
   */
  protected void setMode(int mode, int addColor)
  {
    this.mode = mode;
    updateAddColor(addColor);
    selectAreaButton.setChecked(this.mode == MODE_AREA_SEARCH);
    addWhiteButton.setChecked(this.mode == MODE_PEN &&
       this.addColor == 2);
    addBlackButton.setChecked(this.mode == MODE_PEN &&
       this.addColor == 1);
    addAlterButton.setChecked(this.mode == MODE_ALTERNATE);
    board.setSelectionType(this.mode == MODE_AREA_SEARCH ?
            1 :
            0);
    board.setAutoZoomEnabled(this.mode != MODE_AREA_SEARCH);
  }


  /**
   * Resubmits any lastSearch, including one just restored in onCreateView, which was not submitted
   * there.
   */
  @Override
  public void onResume()
  {
    setMode(mode, addColor);
    updateBoardLabels();
    reloadLastSearch();
    super.onResume();
  }


  private void reloadLastSearch()
  {
    SearchNode lastSearch = this.lastSearch;
    if(lastSearch != null) {
      submitSearch(lastSearch);
    }
  }

  /**
   * Saves the base spec merged with the live condition, board and params under pattern, the last
   * search separately, and the follow-ups as JSON, which onCreateView reads back with GsonHelpers.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    SearchNode.SearchNodeBuilder
                      searchNodeBuilder =
                        SearchNode.newBuilder();
    if(searchSpec != null) {
      searchNodeBuilder.fromSearchNode(searchSpec);
    }
    if(condition != null) {
      searchNodeBuilder.setCondition(condition);
    }
    if(patternBoard != null) {
      searchNodeBuilder.setBoard(patternBoard);
    }
    if(params != null) {
      searchNodeBuilder.setParams(params);
    }
    SearchNode searchNode = searchNodeBuilder.build();
    outState.putParcelable("pattern",
                BundleUtil.toBundle(searchNode));
    outState.putParcelable("lastsearch",
      BundleUtil.toBundle(lastSearch));
    FollowUp followUp = this.followUp;
    if(followUp != null) {
      String followupJson =
        GsonHelpers.toJson(followUp);
      outState.putString("followup",
               followupJson);
    }
    outState.putInt("addcolor", addColor);
    outState.putInt("mode", mode);
  }

  /**
   * Starts a new search unless the rebuilt spec equals the running one; a null spec only clears
   * the current search through setLastSearch.
   */
  public void search(SearchParams params,
             TextSearchCondition condition) {
    SearchNode searchNode =
              buildSpec(params, condition);
    if (searchNode != null) {
      SearchNode lastSearch = this.lastSearch;
      if (lastSearch != null && searchNode.equals(lastSearch)) {
        updateAddColor(addColor);
        return;
      }
    }
    setLastSearch(searchNode);
  }

  /**
   * @return true when the board and the search spec are set up and the pane is shown
   */
  public boolean isSearchReady()
  {
    return board != null && searchSpec != null && !isRemoving() && isResumed();
  }

  /**
   * Shows the search results if they are current or cached.
   *
   * @param params
   * @param condition
   * @return true, if the results are current or were found in the cache
   */
  public boolean trySearch(SearchParams params,
                           TextSearchCondition condition) {
    if (board == null) {
      return false;
    }
    SearchNode searchNode =
             buildSpec(params, condition);
    if (searchNode == null) {
      return false;
    }
    SearchNode lastSearch = this.lastSearch;
    if (lastSearch != null && searchNode.equals(lastSearch)) {
      updateAddColor(addColor);
      return true;
    }
    // Starts a search only when the service already holds results for this spec; otherwise it
    // reports false and leaves the current search running.
    if (searchService.getResults(searchNode) != null) {
      setLastSearch(searchNode);
      return true;
    }
    return false;
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
               ContextMenu.ContextMenuInfo menuInfo)
  {
    MenuInflater inflater =
              getActivity().getMenuInflater();
    if(v == this.preferenceView) {
      inflater.inflate(R.menu.search_context_preference, menu);
      updateMenu(menu);
    }
    super.onCreateContextMenu(menu, v, menuInfo);
  }

}
