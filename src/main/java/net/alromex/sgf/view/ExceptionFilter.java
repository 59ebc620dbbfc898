/*
 * Decides which board exceptions are shown, with a default filter driven by a per-type boolean
 * array.
 */
package net.alromex.sgf.view;

public abstract class ExceptionFilter {
	abstract boolean accept(BoardException ex);
	public static class DefaultFilter extends ExceptionFilter {
		private boolean[] filter;
		public DefaultFilter(boolean[] filter) {
			this.filter = filter;
		}
		public DefaultFilter() {
		}
		boolean accept(BoardException ex) {
			// Without an array every exception is accepted.
			if (filter == null) {
				return true;
			}
			int te = ex.getType();
			// Types past the end of the array fall back to entry 0.
			return filter[te >= filter.length ? 0 : te];
		}
	}
}
