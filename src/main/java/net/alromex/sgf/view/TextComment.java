/*
 * Ties a comment value to the node and diagram it came from; all three are fixed at construction.
 */
package net.alromex.sgf.view;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Node;

@RequiredArgsConstructor
@Getter
public class TextComment {
	private final Diagram diagram;
	private final Node node;
	private final FamilyValue value;
}
