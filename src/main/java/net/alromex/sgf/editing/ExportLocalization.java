/*
 * Copies per-node localisation text into the caller's map during a NodeProcess walk. For each node
 * whose comment value has a non-empty localisation id, it stores the comment under id+"_c", the
 * node name under id+"_n" and, if present, the diagram title under id+"_fg".
 */
package net.alromex.sgf.editing;

import java.util.LinkedHashMap;

import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.property.ValueFigure;

public class ExportLocalization extends BulkEditSelectionState.NodeProcess {
	final LinkedHashMap<String, String> localizations;
	
	public ExportLocalization(LinkedHashMap<String, String> localizations) {
		this.localizations = localizations;
	}

	/**
	 * Null or whitespace-only values are not stored, so an earlier non-empty entry for the same
	 * key survives.
	 */
	private void putTrimmed(String key, String value) {
		if (value == null) {
			return;
		}
		value = value.trim();
		if (value.length() > 0) {
			localizations.put(key, value);
		}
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
		putTrimmed(id + "_c", node.getComment());
		putTrimmed(id + "_n", valueComment.getNodeName());
		ValueFigure figure = node.getValueFigure();
		if (figure != null) {
			putTrimmed(id + "_fg", figure.getDiagramTitle());
		}
	}

}
