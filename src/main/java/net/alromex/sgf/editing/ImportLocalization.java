/*
 * Writes translated text from the map back into nodes during a NodeProcess walk, using the same
 * id+"_c", "_n" and "_fg" keys that ExportLocalization produces.
 */
package net.alromex.sgf.editing;

import java.util.LinkedHashMap;

import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.property.ValueFigure;

public class ImportLocalization extends BulkEditSelectionState.NodeProcess {
	LinkedHashMap<String, String> localizations;

	public ImportLocalization(LinkedHashMap<String, String> localizations) {
		this.localizations = localizations;
	}

	@Override
	protected void processNode(GameEditor editor, Node node) {
		ValueComment valueComment = node.getValueComment();
		if (valueComment == null) {
			return;
		}
		String id = valueComment.getLocalizationId();
		if (id == null || id.length() == 0) {
			return;
		}
		// Called before any value of the node is changed, so the editor is told about the node
		// before its comment, title or name change.
		editor.editPropertyEditStart(node);
		String value = localizations.get(id + "_c");
		// A missing key leaves the text unchanged, but an empty string is applied for the comment
		// and diagram title.
		if (value != null) {
			valueComment.setComment(value);
		}
		ValueFigure figure = node.getValueFigure();
		if (figure != null) {
			String dtitle = localizations.get(id + "_fg");
			if (dtitle != null) {
				figure.setDiagramTitle(dtitle);
			}
		}
		value = localizations.get(id + "_n");
		// Unlike the comment, an empty node name is ignored.
		if (value != null && value.length() > 0) {
			valueComment.setNodeName(value);
		}
	}

}
