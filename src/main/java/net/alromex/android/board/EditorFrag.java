/*
 * Runs the editing screen for a game record: it shows the board, the current node's comment, a
 * strip of the path's nodes and a list of variations. Touches, menu items and button clicks are
 * handed to whichever of five EditMode objects is active. Every change to the game tree runs
 * through a GameEditor and is committed in a finally block. Automatic analysis sends positions to
 * TerritoryViewModel and writes the results back as marks. Autoplay is a Handler loop that stops
 * once the marker held in AutoplayViewModel changes. View models and observers are set up in
 * onCreate, views in onCreateView and onActivityCreated, and a restored mode is applied in
 * onStart.
 */
package net.alromex.android.board;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import access.AccessChecker;
import app.diagram.BoardFragment;
import app.diagram.DiagramCursor;
import editmode.MarkupMode;
import editmode.RecordMode;
import editmode.ScoringMode;
import editmode.SetupMode;
import editmode.ViewMode;
import go.board.GoBoard2;
import graphics.NodeIcon;
import net.alromex.android.AlroMex;
import net.alromex.android.billing3.PurchaseAct;
import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.android.net.EventManagement;
import net.alromex.android.search.SearchNode;
import net.alromex.android.search.SearchStartAct;
import net.alromex.android.tree.GameAnalysis;
import net.alromex.android.tree.VariationList;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.android.util.HorizontalListView;
import net.alromex.android.util.HorizontalScrollViewFocused;
import net.alromex.android.util.SwipeableOverlay;
import net.alromex.android.util.ToggleImageButton;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.ComplexArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeEvent;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.FamilyComment;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.view.DiagramGeneration;
import scoring.SearchAnalysis;
import territory.TerritoryViewModel;

public class EditorFrag extends AbstractDiagramBoard implements VariationList.SelectionListener {
    protected ImageButton forwardButton;
    protected ImageButton forward10Button;
    protected ImageButton backwardButton;
    protected ImageButton backward10Button;
    protected FloatingActionButton confirmButton;
    private TextView commentView;
    private ImageButton modeChangeButton;
    private ViewGroup modeSelectGroup;
    /**
     * Remembers the last state given to the confirm button, so setConfirmVisibility can skip show
     * and hide calls that would change nothing; the button starts out GONE.
     */
    protected int confirmVisibility = View.GONE;
    private VariationList variationList;
    private GameAnalysis moveAnalysis;
    private HorizontalListView pathList;
    private ArrayAdapter<Object> pathAdapter;
    protected boolean editAllowed;
    /**
     * Node whose comment was last shown; updateComment scrolls the comment back to the top only
     * when the current node differs from it.
     */
    private Node lastCommentNode;
    /**
     * Mode index read from the saved instance state; -1 means nothing was restored. onStart and
     * onGameLoaded apply it through getModeAt.
     */
    private int savedEditMode = -1;
    protected PopupWindow modePopup;
    /**
     * Read from the stored preference in onActivityCreated and flipped by toggleInsertAnywhere,
     * which also stores it back.
     */
    private boolean insertAnywhere = false;
    private BoardFragment boardFragment;
    private AutoplayViewModel autoPlayViewModel;
    TerritoryViewModel territoryViewModel;
    ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Both analysis flags are written in onSaveInstanceState and read again in onActivityCreated.
     */
    boolean analysisShown = true;
    boolean autoAnalysis = false;

    /**
     * Every mode keeps a reference to this fragment. getModeAt numbers them 0 view, 1 record, 2
     * markup, 3 setup and 4 scoring.
     */
    protected final ViewMode viewMode = new ViewMode(this);
    protected final RecordMode recordMode = new RecordMode(this);
    protected final SetupMode setupMode = new SetupMode(this);
    protected final MarkupMode markupMode = new MarkupMode(this);
    protected final ScoringMode scoringMode = new ScoringMode(this);

    protected EditMode currentMode = viewMode; // for initial view

    protected final ClickHandler clickHandler = new ClickHandler();

