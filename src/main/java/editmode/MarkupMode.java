/*
 * Lets the user toggle a mark at the board's selected point. onConfirm is reached from the confirm
 * button or a board tap. It deletes the label or symbol already at that point, or else adds one of
 * the current tool's kind through the game editor. tool indexes both TOOLS and TOOL_ICONS, so the
 * two arrays must keep the same length and order. nextTool cycles the tool, and refresh updates
 * the tool icon, the add or delete confirm icon and the undo button.
 */
package editmode;

import android.view.View;
import android.widget.ImageButton;

import java.util.Collections;
import java.util.List;

import net.alromex.android.board.EditorFrag;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.board.BoardMarkup;
import net.alromex.sgf.property.ValueMark;

/**
 * Edit mode that adds or removes markup on the current node: a label, taken from the cursor's
 * label sequence, or a symbol (triangle, circle, square, cross).
 */
public class MarkupMode extends EditorFrag.EditMode implements View.OnClickListener {
	/** 0 is a label; the others are BoardMarkup symbols. */
	static final int[] TOOLS = {0, 3, 2, 4, 1};
	static final int[] TOOL_ICONS = {R.drawable.btn_markup_label, R.drawable.btn_markup_triangle,
			R.drawable.btn_markup_circle, R.drawable.btn_markup_square, R.drawable.btn_markup_cross};
	protected int tool = 0;

	public MarkupMode(EditorFrag frag) {
		super(frag);
	}

	public void nextTool() {
		// Wraps after the last tool: with five tools, index 4 goes back to 0, the label.
		tool = (tool + 1) % TOOLS.length;
		refresh();
	}

	/**
	 * The label or symbol of the current node at the position, or null.
	 */
	private BoardObject findMarkAt(BoardPosition pos) {
		ValueMark mark = getCursor().getCurrentNode().getValueMark();
		if (pos == null || mark == null) {
			return null;
		}
		// Labels are searched before symbols, so when both share the point, the label is the one
		// returned and removed.
		List<? extends BoardObject> lists[] = new List[] {mark.getLabel(), mark.getMarkup()};
		for (List<? extends BoardObject> list : lists) {
			if (list != null) {
				for (BoardObject object : list) {
					if (pos.equals(object.getPosition())) {
						return object;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onConfirm(View view) {
		BoardPosition pos = getBoard().getSelectedPosition();
		if (pos == null) {
			return;
		}
		BoardObject existing = findMarkAt(pos);
		GameEditor editor = getEditor();
		Location location;
		try {
			if (existing != null) {
				// The delete call's result is looked up by the current node to get the location to
				// move to.
				location = editor.editDeleteBoardObject(
						Collections.singletonList(existing)).get(getCursor().getCurrentNode());
			} else {
				BoardObject mark = TOOLS[tool] == 0
						? new BoardLabel(pos, getCursor().getEditLabelNext())
						: new BoardMarkup(pos, TOOLS[tool]);
				location = editor.editAddBoardObject(getCursor().getCurrentNode(),
						Collections.singletonList(mark));
			}
		} finally {
			// Committed in finally, so the editor's pending edit is closed even when the add or
			// the delete throws.
			editor.commit();
		}
		// Only a newly added label advances the label sequence; deleting a mark or adding a symbol
		// leaves it unchanged.
		if (existing == null && TOOLS[tool] == 0) {
			getCursor().incrementEditLabel();
		}
		// Only a node result moves the cursor; any other location leaves the cursor where it is.
		if (location instanceof Node) {
			getCursor().setCurrentLocation(location);
		}
		refresh();
	}

	@Override
	protected void refresh() {
		ImageButton toolButton = view.findViewById(R.id.editmode_markup_tool);
		toolButton.setImageResource(TOOL_ICONS[tool]);
		boolean hasPosition = getBoard().getSelectedPosition() != null;
		setConfirmVisibility(hasPosition ? View.VISIBLE : View.GONE);
		if (hasPosition) {
			boolean marked = findMarkAt(getBoard().getSelectedPosition()) != null;
			getConfirmButton().setImageDrawable(getDrawable(marked ? R.drawable.btn_delete : R.drawable.btn_add));
		}
		view.findViewById(R.id.editmode_undo).setEnabled(frag.canUndo());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.editmode_undo:
				frag.undo();
				break;
			case R.id.editmode_markup_tool:
				nextTool();
				break;
		}
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		view.findViewById(R.id.editmode_undo).setOnClickListener(this);
		view.findViewById(R.id.editmode_markup_tool).setOnClickListener(this);
	}

	@Override
	public int getModeIndex() {
		return 2;
	}

	@Override
	public int getIconRes() {
		return R.drawable.btn_mode_markup;
	}

	@Override
	public int getViewId() {
		return R.id.editmode_button_group_markup;
	}

	@Override
	public void onBoardClick(int x, int y) {
		onConfirm(null);
	}
}
