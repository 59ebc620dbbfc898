/*
 * Picks the next free label for a board mark, using the label sequence that matches the previous
 * label and skipping indexes already used by labels with the same prefix on the node.
 */
package net.alromex.sgf.view;

import java.util.AbstractList;
import java.util.BitSet;

import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.property.ValueMark;

public abstract class CharacterSequence {
	public abstract String getName();
	public abstract String getPresentation(int no);
	public static String nextFreeNodeLabel(Node node, String prev) {
		BoardCharSequence s0;
		// Returns null when the previous label fits no known sequence.
		if ((s0 = BoardCharSequence.characterSequence(prev)) == null) {
			return null;
		}
		String prefix = s0.getPrefix(prev);
		BitSet used = new BitSet();
		ValueMark vm = node.getValueMark();
		if (vm != null) {
			AbstractList<BoardLabel> lst = vm.getLabel();
			if (lst != null) {
				for (BoardLabel label : lst) {
					String es = label.getLabel();
					String prefix2 = s0.getPrefix(es);
					if (prefix2.equals(prefix)) {
						int x = s0.getIndex(es);
						if (x >= 0) {
							used.set(x);
						}
					}
				}
			}
		}
		// Starts at the previous label's index (0 when it has none) and takes the first unused
		// index, so with labels at 0, 1 and 3 and a previous index of 0 the result is index 2.
		int m = s0.getIndex(prev);
		m = (m < 0 ? 0 : m);
		m = used.nextClearBit(m);
		return prefix + s0.getPresentation(m);
	}
}