    /**
     * Checks that no node after the current node on the current path holds a board move. The walk
     * starts at the end of the path and stops at the current node. Example: with path [root, A,
     * B(current), C(no move)], C is passed and B is reached, so the result is true. With C holding
     * a move, the result is false. The current node's own move is never checked, and if the
     * current node is not on the path the result depends on every node having no move.
     */
    private boolean isPathWithoutMoves() {
        Node currentNode = cursor.getCurrentNode();
        List<Node> path = cursor.getCurrentPath();
        for (int i = path.size() - 1; i >= 0; --i) {
            Node n = path.get(i);
            if (n == currentNode) {
                return true;
            }
            if (n.getBoardMove() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops stale results: the analysis was started for node while it sat in variation with a
     * board hash of beforeHash. The mark is written only if auto analysis is still on, the node
     * still belongs to that variation, and the board computed for the node still reports
     * beforeHash through isRepeated.
     */
    private void applyMarkIfMatches(
            Node node,
            Variation variation,
            long beforeHash,
            SearchAnalysis sa
    ) {
        if (!autoAnalysis || sa == null) {
            return;
        }
        // skip if the node has moved or the board no longer matches the analysed position
        if (node.getParentVariation() != variation) {
            return;
        }
        if (!getCursor().getCurrentDiagramFor(node).getGameBoard().isRepeated(beforeHash)) {
            return;
        }

        applyMark(node, sa);
    }

    /**
     * Finds the nodes for each analysis by the hash of the analysis root, so every node whose
     * position has that hash receives the same mark. When the result asks for a refresh, the
     * current node is analysed again.
     */
    private void applyAnalysisResults(
            Multimap<Long, Node> nodesByHash,
            TerritoryViewModel.Result r
    ) {
        if (r.getAnalyses() != null) {
            for (SearchAnalysis sa : r.getAnalyses()) {
                Collection<Node> nodes
                        = nodesByHash.get(sa.getRoot().getHash());
                if (nodes != null) {
                    for (Node node : nodes) {
                        applyMark(node, sa);
                    }
                }
            }
        }
        if (r.needsRefresh()) {
            analyzeCurrentNode();
        }

    }

    /**
     * Leaves a node alone when its mark has no evaluation and no node evaluation, so nodes with
     * nothing to clear are not registered with the editor.
     */
    private static void clearEvaluation(GameEditor ed, Node node) {
        ValueMark value = node.getValueMark();
        if (value != null && (value.getEvaluation() != null ||
                value.getNodeEval() != null)) {
            // The node is registered with the editor before its ValueMark is changed in place.
            ed.editPropertyEditStart(node);
            value.setEvaluation(null);
            value.setNodeEval(null);
        }
    }

    /**
     * Empties the comment text. If nothing else remains in the comment value (neutralContent), the
     * whole comment family property is removed from the node.
     */
    private static void clearComment(GameEditor ed, Node node) {
        String commentText;
        commentText = node.getComment();
        if (commentText != null && commentText.length() > 0) {

            ed.editPropertyEditStart(node);
            ValueComment value = node.getValueComment();
            value.setComment("");
            if (value.neutralContent()) {
                ed.editDeleteProperty(node, FamilyComment.getFamilyComment());
            }

        }
    }

    /**
     * Attached to the comment view, not to the board. A double tap is consumed by the detector and
     * opens the comment editor; any other event goes to the comment view's own onTouchEvent, so
     * scrolling and links still work.
     */
    private boolean onBoardTouch(GestureDetectorCompat doubletap, View v, MotionEvent event) {
        if (doubletap.onTouchEvent(event)) {
            return true;
        }
        return commentView.onTouchEvent(event);
    }

    /**
     * Keys the nodes by board hash in a multimap, so one analysis result reaches every node with
     * an equal position. The LiveData is observed with this fragment as lifecycle owner.
     */
    private void observeAnalysis(
            Map<Node, GoBoard2> boardMap) {

        Multimap<Long, Node> frontierByHash =
                com.google.common.collect.HashMultimap.create();

        for (Node node : boardMap.keySet()) {
            frontierByHash.put(
                    boardMap.get(node).getHash(),
                    node
            );
        }

        territoryViewModel.analyze(boardMap)
                .observe(this,
                        r -> applyAnalysisResults(frontierByHash, r)
                );
    }

    /**
     * A branch counts as empty only if it has a parent and each of its nodes is empty and has no
     * variations. A variation with zero nodes therefore counts as empty, and the root variation
     * never does.
     */
    private boolean isEmptyBranch(Variation v) {
        if (v.getParent() == null) {
            // Don't delete root path.
            return false;
        }

        for (int i = 0; i < v.getChildCount(); ++i) {
            if (!isEmptyNode(v.getNodeAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean isEmptyNode(Node n) {
        return n.isEmpty() && n.getChildCount() == 0;
    }

    /**
     * With no game loaded, the whole menu is disabled. Otherwise the second edit group and the
     * mode item follow editAllowed, and the mode item shows the icon of the current mode. Without
     * access, the AI items are hidden. The auto-analysis icon switches to its ongoing form while
     * autoAnalysis is on.
     */
    private void prepareOptionsMenu(Menu menu) {
        if (game == null) {
            setMenuEnabled(menu, false);
        } else {
            setMenuEnabled(menu, true);
            menu.setGroupVisible(R.id.editor_group_edit2, editAllowed);

            MenuItem mi = menu.findItem(R.id.menu_edit_mode);
            if (mi != null) {
                mi.setEnabled(editAllowed);
                mi.setIcon(currentMode.getIconRes());
            }
        }
        MenuItem mi = menu.findItem(R.id.menu_edit_anywhere_onoff);
        if (mi != null) {
            mi.setChecked(insertAnywhere);
        }

        mi = menu.findItem(R.id.menu_edit_analysis_auto);
        if (mi != null) {
            if (!AccessChecker.from(getActivity()).hasAccess()) {
                mi.setVisible(false);
                menu.findItem(R.id.menu_edit_show_analysis)
                        .setVisible(false);
            }
            mi.setEnabled(editAllowed);
            mi.setChecked(autoAnalysis);
            mi.setIcon(autoAnalysis ? R.drawable.ic_menu_ai_ongoing :
                    R.drawable.ic_menu_ai);
        }

        mi = menu.findItem(R.id.menu_edit_show_analysis);
        if (mi != null) {
            mi.setChecked(analysisShown);
        }
        updateMenu(menu);
    }

    /**
     * Only some layouts contain these views, so a missing id is skipped.
     */
    private void bindClickHandler(int id) {
        View view = getView().findViewById(id);
        if (view != null) {
            view.setOnClickListener(clickHandler);
        }
    }

    /**
     * dismissPending runs first, so autoplay stops and an open comment editor is saved before any
     * menu action. The mode items switch modes only when editing is allowed, and then still pass
     * the item on to the superclass.
     */
    @Override
    protected boolean handleMenuItem(MenuItem item) {
        dismissPending();

        switch (item.getItemId()) {
            case R.id.menu_goto_start:
                goToStart();
                return true;
            case R.id.menu_goto_fw_50:
                goForward50();
                return true;
            case R.id.menu_goto_fw_auto:
                startAutoplay();
                return true;
            case R.id.menu_goto_bw_50:
                goBack50();
                return true;
            case R.id.menu_goto_end:
                goToEnd();
                return true;
            case R.id.menu_edit_mode_scoring:
                if (editAllowed) {
                    setEditMode(scoringMode);
                }
                return super.handleMenuItem(item);
            case R.id.menu_edit_mode_markup:
                if (editAllowed) {
                    setEditMode(markupMode);
                }
                return super.handleMenuItem(item);
            case R.id.menu_edit_mode_record:
                if (editAllowed) {
                    setEditMode(recordMode);
                }
                return super.handleMenuItem(item);
            case R.id.menu_edit_mode_setup:
                if (editAllowed) {
                    setEditMode(setupMode);
                }
                return super.handleMenuItem(item);
            case R.id.menu_edit_mode_view:
                setEditMode(viewMode);
                return super.handleMenuItem(item);
            case R.id.menu_delete_selected:
                deleteSelectedStone();
                return true;
            case R.id.menu_delete_all_comments:
                deleteAllComments();
                return true;
            case R.id.menu_delete_all_variations:
                deleteAllVariations();
                return true;
            case R.id.menu_delete_ai_analysis:
                deleteAllAnalysis();
                return true;
            case R.id.menu_gameinfo:
                showGameInfo();
                return true;
            case R.id.menu_edit_comment:
                editComment();
                return true;
            case R.id.menu_edit_anywhere_onoff:
                toggleInsertAnywhere();
                return true;
            case R.id.menu_edit_show_analysis:
                setMoveAnalysis(!analysisShown);
                return true;
            case R.id.menu_edit_analysis_auto:
                setAutoAnalysis(!autoAnalysis);

                return true;
            case R.id.menu_edit_pass: {
                // When the diagram reports 0 as the next move colour, the pass is played with
                // colour 1.
                int userMoveColor = getCurrentDiagram().getNextMoveColor();
                playMove(BoardPosition.getPassPosition(), userMoveColor == 0 ? 1 : userMoveColor);
                return true;
            }
            case R.id.menu_search_current:
                openSearch();
                return true;
            default: {
                return super.handleMenuItem(item);
            }
        }
    }

    /**
     * When an area is selected, the first press only clears the selection and the cursor stays
     * where it is.
     */
    public void goBackOne() {
        if (clearSelectionArea()) {
            return;
        }

        Node currentNode = cursor.gotoBackCurrentNode(1, true);
        setCurrentLocation(currentNode);
    }

    /**
     * Finds and wires the views once the activity exists. The cursor may still be null here;
     * setCursor hands it to the variation list and analysis view whenever it arrives, so both
     * places check for null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews(getView());

        commentView = getView().findViewById(R.id.comment_view);
        final HorizontalScrollViewFocused varScroll =
                getView().findViewById(R.id.edit_variation_scroll);
        pathList = getView().findViewById(R.id.edit_movetree);
        confirmButton = getView().findViewById(R.id.edit_confirm);
        variationList =
                getView().findViewById(R.id.edit_variation_group);
        variationList.setSelectionListener(this);

        variationList.setScroll(varScroll);
        // Covers a cursor that was set before these views existed, since setCursor could not reach
        // them then.
        if (getCursor() != null) {
            variationList.setCursor(getCursor());
        }
        moveAnalysis =
                getView().findViewById(R.id.edit_moveanalysis);
        if (getCursor() != null) {
            moveAnalysis.setCursor(getCursor());
        }

        viewMode.setView(getView().findViewById(R.id.editmode_button_group_view));
        recordMode.setView(getView().findViewById(R.id.editmode_button_group_record));
        setupMode.setView(getView().findViewById(R.id.editmode_button_group_setup));
        markupMode.setView(getView().findViewById(R.id.editmode_button_group_markup));
        scoringMode.setView(getView().findViewById(R.id.editmode_button_group_territory));


        forwardButton =
                getView().findViewById(R.id.edit_move_forward);
        backwardButton =
                getView().findViewById(R.id.edit_move_backward);

        forward10Button = viewMode.view.findViewById(R.id.editmode_forward10);
        backward10Button = viewMode.view.findViewById(R.id.editmode_backward10);

        modeChangeButton = getView()
                .findViewById(R.id.edit_mode_change);


        modeSelectGroup = getView()
                .findViewById(R.id.edit_mode_select_group);

        if (modeSelectGroup != null) {
            setupModeMenu(modeSelectGroup, null);
        }

        // Reads the same keys that onSaveInstanceState writes. A missing boolean reads as false.
        if (savedInstanceState != null) {
            savedEditMode = savedInstanceState.getInt(
                    "net.alromex.a.editor.editMode", -1);
            autoAnalysis = savedInstanceState.getBoolean(
                    "net.alromex.a.editor.autoAnalysis");
            analysisShown = savedInstanceState.getBoolean(
                    "net.alromex.a.editor.analysisShown");
        }
        bindClickHandler(R.id.black_player_layout);
        bindClickHandler(R.id.white_player_layout);

        bindClickHandler(R.id.menu_search_current);

        forwardButton.setOnClickListener(clickHandler);

        backwardButton
                .setOnClickListener(clickHandler);

        forward10Button.setOnClickListener(clickHandler);
        backward10Button.setOnClickListener(clickHandler);

        confirmButton.setOnClickListener(clickHandler);

        if (modeChangeButton != null) {
            modeChangeButton.setOnClickListener(clickHandler);
        }
        // Long presses on the four navigation buttons open the context menus inflated in
        // onCreateContextMenu.
        registerForContextMenu(forwardButton);
        registerForContextMenu(backwardButton);
        registerForContextMenu(forward10Button);
        registerForContextMenu(backward10Button);

        commentView
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        editComment();
                        return true;
                    }
                });


        final GestureDetectorCompat doubletap =
                new GestureDetectorCompat(getActivity(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                editComment();
                                return true;
                            }
                        });
        commentView.setOnTouchListener(
                (v, event) -> {
                    return onBoardTouch(doubletap, v, event);
                });


        // Only Node items lead anywhere; the adapter is filled with nodes from the current path in
        // refreshPath.
        pathList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int i, long l) {
                Object item = adapterView.getItemAtPosition(i);
                if (item instanceof Node) {
                    setCurrentLocation((Node) item);
                } else if (item instanceof Variation) {
                } else if (item instanceof Variation[]) {
                }
            }

        });
        commentView.setMovementMethod(
                ScrollingMovementMethod.getInstance());

        final SwipeableOverlay bgroup =
                getView().findViewById(R.id.edit_button_group);
        if (bgroup != null) {
            // A left swipe lowers the mode index and a right swipe raises it; results outside 0..4
            // are ignored. Example: swiping left from record mode (1) asks for index 0, view mode,
            // but setEditMode turns view into record while editing is allowed, so the mode stays
            // record.
            bgroup.setSwipeListener(new SwipeableOverlay.SwipeListener() {
                @Override
                public void onSwipe(boolean left) {
                    int m = currentMode.getModeIndex();
                    m = m + (left ? -1 : 1);
                    if (m >= 0 && m < 5) {
                        setEditMode(getModeAt(m));
                    }
                }
            });
        }


        insertAnywhere = AlroMex.isEditModifyAnywhere();
        board.setShowCoordinates(AlroMex.isShowCoordinates());

        // Editability is settled before the comment is drawn, since updateComment refreshes the
        // current mode.
        updateEditAllowed();
        updateComment();
    }

    /**
     * The popup is inflated on the first call and reused after that, so its listeners are bound
     * only once.
     */
    private void showModeMenu() {

        if (modePopup == null) {
            modePopup = createPopupWindow(R.layout.edit_modes_vert);
            setupModeMenu(modePopup.getContentView(), modePopup);
        }

        showWindowNearView(modeChangeButton, modePopup);
    }

    /**
     * The same listener serves the inline group, where modePopup is null, and the popup. Any id
     * not listed falls back to view mode. If editing is not allowed, nothing changes and
     * ensureEditable may offer the save dialog.
     */
    private void setupModeMenu(View modeGroup, PopupWindow modePopup) {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ensureEditable()) {
                    return;
                }

                EditMode selected;
                switch (v.getId()) {
                    case R.id.editmode_to_markup:
                        selected = markupMode;
                        break;
                    case R.id.editmode_to_record:
                        selected = recordMode;
                        break;
                    case R.id.editmode_to_scoring:
                        selected = scoringMode;
                        break;
                    case R.id.editmode_to_setup:
                        selected = setupMode;
                        break;
                    default:
                        selected = viewMode;
                        break;
                }

                setEditMode(selected);
                if (modePopup != null) {
                    modePopup.dismiss();
                }
            }
        };
        bindModeButton(modeGroup, clickListener, R.id.editmode_to_view);
        bindModeButton(modeGroup, clickListener, R.id.editmode_to_record);
        bindModeButton(modeGroup, clickListener, R.id.editmode_to_setup);
        bindModeButton(modeGroup, clickListener, R.id.editmode_to_markup);
        bindModeButton(modeGroup, clickListener, R.id.editmode_to_scoring);

    }

    /**
     * Returns whether editing is allowed. The save-as dialog is offered only when a BoardFragment
     * has been attached, since saveForEditOk depends on it.
     */
    protected boolean ensureEditable() {
        if (!editAllowed) {
            if (boardFragment != null) {
                showSaveForEditDialog();
            }
            return false;
        }
        return true;
    }

    private void setViewVisibility(int id, int visibility) {
        getView().findViewById(id).setVisibility(visibility);
    }

    private void bindModeButton(View group, View.OnClickListener listener, int id) {
        group.findViewById(id).setOnClickListener(listener);
    }

    /**
     * Decides the actual mode first: without edit permission it is always view mode, and with it a
     * request for view mode becomes record mode, so view mode appears only while editing is not
     * allowed. The old mode finishes its pending work even when the mode does not change. The menu
     * and the toggle buttons are refreshed in every case; the frame animation runs only for a real
     * change.
     */
    private void setEditMode(EditMode newEditMode) {
        if (!editAllowed) {
            newEditMode = viewMode;
        } else {
            if (newEditMode == viewMode) {
                newEditMode = recordMode;
            }
        }

        boolean newMode = currentMode != newEditMode;

        currentMode.finishPending();
        currentMode.setActive(false);

        currentMode = newEditMode;
        currentMode.setActive(true);
        if (modeChangeButton != null) {
            modeChangeButton.setImageResource(
                    currentMode.getIconRes()
            );
        }
        // Assumes the children of the group are toggle buttons placed in the order of the mode
        // indices.
        if (modeSelectGroup != null) {
            for (int i = 0; i < modeSelectGroup.getChildCount(); ++i) {
                ToggleImageButton btn =
                        (ToggleImageButton) modeSelectGroup.getChildAt(i);
                btn.setChecked(i == newEditMode.getModeIndex());
            }
        }
        refreshOptionsMenu();
        if (!newMode) {
            return;
        }
        ViewAnimator va = getView().findViewById(
                R.id.edit_mode_frame);
        int prevchild = va.getDisplayedChild();
        int nextchild = 0;
        // Picks the frame child whose id equals the mode's view id, or child 0 if none does. A
        // lower index slides in from the left and a higher one from the right.
        for (int i = 0; i < va.getChildCount(); ++i) {
            View c = va.getChildAt(i);
            if (c.getId() == this.currentMode.getViewId()) {
                nextchild = i;
            }
        }
        if (nextchild != prevchild) {
            boolean left = (nextchild < prevchild);

            va.setInAnimation(AnimationUtils.loadAnimation(getActivity(), left ?
                    R.anim.edit_mode_in_left : R.anim.edit_mode_in_right));
            va.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), left ?
                    R.anim.edit_mode_out_right : R.anim.edit_mode_out_left));

            va.setDisplayedChild(nextchild);
        }

    }

    /**
     * Closes a panel before the mode popup opens; nothing happens if editing is not allowed.
     */
    public void onModeButton() {
        if (!ensureEditable()) {
            return;
        }
        closePanel(1);


        showModeMenu();
    }

    private void onCommentOk(View v) {
        hideCommentEditor(true);
    }

    private void onCommentCancel(View v) {
        hideCommentEditor(false);
    }

    /**
     * Clears the node and then climbs: each time the node's variation is an empty branch, it is
     * deleted and the variation's parent node becomes the new node. After that, the run of empty
     * nodes starting at the node is deleted from the last one backwards, so the indices still to
     * be deleted stay valid. Example: [X, N, E1, E2, M] with N cleared and no variations: ind 1,
     * the scan stops at M (index 4), and E2, E1 and N are deleted. The first node of the root
     * variation and any non-empty node are kept.
     */
    private Location deleteEmptyBranch(GameEditor ed, Node node) {
        ed.editClearContent(node);

        Location location = node;
        Variation v;
        for (; ; ) {
            v = node.getParentVariation();
            if (!isEmptyBranch(v)) {
                break;
            }
            node = v.getParentNode();
            location = ed.editDeleteLocation(v);
        }

        // remove the run of empty nodes following the node
        int ind = v.getIndex(node);
        if (ind == 0 && v.getParent() == null) {
            ind++;
        } else if (!isEmptyNode(node)) {
            ind++;
        }
        int childCount = ind;
        for (; childCount < v.getChildCount();
             ++childCount) {
            Node child = v.getNodeAt(childCount);
            if (!isEmptyNode(child)) {
                break;
            }
        }
        while (childCount > ind) {
            --childCount;
            location = ed.editDeleteNode(v.getNodeAt(childCount));
        }
        return location;
    }

    /**
     * Does nothing if editing is not allowed. The commit sits in finally, so edits made before an
     * exception are still committed.
     */
    private void editAllNodes(GameEditor.NodeEditor editor) {
        if (!prepareEdit()) {
            return;
        }
        GameEditor ed = getGameEditor();
        try {
            ed.editAllNodes(editor);
        } finally {
            ed.commit();
        }
    }

    /**
     * Rebuilds the adapter only after a tree change or on the first call. Change notifications are
     * switched off during clear and add, so the list redraws once. The selection then follows the
     * current node, provided it is on the path.
     */
    private void refreshPath(boolean needUpdate) {
        if (needUpdate || pathAdapter == null) {
            if (pathAdapter == null) {
                createPathAdapter();
            }
            pathAdapter.setNotifyOnChange(false);
            pathAdapter.clear();
            for (Node n : cursor.getCurrentPath()) {
                pathAdapter.add(n);
            }
            pathAdapter.setNotifyOnChange(true);
            pathAdapter.notifyDataSetChanged();
            if (pathList.getAdapter() != pathAdapter) {
                pathList.setAdapter(pathAdapter);
            }
        }
        Node currentNode = getCurrentNode();
        int selectedPosition = cursor.getCurrentPath().indexOf(currentNode);
        if (selectedPosition >= 0 && pathList.getSelection() != selectedPosition) {
            pathList.setSelection(selectedPosition);
            pathList.scrollToPosition(selectedPosition);

        }
    }

    private void createPathAdapter() {
        // Resource id 0 is never inflated by the adapter because getView is overridden; recycled
        // buttons are reused, and items that are not nodes keep whatever drawable they had.
        pathAdapter = new ArrayAdapter<Object>(getActivity(), 0) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                final ImageButton cview;
                if (view == null) {
                    cview = (ImageButton) EditorFrag.this.getActivity().getLayoutInflater()
                            .inflate(R.layout.edit_path_node, null);
                    view = cview;
                } else {
                    cview = (ImageButton) view;
                }
                Object item = getItem(i);
                if (item instanceof Node) {
                    Node node = (Node) item;
                    NodeIcon.Builder builder = new
                            NodeIcon.Builder(EditorFrag.this.getActivity());
                    builder.setNode(node);
                    builder.setCursor(cursor);
                    cview.setImageDrawable(builder.build());
                }
                return view;
            }
        };
    }

    /**
     * The board mask is shown together with the comment area. The OK and Cancel listeners are set
     * again on every call. The view takes focus before the text is set and before the soft
     * keyboard is requested.
     */
    protected void showCommentEditor(String text) {
        EditText view = getCommentText();
        setViewVisibility(R.id.edit_comment_area, View.VISIBLE);
        setViewVisibility(R.id.edit_board_mask, View.VISIBLE);
        getView().findViewById(R.id.edit_comment_ok)
                .setOnClickListener((v) -> onCommentOk(v));
        getView().findViewById(R.id.edit_comment_cancel)
                .setOnClickListener((v) -> onCommentCancel(v));
        view.requestFocus();
        view.setText(text);

        getInputMethodManager()
                .showSoftInput(getCommentText(), InputMethodManager.SHOW_IMPLICIT);
    }

    private View getCommentArea() {
        return getView().findViewById(R.id.edit_comment_area);
    }

    private EditText getCommentText() {
        return (EditText) getView().findViewById(R.id.edit_comment_text);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns true only if the editor was open, which lets dismissPending and back handling know
     * that something was closed. A save writes the text only while a cursor exists.
     */
    boolean hideCommentEditor(boolean save) {
        View area = getCommentArea();
        if (area.getVisibility() != View.GONE) {
            setViewVisibility(R.id.edit_board_mask, View.GONE);
            area.setVisibility(View.GONE);
            getInputMethodManager().hideSoftInputFromWindow(getView().getWindowToken(), 0);
            if (save && cursor != null) {
                setComment(getCommentText().getText().toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Text that is null or only whitespace removes the comment property. Otherwise the node's
     * existing ValueComment is updated, or a new one is created. The view is refreshed after the
     * commit.
     */
    public void setComment(String text) {
        GameEditor ed = getGameEditor();
        try {
            Node node = getCurrentNode();
            ed.editPropertyEditStart(node);
            if (text != null && text.trim().length() != 0) {
                ValueComment value = node.getValueComment();
                if (value == null) {
                    value = new ValueComment();
                }
                value.setComment(text);
                ed.editPropertyChange(node, value);
            } else {
                ed.editDeleteProperty(node, FamilyComment.getFamilyComment());
            }
        } finally {
            ed.commit();
        }
        updateComment();
    }

    /**
     * Opens the editor with the existing comment, or with empty text when there is none; nothing
     * happens if prepareEdit refuses.
     */
    public void editComment() {
        if (!prepareEdit()) {
            return;
        }
        ValueComment value = getCurrentNode().getValueComment();
        showCommentEditor(value != null ? value.getComment() : "");
    }

    /**
     * Web addresses in the comment become links. The scroll position is reset only when the node
     * changes, so redrawing the same node keeps where the reader was.
     */
    private void updateComment() {
        if (game == null) {
            return;
        }
        Node currentNode = cursor.getCurrentNode();
        ValueComment value = currentNode.getValueComment();
        String text = value != null && value.getComment() != null ? value.getComment() : "";
        commentView.setText(text);
        Linkify.addLinks(commentView, Linkify.WEB_URLS);
        if (currentNode != lastCommentNode) {
            commentView.scrollTo(0, 0);
            lastCommentNode = currentNode;
        }
        currentMode.onDisplayRefresh(false);
    }

    /**
     * atEnd means the current node is the last node of its own variation; continuations in child
     * variations are not counted. Without a game, all four buttons are disabled.
     */
    private void updateNavigationButtons() {
        boolean atEnd;
        boolean atStart;
        if (game != null) {
            Node node = getCurrentNode();
            Variation parentVariation = node.getParentVariation();
            atEnd = parentVariation.getNodeAt(parentVariation.getChildCount() - 1) == node;
            atStart = getCurrentNode() == game.getRootNode();
            refreshPath(false);
        } else {
            atEnd = true;
            atStart = true;
        }
        forwardButton.setEnabled(!atEnd);
        backwardButton.setEnabled(!atStart);
        forward10Button.setEnabled(!atEnd);
        backward10Button.setEnabled(!atStart);
    }

    /**
     * Stores the mode by index; getModeAt turns it back into a mode on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        outstate.putInt("net.alromex.a.editor.editMode", currentMode.getModeIndex());
        outstate.putBoolean("net.alromex.a.editor.autoAnalysis", autoAnalysis);
        outstate.putBoolean("net.alromex.a.editor.analysisShown", analysisShown);

        super.onSaveInstanceState(outstate);
    }

    /**
     * Moves can be inserted anywhere when the option is on; otherwise only when isPathWithoutMoves
     * finds no later moves on the path.
     */
    public boolean isMoveInsertable() {
        if (isInsertAnywhere()) {
            return true;
        }
        return isPathWithoutMoves();
    }

    public boolean isInsertAnywhere() {
        return insertAnywhere;
    }

    /**
     * The current mode refreshes before the superclass refreshes the game.
     */
    @Override
    protected void refreshGame() {
        currentMode.onDisplayRefresh(true);
        super.refreshGame();
    }

    /**
     * Editing is allowed exactly when the cursor is in mark mode. When it is not, a non-view mode
     * is forced back to view mode before the superclass updates.
     */
    @Override
    protected void updateEditAllowed() {
        if (cursor == null) {
            return;
        }
        editAllowed = cursor.isMarkMode();
        currentMode.onGameRefresh();
        if (!editAllowed) {
            if (currentMode != viewMode) {
                setEditMode(viewMode);
            }
        }
        super.updateEditAllowed();
    }

    @Override
    protected void refreshEditMode() {
        currentMode.onGameRefresh();
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        updateComment();
        updateNavigationButtons();
    }

    /**
     * Either a tree change or a modified location rebuilds the path strip and the navigation
     * buttons.
     */
    @Override
    public void onGameChanged(GameChangeEvent event) {
        if (event.isTreeDataChanged() || event.getModifiedLocation() != null) {
            onTreeChanged();
            updateNavigationButtons();
        }
    }

    @Override
    protected void onTreeChanged() {
        refreshPath(true);
    }

    @Override
    protected void onPositionChanged() {
        analyzeAround();
    }

    /**
     * Gives the active mode a chance to finish any unfinished input before a new edit starts;
     * returns false and does nothing if editing is not allowed.
     */
    public boolean prepareEdit() {
        if (!editAllowed) {
            return false;
        }
        currentMode.finishPending();
        return true;
    }

    /**
     * editUndo returns the location that the cursor moves to after the undo.
     */
    public void undo() {
        if (!prepareEdit()) {
            return;
        }
        if (!canUndo()) {
            // Can't undo
            return;
        }
        Location undoLocation = game.editUndo(
                getCurrentNode());
        setCurrentLocation(undoLocation);
    }

    public boolean canUndo() {
        Game game = this.game;
        return game != null && game.canUndo();
    }

    /**
     * The root node cannot be edited this way; any other node is editable when a move could be
     * inserted there.
     */
    public boolean canEditMove() {
        if (game == null) {
            return false;
        }
        Node currentNode = cursor.getCurrentNode();
        if (currentNode == null) {
            return false;
        }
        if (currentNode == game.getRootNode()) {
            return false;
        }
        return isMoveInsertable();
    }

    /**
     * A node with setup only has its content cleared, and the cursor stays where it is. Any other
     * node goes through deleteEmptyBranch, and the cursor moves to the location it returns once
     * the commit is done.
     */
    public void deleteCurrentMove() {
        if (!prepareEdit()) {
            return;
        }
        if (!canEditMove()) {
            // no node to delete
            return;
        }
        GameEditor ed = getGameEditor();

        Location toLocation = null;
        try {
            Node node = cursor.getCurrentNode();
            if (node.getValueSetup() != null) {
                // delete setup
                ed.editClearContent(node);
            } else {
                toLocation = deleteEmptyBranch(ed, node);
            }

        } finally {
            ed.commit();
        }
        if (toLocation != null) {
            setCurrentLocation(toLocation);

        }
    }

    /**
     * Named as the positive-button action in showSaveForEditDialog; does nothing if no
     * BoardFragment is attached.
     */
    public void saveForEditOk(ConfirmDialog dlg) {
        BoardFragment fragment = boardFragment;
        if (fragment != null) {
            fragment.launchSaveAs();
        }
    }

    /**
     * Named as the positive-button action in showAdDialog; an event is logged before the purchase
     * screen opens.
     */
    public void adShowOk(ConfirmDialog dlg) {
        EventManagement.logNamedEvent("ad", "openPurchase", "ai");
        startActivity(new Intent(getActivity(), PurchaseAct.class));
    }

    /**
     * Named as the negative-button action in showScoringDialog; closes the dialog and detaches the
     * scoring observer.
     */
    public void cancelScoring(ConfirmDialog dlg) {
        dismissScoringDialog();
        scoringMode.detachObserver();
    }

    /**
     * Only a selected item that holds a stone is deleted. The editor returns a location for each
     * affected node, and the cursor moves to the one for the current node, if there is one.
     */
    public void deleteSelectedStone() {
        if (!prepareEdit()) {
            return;
        }
        BoardItem item = board.getSelectedItem();
        if (item == null || item.getStone() == null) {
            // nothing to delete
            return;
        }
        GameEditor ed = getGameEditor();
        try {
            List<BoardSetup> stones = new ArrayList<>();
            stones.add(item.getStone());
            Location location = ed.editDeleteBoardObject(stones).get(getCurrentNode());
            if (location != null) {
                setCurrentLocation(location);
            }
        } finally {
            ed.commit();
        }
    }

    /**
     * Auto analysis is switched off first, so new marks are not written while the evaluations are
     * being cleared.
     */
    public void deleteAllAnalysis() {
        setAutoAnalysis(false);
        editAllNodes((ed, node) -> clearEvaluation(ed, node));
    }

    /**
     * Walks the nodes of the root variation and deletes every child variation of each one, from
     * index 0 to the node's child count, leaving only the main line.
     */
    public void deleteAllVariations() {
        if (!prepareEdit()) {
            return;
        }
        GameEditor ed = getGameEditor();

        try {
            for (Node n : game.getRoot()) {
                if (n.getChildCount() > 0) {
                    ed.editDeleteTree(n, 0, n.getChildCount());
                }

            }
        } finally {
            ed.commit();
        }
    }

    public void deleteAllComments() {
        editAllNodes((ed, node) -> clearComment(ed, node));
    }

    /**
     * Follows continuations that already exist for as long as they match. The first move that is
     * missing opens a new variation, and each later move is appended to it. Example: for a, b, c
     * where only a exists, the cursor passes to a, b starts a new variation, and c follows b. If
     * every move exists, nothing is edited and the cursor ends on the last node found.
     */
    public void observeMoveSequence(
            List<MoveEvaluation.MoveSeq> moves) {

        GameEditor ed = getGameEditor();
        boolean variationAdded = false;
        Node node;
        try {
            node = cursor.getCurrentNode();
            for (MoveEvaluation.MoveSeq move : moves) {
                int color = move.getColor();
                BoardPosition pos = move.getPosition();
                Node child = node.findContinuationNode(color, pos);
                if (child != null) {
                    node = child;
                } else {
                    ValueMove vm = new ValueMove(new BoardMove(color, pos));
                    if (!variationAdded) {
                        node = ed.editAddVariation(node, null, false);
                        ed.editProperty(node, vm);
                        variationAdded = true;
                    } else {
                        node = ed.editAddMove(node, vm);
                    }
                }
            }
        } finally {
            ed.commit();
        }
        cursor.setCurrentLocation(node);
    }

    /**
     * Three cases: when a move cannot be inserted, it opens a new variation; an empty node other
     * than the root receives the move itself; otherwise the move is added after the current node.
     */
    public void playMove(BoardPosition position, int color) {
        boolean newVariation = !isMoveInsertable();
        GameEditor ed = getGameEditor();
        Node node;
        try {
            ValueMove move = new ValueMove(new BoardMove(color, position));
            Node currentNode = cursor.getCurrentNode();
            node = null;
            if (newVariation) {
                node = ed.editAddVariation(currentNode, null, false);
                ed.editProperty(node, move);
            } else if (game.getRootNode() != currentNode && currentNode.isEmpty()) {
                ed.editProperty(currentNode, move);
            } else {
                node = ed.editAddMove(currentNode, move);
            }
        } finally {
            ed.commit();
        }
        cursor.setCurrentLocation(node);
    }

    /**
     * The analysis is written into a mark created on node, using the board computed for that node
     * and not the one on screen.
     */
    public void applyMark(Node node, SearchAnalysis sa) {
        GoBoard2 gameBoard = getCursor().getCurrentDiagramFor(node).getGameBoard();
        GameEditor ed = getGameEditorCreate();
        try {
            sa.applyTo(ed, gameBoard, ed.editCreateMark(node));
        } finally {
            ed.commit();
        }
    }

    /**
     * Runs only with auto analysis on and the board fragment's cursor in mark mode, and only for
     * nodes with a move or setup. Only continuation moves that land on the board are sent as
     * positions. The node, its variation and the board hash are captured, so applyMarkIfMatches
     * can reject the result if the tree has changed meanwhile.
     */
    void analyzeCurrentNode() {
        if (autoAnalysis && boardFragment.getCursor().isMarkMode()) {
            Node currentNode = getCursor().getCurrentNode();
            if (currentNode.getBoardMove() == null && currentNode.getValueSetup() == null) {
                return;
            }
            GoBoard2 gameBoard = getCursor().getCurrentDiagram().getGameBoard();
            Variation parentVariation = currentNode.getParentVariation();
            long hash = gameBoard.getHash();
            Map<Node, BoardMove> continuations = new HashMap<>();
            currentNode.addContinuationMoves(continuations);
            Set<BoardPosition> positions = new HashSet<>();
            for (BoardMove move : continuations.values()) {
                if (move.getPosition().isBoard()) {
                    positions.add(move.getPosition());
                }
            }
            territoryViewModel.analyzePosition(currentNode.getValueMark(), gameBoard, positions)
                    .observe(this, sa -> applyMarkIfMatches(currentNode, parentVariation, hash, sa));
        }
    }

    /**
     * Analyses a window of the linear sequence: from five nodes before the current one up to, but
     * not including, ten nodes after it. Outside the root variation the window's start reaches
     * further back while nodes share the current parent and the window stays under 20 nodes.
     * Example: index 30 with the same parent from 0 starts at 25 and moves back to 10, so nodes 10
     * to 39 are used. While the view model is busy, or when the window holds no other node, only
     * the current node is analysed.
     */
    void analyzeAround() {
        if (autoAnalysis && boardFragment.getCursor().isMarkMode()) {
            Node currentNode = getCursor().getCurrentNode();
            if (currentNode.getBoardMove() == null && currentNode.getValueSetup() == null) {
                return;
            }
            if (!territoryViewModel.getBusyState().getValue()) {
                List<Node> sequence = Game.getLinearSequence(currentNode);
                int index = sequence.indexOf(currentNode);
                int start = Math.max(0, index - 5);
                if (currentNode.getParent() != game.getRoot()) {
                    // extend backwards within the same variation, up to 20 nodes
                    for (; start > 0 && index - start < 20
                            && currentNode.getParent() == sequence.get(start).getParent(); start--) {
                    }
                }
                List<Node> nodes = new ArrayList<>(
                        sequence.subList(start, Math.min(index + 10, sequence.size())));
                // The current node is left out of the window.
                nodes.remove(currentNode);
                if (nodes.size() > 0) {
                    observeAnalysis(getCursor().collectGameAnalysis(nodes, 500));
                    return;
                }
            }
            analyzeCurrentNode();
        }
    }

    /**
     * Auto analysis is switched off. The autoplay fragment is pushed under the back-stack name
     * "autoplay" that stopAutoPlayFragment pops. The first step runs after 500 ms, tagged with a
     * fresh marker.
     */
    public void startAutoplay() {
        setAutoAnalysis(false);
        FragmentTransaction ts = getChildFragmentManager().beginTransaction();
        ts.add(R.id.autoplayFrame, new AutoplayFrag());
        ts.addToBackStack("autoplay");
        ts.commit();
        scheduleAutoPlay(500L, autoPlayViewModel.addMarker());

    }


    /**
     * The generation settings are read, changed and set back on the cursor, so the diagram is
     * rebuilt with or without move analysis.
     */
    void setMoveAnalysis(boolean enabled) {
        analysisShown = enabled;
        DiagramGeneration gen = getCursor().getGeneration();
        gen.setMoveAnalysis(analysisShown);
        getCursor().setGeneration(gen);
    }

    /**
     * Turning auto analysis on can fail, for example on a large komi, which leaves it off; the
     * analysis display then follows the result. Turning it off leaves analysisShown as it is. The
     * options menu is rebuilt in both cases.
     */
    void setAutoAnalysis(boolean enabled) {
        autoAnalysis = enabled;

        if (enabled) {
            autoAnalysis = checkKomiAndAnalyze();
            setMoveAnalysis(autoAnalysis);
        }

        getActivity().invalidateOptionsMenu();

    }

    /**
     * Without game info, komi is taken as 6.5 and no dialog can appear. A komi beyond ±50, such as
     * 75, shows a dialog and returns false. Otherwise the whole linear sequence from the root is
     * analysed, usage is tracked, and the ad dialog may be shown.
     */
    boolean checkKomiAndAnalyze() {

        ValueInfo gi = game.getFirstGameinfo();


        final double komi;

        if (gi != null) {
            komi = gi.getKomi();

        } else {
            komi = 6.5;
        }

        if (gi != null && Math.abs(komi) > 50) {
            ConfirmDialog.DialogBuilder db = new ConfirmDialog.DialogBuilder();
            db.setTitle(R.string.edit_analysis_large_komi_title);
            db.setMessageFormat(R.string.edit_analysis_large_komi_message,
                    komi);
            db.setPositiveButton(this,
                    R.string.dialog_close, null);
            ConfirmDialog dlg = db.build();

            dlg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "largeKomi");
            return false;
        }
        observeAnalysis(
                getCursor().collectGameAnalysis(
                        Game.getLinearSequence(game.getRoot()),
                        500
                )
        );

        EventManagement.trackUsageIfDue();
        if (EventManagement.canShowAd()) {
            showAdDialog();
        }

        return true;
    }

    protected void showAdDialog() {
        ConfirmDialog.DialogBuilder db = new ConfirmDialog.DialogBuilder();
        db.setIcon(R.drawable.ic_launcher);
        db.setTitle(R.string.edit_ad_ai_title);
        db.setMessage(R.string.edit_ad_ai_text);
        db.setPositiveButton(this, R.string.edit_ad_ai_yes, "adShowOk");
        db.setNegativeButton(this, R.string.edit_ad_ai_no, null);
        db.build().showAllowingStateLoss(getActivity().getSupportFragmentManager(), "dialog");
        EventManagement.logNamedEvent("ad", "showDialog", "ai");
    }

    protected void showSaveForEditDialog() {
        ConfirmDialog.DialogBuilder db = new ConfirmDialog.DialogBuilder();
        db.setIcon(R.drawable.ic_launcher);
        db.setTitle(R.string.edit_save_for_edit_title);
        db.setMessage(R.string.edit_save_for_edit_message);
        db.setPositiveButton(this, R.string.dialog_ok, "saveForEditOk");
        db.setNegativeButton(this, R.string.dialog_cancel, null);
        db.build().showAllowingStateLoss(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Tagged "scoringDialog" so that findScoringDialog can find it later; the only button
     * interrupts scoring.
     */
    public void showScoringDialog() {
        ConfirmDialog.DialogBuilder db = new ConfirmDialog.DialogBuilder();
        db.setIcon(R.drawable.ic_launcher);
        db.setTitle(R.string.edit_scoring_title);
        db.setNegativeButton(this, R.string.dialog_interrupt, "cancelScoring");
        db.build().showAllowingStateLoss(getActivity().getSupportFragmentManager(), "scoringDialog");
    }

    /**
     * Returns null when the fragment is detached from its activity or no dialog with that tag
     * exists.
     */
    private DialogFragment findScoringDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("scoringDialog");
    }

    public void dismissScoringDialog() {
        dismissSafely(findScoringDialog());
    }

    /**
     * The marker acts as a token: a run continues only while its marker is the very object held in
     * the LiveData, so clearing or replacing the marker stops every runnable still queued. Each
     * step stores a fresh marker and posts itself again after the autoplay time. When no next node
     * exists, the marker is cleared, and the observer then removes the autoplay fragment.
     */
    private void scheduleAutoPlay(long delay, AutoplayViewModel.Marker marker) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            AutoplayViewModel.Marker current = marker;

            @Override
            public void run() {

                AutoplayViewModel.Marker m =
                        autoPlayViewModel.getMarkerState().getValue();
                if (current != m) {
                    // stopped
                    return;
                }
                Node node = null;
                if (isActive()) {
                    node = cursor.gotoNextCurrentNode(1, true);
                }

                if (node != null) {
                    setCurrentLocation(node);
                    current = new AutoplayViewModel.Marker(false);
                    autoPlayViewModel.getMarkerState().setValue(current);
                    handler.postDelayed(this,
                            autoPlayViewModel.getAutoplayTime().getValue().intValue());
                } else {
                    autoPlayViewModel.clearMarker();
                }

            }
        }, delay);
    }

    /**
     * Reschedules the pending step, keeping the timestamp at which the step started. Example: a
     * step started at 1000 ms, the new time is 3000 and it is now 2500, so the delay is 1500; a
     * negative result becomes 0. The new marker makes the runnable queued earlier stop.
     */
    public void onAutoplayTimeChanged(int time) {
        AutoplayViewModel.Marker marker =
                autoPlayViewModel.getMarkerState().getValue();
        if (marker != null && !marker.paused) {
            long start = marker.timestamp;
            AutoplayViewModel.Marker next = new AutoplayViewModel.Marker(start);
            autoPlayViewModel.getMarkerState().setValue(next);
            scheduleAutoPlay(Math.max(0L, start + time - System.currentTimeMillis()), next);
        }
    }

    /**
     * A null marker means autoplay has ended, so the autoplay fragment is removed.
     */
    public void onMarkerChanged(AutoplayViewModel.Marker marker) {
        if (marker == null) {
            stopAutoPlayFragment();
        }
    }

    /**
     * Returns true only if autoplay was running.
     */
    boolean stopAutoplay() {
        if (autoPlayViewModel.getMarkerState().getValue() != null) {
            autoPlayViewModel.clearMarker();
            return true;
        }
        return false;
    }

    /**
     * Both steps are evaluated before the results are combined, so autoplay is stopped and the
     * comment editor saved even when the first step already did something.
     */
    boolean dismissPending() {
        boolean stopped = stopAutoplay();
        boolean hidden = hideCommentEditor(true);
        return stopped || hidden;
    }

    /**
     * Popping the back stack can throw once the state has been saved; the exception is ignored,
     * which leaves the fragment in place.
     */
    private void stopAutoPlayFragment() {
        try {
            getChildFragmentManager().popBackStack(
                    "autoplay",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    /**
     * The autoplay view model comes from the activity, so parts of the same activity that ask for
     * it share the marker and time. The back callback stays enabled and always goes through
     * handleBack. A successful activity result refreshes editability and the comment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        autoPlayViewModel = new ViewModelProvider(requireActivity()).get(AutoplayViewModel.class);
        Observer<AutoplayViewModel.Marker> markerObserver = new Observer<AutoplayViewModel.Marker>() {
            @Override
            public void onChanged(AutoplayViewModel.Marker marker) {
                onMarkerChanged(marker);
            }
        };
        autoPlayViewModel.getMarkerState().observe(this, markerObserver);
        Observer<Integer> timeObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer time) {
                onAutoplayTimeChanged(time);
            }
        };
        autoPlayViewModel.getAutoplayTime().observe(this, timeObserver);
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
        this.activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            updateEditAllowed();
                            updateComment();
                        }
                    }
                });
    }

    /**
     * Without access, the move analysis view is hidden from the start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_board, container, false);
        setBoard((Board) view.findViewById(R.id.board));
        if (!AccessChecker.from(getActivity()).hasAccess()) {
            view.findViewById(R.id.edit_moveanalysis).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The territory view model is tied to this fragment. All five modes are initialised here,
     * after their views have been created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        territoryViewModel = new ViewModelProvider(this).get(TerritoryViewModel.class);
        for (int i = 0; i < 5; i++) {
            getModeAt(i).init();
        }
    }

    /**
     * Calling onBoardCursor(-1, -1) lets the current mode reset its cursor state. Without a game,
     * the start dialog appears instead of restoring a mode.
     */
    @Override
    public void onStart() {
        super.onStart();
        onBoardCursor(-1, -1);
        if (game == null) {
            showStartDialog();
        } else {
            if (savedEditMode >= 0) {
                setEditMode(getModeAt(savedEditMode));
            }
            updateNavigationButtons();
        }
    }

    /**
     * The open comment is saved and autoplay is stopped before the fragment stops.
     */
    @Override
    public void onStop() {
        dismissPending();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editor_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        prepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Single-step and ten-step buttons share a context menu for each direction.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        MenuInflater menuInflater = getActivity().getMenuInflater();
        if (view.getId() == R.id.edit_move_forward
                || view.getId() == R.id.editmode_forward10) {
            menuInflater.inflate(R.menu.editor_context_forward, menu);
        } else if (view.getId() == R.id.edit_move_backward
                || view.getId() == R.id.editmode_backward10) {
            menuInflater.inflate(R.menu.editor_context_backward, menu);
        }
        super.onCreateContextMenu(menu, view, info);
    }

    /**
     * Back is handled in order: pending work, then the mode, then a panel, then the area
     * selection. Only when none of them acts does the exit dialog appear.
     */
    protected void handleBack() {
        if (dismissPending()) {
            return;
        }
        if (currentMode.handleBack()) {
            return;
        }
        if (closePanel(2)) {
            return;
        }
        if (clearSelectionArea()) {
            return;
        }
        showExitDialog();
    }

    /**
     * A selection is cleared by setting an empty ComplexArea.
     */
    protected boolean clearSelectionArea() {
        if (board.areaTool.hasSelection()) {
            board.setSelectedArea(new ComplexArea());
            return true;
        }
        return false;
    }

    public boolean gotoVariationAt(BoardPosition position) {
        Node node = findVariationAt(position);
        if (node != null) {
            setCurrentLocation(node);
            return true;
        }
        return false;
    }

    public boolean hasVariationAt(BoardPosition position) {
        return findVariationAt(position) != null;
    }

    /**
     * Scans the positions the board last drew for variations and returns the first node whose
     * position matches, in the map's iteration order. Entries without a position are skipped, and
     * the result is null when nothing matches.
     */
    public Node findVariationAt(BoardPosition position) {
        if (board.getLastVariations() != null) {
            for (Map.Entry<Node, BoardPosition> entry : board.getLastVariations().entrySet()) {
                BoardPosition value = entry.getValue();
                if (value != null && position.equals(value)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The search pattern is built from the current node with a match limit of 30, and the next
     * move colour is passed along. The search screen scales up from the board's bounds.
     */
    public void openSearch() {
        Node node = getCurrentNode();
        Intent intent = new Intent(getActivity(), SearchStartAct.class);
        SearchPatternBoard patternBoard = new SearchPatternBoard.Builder()
                .setGame(game, node).setMatchLimit(30).create();
        intent.putExtra("pattern", new SearchNode(patternBoard, null, new SearchParams()));
        intent.putExtra("contColor", cursor.getNextMoveColor());
        ViewGroup boardView = this.board;
        startActivity(intent, ActivityOptions.makeScaleUpAnimation(
                boardView, 0, 0, boardView.getWidth(), this.board.getHeight()).toBundle());
    }

    /**
     * Moving a continuation onto its own place does nothing. Otherwise the locations returned by
     * the reorder become the cursor's current range.
     */
    @Override
    public void onVariationMoved(Node node, int from, int to) {
        if (from == to) {
            return;
        }
        GameEditor ed = getGameEditor();
        Location[] locations;
        try {
            locations = ed.editReorderContinuation(node, from, to);
        } finally {
            ed.commit();
        }
        if (locations != null) {
            cursor.setCurrentRange(locations);
        }
    }

    @Override
    public void onVariationSelected(Node node) {
        if (node != null) {
            setCurrentLocation(node);
        }
    }

    /**
     * The fragment's cursor is adopted through setCursor, so the dependent views follow it.
     */
    public void setBoardFragment(BoardFragment fragment) {
        boardFragment = fragment;
        setCursor(fragment.getCursor());
    }

    /**
     * The variation list and analysis view may not exist yet; onActivityCreated gives them the
     * cursor later.
     */
    @Override
    public void setCursor(DiagramCursor newCursor) {
        super.setCursor(newCursor);
        VariationList list = variationList;
        if (list != null) {
            list.setCursor(newCursor);
        }
        GameAnalysis analysis = moveAnalysis;
        if (analysis != null) {
            analysis.setCursor(newCursor);
        }
    }

    /**
     * A null location is ignored. After navigating, a stone is played on the board for any move
     * that is not a pass.
     */
    @Override
    public void setCurrentLocation(Location location) {
        if (location == null) {
            return;
        }
        onBeforeNavigate();
        cursor.setLastNumbers(0);
        super.setCurrentLocation(location);
        BoardMove boardMove = cursor.getCurrentNode().getBoardMove();
        if (boardMove != null && !boardMove.getPosition().isPass()) {
            board.playStone(boardMove, false);
        }
    }

    /**
     * Empty hook called before each navigation in setCurrentLocation.
     */
    public void onBeforeNavigate() {
    }

    /**
     * The menu and the mode refresh at once; the new value is saved as a preference and confirmed
     * with a toast.
     */
    public void toggleInsertAnywhere() {
        insertAnywhere ^= true;
        refreshOptionsMenu();
        currentMode.refresh();
        AlroMex.setEditModifyAnywhere(insertAnywhere);
        int message = insertAnywhere ? R.string.edit_toast_insert_permitted_on
                : R.string.edit_toast_insert_permitted_off;
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A restored mode takes priority. For a game that was just created (a create name is given),
     * editing starts in record mode on the last root node only if the root variation has fewer
     * than 3 nodes and none has variations. If any has variations, the method returns before the
     * navigation buttons are updated.
     */
    public void onGameLoaded(FileLoadInfo info) {
        if (game != null) {
            if (savedEditMode >= 0) {
                setEditMode(getModeAt(savedEditMode));
            } else if (info.getCreateWithName() != null) {
                Variation root = game.getRoot();
                if (editAllowed && root.getChildCount() < 3) {
                    for (int i = 0; i < root.getChildCount(); i++) {
                        if (root.getChildAt(i).getChildCount() > 0) {
                            return;
                        }
                    }
                    setEditMode(recordMode);
                    cursor.setCurrentNode(root.getNodeAt(root.getChildCount() - 1));
                } else {
                    setEditMode(viewMode);
                }
            }
            updateNavigationButtons();
        }
    }

    /**
     * Must agree with each mode's getModeIndex, since saved state and swipes round-trip through
     * these numbers; any other index returns null.
     */
    protected EditMode getModeAt(int index) {
        switch (index) {
            case 0:
                return viewMode;
            case 1:
                return recordMode;
            case 2:
                return markupMode;
            case 3:
                return setupMode;
            case 4:
                return scoringMode;
            default:
                return null;
        }
    }

    @Override
    public void onBoardCursor(int x, int y) {
        if (cursor == null) {
            return;
        }
        currentMode.onCursorMoved(x, y);
    }

    @Override
    public void onBoardClick(int x, int y) {
        currentMode.onBoardClick(x, y);
    }

    @Override
    public void openHelp() {
        openHelpTopic("help_editor");
    }

    /**
     * Steps the cursor directly instead of going through setCurrentLocation, unlike goBack50, so
     * onBeforeNavigate and the stone animation do not run.
     */
    public void goBack10() {
        cursor.stepBack(10);
    }

    public void goBack50() {
        setCurrentLocation(cursor.gotoBackCurrentNode(50, true));
    }

    /**
     * Goes back by up to 10000 nodes in one call.
     */
    public void goToStart() {
        setCurrentLocation(cursor.gotoBackCurrentNode(10000, true));
    }

    public void goForwardOne() {
        setCurrentLocation(cursor.gotoNextCurrentNode(1, true));
    }

    public void onConfirm(View view) {
        currentMode.onConfirm(view);
    }

    /**
     * Like goBack10, this bypasses setCurrentLocation.
     */
    public void goForward10() {
        cursor.stepForward(10);
    }

    public void goForward50() {
        setCurrentLocation(cursor.gotoNextCurrentNode(50, true));
    }

    public void goToEnd() {
        setCurrentLocation(cursor.gotoNextCurrentNode(10000, true));
    }

    protected void showExitDialog() {
        showExitDialog(true, R.string.edit_exit_title, R.string.edit_exit_message);
    }

    public void showGameInfo() {
        openGameinfoEditor(editAllowed);
    }

    protected void showStartDialog() {
        showErrorDialog(R.string.edit_start_title, R.string.edit_start_message);
    }

    /**
     * Base class for the five editing modes. Each mode owns the button group set by setView and
     * reaches the board, cursor and game through frag. By default the activation, cursor and
     * refresh hooks all call refresh.
     */
    public abstract static class EditMode {
        protected View view;
        protected EditorFrag frag;

        protected EditMode(EditorFrag frag) {
            this.frag = frag;
        }

        /**
         * Reads the stone at the board's selected position from the current diagram; null when
         * nothing is selected.
         */
        protected BoardSetup getSelectedStone() {
            BoardPosition position = getBoard().getSelectedPosition();
            if (position == null) {
                return null;
            }
            return frag.getCurrentDiagram().getBoard()[position.getX()][position.getY()].getStone();
        }

        /**
         * The stored visibility is compared first, so the floating button's show and hide run only
         * on a real change.
         */
        protected void setConfirmVisibility(int visibility) {
            EditorFrag f = frag;
            if (f.confirmVisibility == visibility) {
                return;
            }
            f.confirmVisibility = visibility;
            if (visibility == View.VISIBLE) {
                f.confirmButton.show();
            } else {
                f.confirmButton.hide();
            }
        }

        public abstract void onConfirm(View view);

        protected boolean handleBack() {
            return false;
        }

        public void finishPending() {
        }

        protected Board getBoard() {
            return frag.board;
        }

        protected ImageButton getConfirmButton() {
            return frag.confirmButton;
        }

        protected DiagramCursor getCursor() {
            return frag.cursor;
        }

        protected Drawable getDrawable(int id) {
            return ContextCompat.getDrawable(frag.getActivity(), id);
        }

        protected Game getGame() {
            return frag.game;
        }

        protected GameEditor getEditor() {
            return frag.getGameEditor();
        }

        public abstract int getIconRes();

        public abstract int getModeIndex();

        public abstract int getViewId();

        public boolean isInsertAnywhere() {
            return frag.isInsertAnywhere();
        }

        public boolean isMoveInsertable() {
            return frag.isMoveInsertable();
        }

        /**
         * The flag is not looked at by default; the mode just redraws.
         */
        public void setActive(boolean active) {
            refresh();
        }

        public void onCursorMoved(int x, int y) {
            refresh();
        }

        protected void setView(View view) {
            this.view = view;
        }

        protected abstract void refresh();

        public void onDisplayRefresh(boolean full) {
            refresh();
        }

        public void onGameRefresh() {
            refresh();
        }

        protected void init() {
        }

        public abstract void onBoardClick(int x, int y);
    }

    /**
     * A single listener for the editor's buttons, dispatching by view id; ids it does not know are
     * ignored.
     */
    class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.black_player_layout:
                case R.id.white_player_layout:
                    showGameInfo();
                    break;
                case R.id.edit_confirm:
                    onConfirm(view);
                    break;
                case R.id.edit_mode_change:
                    onModeButton();
                    break;
                case R.id.edit_move_backward:
                    goBackOne();
                    break;
                case R.id.edit_move_forward:
                    goForwardOne();
                    break;
                case R.id.editmode_backward10:
                    goBack10();
                    break;
                case R.id.editmode_forward10:
                    goForward10();
                    break;
                case R.id.menu_search_current:
                    openSearch();
                    break;
                default:
                    break;
            }
        }
    }
}
