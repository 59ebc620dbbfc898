/*
 * Runs a BulkProcess over a scope chosen by flags stored through setState: the current selection,
 * the whole game, every game in the game's SGF file, or every file in a path list. processSelected
 * checks the flags in that order and uses only the first that is set; if none is set it does
 * nothing. NodeProcess adapts a per-node callback into a tree walk whose edits go through the
 * game's background editor. In the file-list scope, each file is reused if already open, otherwise
 * read, then written back after processing.
 */
package net.alromex.sgf.editing;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.selection.UserSelection;

public class BulkEditSelectionState {
	private boolean fileListFlag;
	private boolean sgfFileFlag;
	private boolean gameFlag;
	private boolean selectionFlag;
	private boolean selectionVarsFlag;
	private String[] selectedFiles;

	public interface BulkProcess {
		public void processGame(Game game, List<Location> selectedLocations,
				boolean selectionVars);
	}

	/**
	 * Subclasses supply only processNode; processLocation visits a node before its descendants and
	 * goes through siblings from the last child to the first.
	 */
	public abstract static class NodeProcess implements BulkProcess {
		protected void processLocation(GameEditor editor, Location location) {
			if (location instanceof Node) {
				processNode(editor, (Node) location);
			}
			for (int i = location.getChildCount() - 1; i >= 0; i--) {
				processLocation(editor, location.getChildAt(i));
			}
		}

		@Override
		public void processGame(Game game, List<Location> selectedLocations,
				boolean selectionVars) {
			GameEditor editor = game.getBackgroundEditor();
			try {
				// A null list means the whole game, which is what processWholeGame passes; the
				// selectionVars argument is not consulted here.
				if (selectedLocations == null) {
					processLocation(editor, game.getRoot());
				} else {
					for (int i = selectedLocations.size() - 1; i >= 0; i--) {
						processLocation(editor, selectedLocations.get(i));
					}
				}
			} finally {
				// Commit runs in finally, so edits made before an exception in processNode are
				// still committed.
				editor.commit();
			}
		}

		protected abstract void processNode(GameEditor editor, Node node);
	}

	protected void processFile(SGFFile sgfFile, BulkProcess action) {
		for (int i = 0; i < sgfFile.getGameCount(); i++) {
			processWholeGame(sgfFile.getGame(i), action);
		}
	}

	protected void processFileList(BulkProcess action) {
		// A file that fails to open, parse or write is skipped and the loop goes on with the next
		// path.
		for (int j = 0; j < getSelectedFiles().length; j++) {
			File file = new File(getSelectedFiles()[j]);
			try {
				// Reusing an already open SGFFile makes the edits land on the instance the program
				// already holds, and writeFile saves that instance.
				SGFFile sgfFile = SGFUtil.openFileFinder(file);
				if (sgfFile == null) {
					// Not open. Let's open it.
					sgfFile = new SGFFile();
					sgfFile.readFile(file);
				}
				processFile(sgfFile, action);
				sgfFile.writeFile();
			} catch (IOException e) {
				continue;
			} catch (SGFReadError e) {
				continue;
			}
		}
	}

	public void processSelected(Game game, UserSelection selection,
			BulkProcess action) {
		// Precedence is selection, then game, then file, then file list, so setting several flags
		// acts only on the first one that is true.
		if (selectionFlag) {
			action.processGame(game, selection.getLocations(),
					selectionVarsFlag);
		} else if (gameFlag) {
			processWholeGame(game, action);
		} else if (sgfFileFlag) {
			processFile(game.getSGFFile(), action);
		} else if (fileListFlag) {
			processFileList(action);
		}
	}

	public void setState(boolean selection, boolean selectionVars,
			boolean gameFlag, boolean sgfFileFlag, boolean fileListFlag,
			String[] selectedFiles) {
		this.selectionFlag = selection;
		this.selectionVarsFlag = selectionVars;
		this.gameFlag = gameFlag;
		this.sgfFileFlag = sgfFileFlag;
		this.fileListFlag = fileListFlag;
		this.selectedFiles = selectedFiles;
	}

	protected void processWholeGame(Game game, BulkProcess action) {
		// Whole-game runs always pass a null location list and selectionVars true.
		action.processGame(game, null, true);
	}

	public String[] getSelectedFiles() {
		return selectedFiles;
	}

	public boolean isFileList() {
		return fileListFlag;
	}

	public boolean isGame() {
		return gameFlag;
	}

	public boolean isSGFFile() {
		return sgfFileFlag;
	}

	public boolean isSelection() {
		return selectionFlag;
	}

	public boolean isSelectionVars() {
		return selectionVarsFlag;
	}
}
