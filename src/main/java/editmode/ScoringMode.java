/*
 * Provides the territory-scoring edit mode, where the user marks points or whole stone groups as
 * black or white territory on the current node, or asks a TerritoryViewModel to score the board.
 * Manual marks and automatic results both end in applyAction, which writes a Scoring through the
 * GameEditor, commits, moves the cursor and redraws the score line. nextColor is shared with the
 * board through setNextToAdd and picks which side new territory goes to. autoTerritory must run
 * after init has set the model, and the observer detaches itself after the first result it
 * receives.
 */
package editmode;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.alromex.android.board.EditorFrag;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueTerritory;
import net.alromex.sgf.view.Diagram;

import territory.TerritoryViewModel;
import scoring.Scoring;

public class ScoringMode extends EditorFrag.EditMode implements View.OnClickListener {

	/**
	 * Color given to new territory; the toggle button image shows black for 1 and the other image
	 * for any other value.
	 */
	protected int nextColor = 1;
	TerritoryViewModel model;
	LiveData<Scoring> territoryData;
	/**
	 * Fires when the scoring result arrives: it always closes the progress dialog, applies the
	 * result as a preview only when it is non-null, then detaches so one autoTerritory call
	 * applies at most one result.
	 */
	Observer<Scoring> observer = new Observer<Scoring>() {
		@Override
		public void onChanged(Scoring scoring) {
			frag.dismissScoringDialog();
			if(scoring != null) {
				showAction(scoring);
			}
			detachObserver();
		}
	};

	public ScoringMode(EditorFrag frag) {
		super(frag);
	}

	/**
	 * Switches the territory color and redraws the buttons and the board's next-to-add color at
	 * once.
	 */
	public void toggleColor() {
		nextColor= SGFUtil.getAlternateColor(nextColor);
		refresh();
	}
	@Override
	public void onConfirm(View view) {
		if(!hasPosition()){
			return;
		}

		final BoardPosition pos = getBoard().getSelectedPosition();
		final Diagram diagram = getBoard().getDiagram();
		final int color = diagram.getMoveColor(pos);
		final BoardTerritory existing = findTerritoryAtPosition();

		Map<BoardPosition, Integer> vertices = new HashMap<>();

		// Tapping a stone marks its whole group as dead together with the empty points that border
		// it, while tapping an empty point marks only that point.
		if(color != 0) {
			// Stones of the current territory color are taken as dead, so their area goes to the
			// other side; for example, with nextColor at 1 a tap on a color-1 stone first switches
			// the color, and the group is marked for the opponent.
			if(color == nextColor) {
				toggleColor();
			}
			Set<BoardPosition> selected
					= diagram.getStoneSet(
					new Diagram.PositionFilter() {
						@Override
						public void initialize(BoardItem diagram, int width, int height) {}

						@Override
						public boolean accept(BoardItem diagram, int x, int y, int width, int height) {
							return diagram.getStoneColor() == color;
						}
					},
					pos);

			// Empty points next to the group join the selection, so removing a dead group also
			// claims the liberties around it.
			for(BoardPosition boardPosition : diagram.getNeighborhood(selected)) {
				if(diagram.getMoveColor(boardPosition) == 0) {
					selected.add(boardPosition);
				}
			}

			// If the tapped point already has territory, every collected point is written with 0,
			// which clears it; otherwise each point gets nextColor.
			int toggle = existing == null ? nextColor : 0;
			for( BoardPosition position : selected) {
				vertices.put(position, toggle);
			}
		}
		else {
			int toggle = existing == null ? nextColor : 0;
			vertices.put(pos, toggle);
		}

		applyAction(new Scoring(vertices), false);
	}

	/**
	 * Entry point for automatic results, applied as a preview; it does nothing while the board has
	 * no diagram.
	 */
	public void showAction(Scoring action) {
		if(getBoard().getDiagram() != null) {
			applyAction(action, true);
		}
	}
	/**
	 * writeTerritory returns the node that now holds the territory, and the score line is rebuilt
	 * from that node's territory list. The commit sits in finally so the editor's edit is closed
	 * even if writing throws; in that case the exception skips the cursor move, because toUpdate
	 * is still null.
	 */
	private void applyAction(Scoring action, boolean preview) {
		final GameEditor editor = getEditor();
		final Node toSet = getCursor().getCurrentNode();
		Node toUpdate =  null;
		try{
			toUpdate = action.writeTerritory(editor, toSet, preview);
			ValueTerritory valueTerritory = toUpdate.getValueTerritory();
			BoardObjectArray<BoardTerritory> territory = valueTerritory == null ? null : valueTerritory.getTerritory();
			updateScoreText(territory != null && territory.size() > 0, territory );
		}
		finally{
			editor.commit();
		}
		getCursor().setCurrentLocation(toUpdate);
	}
	/**
	 * Returns the territory entry at the selected point of the current node, or null when nothing
	 * is selected, the node has no territory property, or the point is not marked.
	 */
	private BoardTerritory findTerritoryAtPosition(){
		final BoardPosition pos = getBoard().getSelectedPosition();
		BoardTerritory toReturn = null;
		if(pos != null){
			ValueTerritory valueTerritory = getCursor().getCurrentNode().getValueTerritory();
			if(valueTerritory != null){
				toReturn = valueTerritory.getTerritoryMap().get(pos);
			}
		}
		return toReturn;
	}

