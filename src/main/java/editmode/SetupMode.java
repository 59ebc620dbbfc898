/*
 * Provides the setup edit mode, which adds or removes setup stones at the selected point of the
 * current node. onConfirm decides between adding a stone of nextColor and removing the stone
 * already there, and editSetup makes the change inside one committed edit. Adding may first create
 * a new variation or a new child node when the current node cannot take setup. Removing the last
 * setup entry clears the property, and a non-root node left empty is deleted before the cursor
 * moves back.
 */
package editmode;

import android.view.View;
import android.widget.ImageButton;

import java.util.Map;

import net.alromex.android.board.EditorFrag;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.FamilySetup;
import net.alromex.sgf.property.ValueSetup;

public class SetupMode extends EditorFrag.EditMode implements View.OnClickListener {
	/**
	 * Color of the next setup stone, also passed to the board through setNextToAdd on every
	 * refresh.
	 */
	protected int nextColor = 1;
	protected BoardPosition lastPosition;

	public SetupMode(EditorFrag frag) {
		super(frag);
	}

	public void toggleColor() {
		nextColor = SGFUtil.getAlternateColor(nextColor);
		refresh();
	}

	@Override
	protected void refresh() {
		getBoard().setNextToAdd(nextColor);
		ImageButton toggle = (ImageButton)view.findViewById((R.id.editmode_add_setup_color));
		toggle.setImageResource(
				nextColor == 1 ? R.drawable.stone_black_white : R.drawable.stone_white_black);

		final ImageButton confirm = getConfirmButton();
		final boolean editable = isEditable();
		setConfirmVisibility(editable ? View.VISIBLE : View.GONE);
		if(editable){
			BoardSetup setup = findSetupAtPosition();
			confirm.setImageDrawable(getDrawable(setup != null ? R.drawable.btn_delete : R.drawable.btn_add));
		}

		((ImageButton)view.findViewById(R.id.editmode_undo)).setEnabled(frag.canUndo());
	}

	/**
	 * Returns the setup entry at the selected point of the current node, or null when nothing is
	 * selected or the node has no setup there.
	 */
	private BoardSetup findSetupAtPosition(){
		final BoardPosition pos = getBoard().getSelectedPosition();
		BoardSetup toReturn = null;
		if(pos != null){
			ValueSetup valueSetup = getCursor().getCurrentNode().getValueSetup();
			if(valueSetup != null){
				toReturn = valueSetup.getMoveMap().get(pos);
			}
		}
		return toReturn;
	}

	private boolean isEditable(){
		// A selected point is editable if this node has a setup entry there to remove, or if
		// getSelectedStone() returns null.
		return getBoard().getSelectedPosition() != null && (findSetupAtPosition() != null || getSelectedStone() == null);
	}

	/**
	 * A color of 0 removes the entry at pos and any other color adds one. Only an add can create a
	 * new variation or node, so a removal always edits the current node, which onConfirm
	 * guarantees has a setup entry at pos.
	 */
	private void editSetup(boolean variationAdded, BoardPosition pos,  int color){
		final GameEditor editor = getEditor();
		final Node location = getCursor().getCurrentNode();
		Node toUpdate = location;
		try{
			if(color != 0) {
				if(variationAdded) {
					toUpdate = editor.editAddVariation(location, null, false);
				}
				// When the target node cannot take setup properties, a new child node is added and
				// receives the stone instead.
				if (!toUpdate.isAddFamilyAllowed(FamilySetup.getFamilySetup())) {
					Node newNode = new Node();
					editor.editAddNode(toUpdate, newNode, true);
					toUpdate = newNode;
				}
			}
			final ValueSetup valueSetup = toUpdate.getValueSetup();
			BoardObjectArray<BoardSetup> setups = valueSetup != null ? valueSetup.getMove() : null;
			Map<BoardPosition, BoardSetup> moveMap = valueSetup != null ? valueSetup.getMoveMap() : null;
			ValueSetup updateValueSetup = valueSetup;

			if(color == 0) {
				final BoardSetup existing = moveMap.get(pos);
				if(existing != null && setups != null) {
					setups.remove(existing);
					// Removing the last entry writes a null property, so the node no longer has an
					// empty setup list.
					updateValueSetup = setups.size() == 0 ? null : valueSetup;
				}
			}
			else {
				if(updateValueSetup == null){
					updateValueSetup = new ValueSetup();
				}
				if(setups == null) {
					setups = new BoardObjectArray<>();
					updateValueSetup.setMove(setups);
				}
				setups.add(new BoardSetup(color, pos));
			}

			editor.editProperty(toUpdate, FamilySetup.getFamilySetup(), updateValueSetup);
			// drop a node left empty by the removal, unless it is the root
			if(color == 0 && toUpdate.isEmpty() && toUpdate != getGame().getRootNode()) {
				// The previous node and the parent variation are read before deletion, so the
				// cursor can move back to that node afterwards.
				Node previous = (Node)toUpdate.getPreviousInPath();
				Location parent = toUpdate.getParentVariation();
				// When this node is the variation's only child, the whole variation is deleted
				// rather than leaving it empty.
				if(parent.getChildCount() == 1) {
					editor.editDeleteLocation(parent);
				}
				else {
					editor.editDeleteLocation(toUpdate);
				}

				toUpdate = previous;
			}
		}
		finally{
			editor.commit();
		}
		getCursor().setCurrentLocation(toUpdate);
	}

	@Override
	public void onConfirm(View view) {
		if(!isEditable()){
			return;
		}
		// A new variation is needed only when isMoveInsertable() is false and the current node has
		// no setup yet; a node that already has setup is edited in place.
		boolean variationAdded = !isMoveInsertable() && getCursor().getCurrentNode().getValueSetup() == null;
		final BoardPosition pos = getBoard().getSelectedPosition();
		BoardSetup toRemove = findSetupAtPosition();
		if(toRemove == null) {
			editSetup(variationAdded, pos, nextColor);
		}
		else {
			editSetup(variationAdded, pos, 0);
		}
	}

	@Override
	public void onGameRefresh() {
		// Clears the remembered position, since the game it belonged to has changed.
		lastPosition = null;
		refresh();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.editmode_undo:
				frag.undo();
				break;
			case R.id.editmode_add_setup_color:
				toggleColor();
				break;
		}
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		view.findViewById(R.id.editmode_undo).setOnClickListener(this);
		view.findViewById(R.id.editmode_add_setup_color).setOnClickListener(this);
	}

	@Override
	public int getModeIndex() {
		return 3;
	}

	@Override
	public int getIconRes() {
		return R.drawable.btn_mode_setup;
	}
	@Override
	public int getViewId() {
		return R.id.editmode_button_group_setup;
	}

	@Override
	public void onBoardClick(int x, int y) {
		onConfirm(null);
	}
}