	private boolean hasPosition(){
		return getBoard().getSelectedPosition() != null;
	}
	@Override
	protected void refresh() {
		getBoard().setNextToAdd(nextColor);
		ImageButton toggle = (ImageButton)view.findViewById((R.id.editmode_add_territory_color));
		toggle.setImageResource(
				nextColor == 1 ? R.drawable.stone_black_white : R.drawable.stone_white_black);

		boolean hasPosition = hasPosition();

		final ImageButton confirm = getConfirmButton();
		setConfirmVisibility(hasPosition ? View.VISIBLE : View.GONE);
		if(hasPosition){
			BoardTerritory territory = findTerritoryAtPosition();
			confirm.setImageDrawable(getDrawable(territory != null ? R.drawable.btn_delete : R.drawable.btn_add));
		}

		((ImageButton) view.findViewById(R.id.editmode_undo)).setEnabled(frag.canUndo());

		ValueTerritory valueTerritory = getCursor().getCurrentNode().getValueTerritory();
		boolean hasTerritoryProperty = valueTerritory != null;
		((ImageButton)view.findViewById(R.id.editmode_scoring_delete)).
				setEnabled(hasTerritoryProperty);
		updateScoreText(hasTerritoryProperty, null);
	}

	/**
	 * Shows the scoring dialog and starts scoring the current diagram's board; the observer
	 * applies the result when it arrives.
	 */
	public void autoTerritory() {
		frag.showScoringDialog();
		Diagram diagram = getCursor().getCurrentDiagram();
		territoryData = model.scoreBoard(diagram.getGameBoard());
		territoryData.observe(frag, observer);
	}

	/**
	 * Assumes autoTerritory has set territoryData.
	 */
	public void detachObserver() {
		territoryData.removeObserver(observer);
	}

	@Override
	protected void init() {
		// The model is scoped to the frag, so repeated init calls on the same frag get the same
		// instance.
		model = new ViewModelProvider(frag).get(TerritoryViewModel.class);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.editmode_undo:
				frag.undo();
				break;
			case R.id.editmode_add_territory_color:
				toggleColor();
				break;
			case R.id.editmode_territory_auto:
				autoTerritory();
				break;
			case R.id.editmode_scoring_delete:
				deleteTerritory();
				break;
		}
	}

	/**
	 * Hands the current node to Scoring.removeEmptyNode inside a committed edit, then hides the
	 * score line.
	 */
	private void deleteTerritory(){
		final GameEditor editor = getEditor();
		final Node toUpdate = getCursor().getCurrentNode();
		try{
			Scoring.removeEmptyNode(editor, toUpdate);
		}
		finally{
			editor.commit();
		}
		updateScoreText(false, null);
	}

	@Override
	public void setActive(boolean active) {
		// The score line is shown only while this mode is active.
		super.setActive(active);
		updateScoreText(active, null);
	}

	/**
	 * Counts each point by its territory color, starting from the prisoner counts, and shows
	 * black's total and white's total plus komi. When positions is null the current node's
	 * territory is used, and the line is hidden if there is none.
	 */
	private void updateScoreText(boolean show, BoardObjectArray<BoardTerritory> positions){
		TextView output  = frag.getView().findViewById(R.id.edit_tool_text);
		output.setVisibility(show ? View.VISIBLE : View.GONE);
		if(!show) {
			return;
		}
		if(positions == null) {
			ValueTerritory valueTerritory = getCursor().getCurrentNode().getValueTerritory();
			positions = valueTerritory != null ? valueTerritory.getTerritory() : null;
		}

		if (positions == null) {
			output.setVisibility(View.GONE);
			return;
		}

		// Map from point to territory entry, so each point of the board is looked up once during
		// the scan.
		HashMap<BoardPosition, BoardTerritory> map = new HashMap<>();
		for(BoardTerritory territory : positions) {
			map.put(territory.getPosition(), territory);
		}
		Diagram diagram = getBoard().getDiagram();
		Iterator<BoardPosition> iter = BoardPosition.iterateBoard(diagram, false);
		// index 1 counts black, index 2 counts white
		int [] counts = new int[3];
		counts[1] = diagram.getWhitePrisoners();
		counts[2] = diagram.getBlackPrisoners();

		// Points without territory add to index 0, so the count needs no branch.
		while(iter.hasNext()) {
			final BoardPosition position = iter.next();
			final int diagramValue = diagram.getMoveColor(position);
			final BoardTerritory territory = map.get(position);
			final int value = territory != null ? territory.getColor() : 0;
			counts[value]++;
			// Territory laid over a stone of the other color counts twice, once as area and once
			// as a captured stone; for example, white territory on a black stone adds 2 to index
			// 2.
			if(value != 0 && diagramValue != 0 && value != diagramValue) {
				counts[value]++;
			}
		}

		// Komi comes from the first game info and stays 0.0 when there is none; only the white
		// total adds it.
		ValueInfo gameInfo = getGame().getFirstGameinfo();
		double blackKomi = 0.0;
		if(gameInfo != null) {
			blackKomi = gameInfo.getKomi();
		}
		double whiteKomi = counts[2] + blackKomi;
		StringBuilder builder = new StringBuilder("black ");
		builder.append(counts[1]);
		builder.append(", white ");
		builder.append(whiteKomi);
		output.setText(builder.toString());
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		view.findViewById(R.id.editmode_undo).setOnClickListener(this);
		view.findViewById(R.id.editmode_add_territory_color).setOnClickListener(this);
		view.findViewById(R.id.editmode_territory_auto).setOnClickListener(this);
		view.findViewById(R.id.editmode_scoring_delete).setOnClickListener(this);
	}

	@Override
	public void onGameRefresh() {
		refresh();
	}

	@Override
	public int getModeIndex() {
		return 4;
	}

	@Override
	public int getIconRes() {
		return R.drawable.btn_mode_scoring;
	}

	@Override
	public int getViewId() {
		return R.id.editmode_button_group_territory;
	}
	@Override
	public void onBoardClick(int x, int y) {
		onConfirm(null);
	}
}
