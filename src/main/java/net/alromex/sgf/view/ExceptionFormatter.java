package net.alromex.sgf.view;

import java.util.ArrayList;
import java.util.List;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.text.SgfTextUtil;

public class ExceptionFormatter {
	public static String EXCEPTION_LIST_END = "";
	public static String EXCEPTION_LIST_SEPARATOR = " ";

	public static ArrayList<ExceptionFormatter> getExceptionTextView(Diagram diagram) {
		ArrayList<BoardException> lst = diagram.getExceptions();
		ArrayList<ExceptionFormatter> formatters = new ArrayList<ExceptionFormatter>();
		for (int i = 0; i < lst.size(); i++) {
			BoardException rs = lst.get(i);
			ExceptionFormatter f = new ExceptionFormatter();
			f.setDiagram(diagram);
			f.setException(rs);
			f.setFirst(i == 0);
			f.setLast(i == lst.size() - 1);
			formatters.add(f);
		}
		return formatters;
	}
	public static String getText(List<? extends ExceptionFormatter> lst, BoardViewOptions bvo) {
		StringBuffer sf = new StringBuffer();
		for (int i = 0; i < lst.size(); i++) {
			ExceptionFormatter formatter = lst.get(i);
			formatter.getAsText(formatter.getDiagram(), bvo, sf);
		}
		return sf.toString();
	}
	protected BoardException exception;
	protected boolean last;
	protected boolean first;
	protected Diagram diagram;
	protected int numberOffset;
	protected BoardItem[][] messageItems;
	protected String[] messageText;
	private BoardItem[] stones;
	protected boolean parsed = true;

	protected ExceptionFormatter() {
	}
	public void checkParseMessage(BoardViewOptions bvo) {
		if (!parsed) {
			return;
		}
		parsed = false;
		parseMessage(bvo);
	}
	public void getAsText(Diagram diagram, BoardViewOptions bvo, StringBuffer rb) {
		checkParseMessage(bvo);
		BoardObject[] bos = exception.getTargets();
		boolean first = true;
		for (BoardObject bo : bos) {
			if (bo instanceof BoardMove) {
				BoardMove bm = (BoardMove) bo;
				int numberOffset = diagram.getNumberOffset();
				BoardPosition pos = bm.getPosition();
				Object ref = diagram.getReferenceObject(pos);
				String referenceText = diagram.getReferenceString(bvo, ref);
				Object[] formatArgs = new Object[] {
					SgfTextUtil.getMoveReference(
							bm.getColor(),
							bm.getCachedNumber() - numberOffset),
							referenceText
				};
				rb.append(SgfTextUtil.getExceptionFormat(exception.getType(), formatArgs));
				if (!first) {
					rb.append(" ");
				}
				first = false;
			}
		}
		rb.append(last ? EXCEPTION_LIST_END : EXCEPTION_LIST_SEPARATOR);
	}
	public ArrayList<Object> getMessage(BoardViewOptions bvo) {
		checkParseMessage(bvo);
		ArrayList<Object> lst = new ArrayList<Object>();
		for (int i = 0; i < messageText.length; i++) {
			lst.add(messageText[i]);
			if (messageItems.length > i) {
				lst.add(messageItems[i]);
			}
		}
		return lst;
	}
	public void parseMessage(BoardViewOptions bvo) {
		numberOffset = diagram.getNumberOffset();
		ArrayList<BoardItem> lst = new ArrayList<BoardItem>();
		BoardObject[] bos = exception.getTargets();
		BoardItem pos = null;
		String posText = null;
		for (BoardObject bo : bos) {
			if (bo instanceof BoardMove) {
				BoardMove bm = (BoardMove) bo;
				BoardItem item = new BoardItem();
				item.setViewStoneNumber(true);
				item.setStone(bm);
				lst.add(item);
				if (pos == null && posText == null) {
					pos = diagram.getBoardReference(bm.getPosition());
					if (pos == null) {
						posText = diagram.getReferenceString(bvo, bm.getPosition());
					}
				}
			}
		}
		if (stones == null || stones.length != lst.size()) {
			stones = new BoardItem[lst.size()];
		}
		lst.toArray(stones);
		if (lst.size() > 0) {
			String[] ut = exception.getUserText();
			// '\u0001' marks the reference position, '\u0002' the list of stones
			if (posText == null) {
				posText = String.valueOf('\u0001');
			}
			Object[] formatArgs;
			if (ut != null) {
				formatArgs = new Object[] {
					String.valueOf('\u0002'),
							(ut.length > 2 ? posText : ""),
									(ut.length > 0 ? ut[0] : ""),
											(ut.length > 1 ? ut[1] : ""),
													(ut.length > 2 ? ut[2] : "")
				};
			} else {
				formatArgs = new Object[] { String.valueOf('\u0002'), posText };
			}
			String mx = SgfTextUtil.getExceptionFormat(exception.getType(), formatArgs);
			messageItems = null;
			messageText = null;
			int stonesIndex = mx.indexOf('\u0002');
			int refIndex = mx.indexOf('\u0001');
			if (stonesIndex >= 0 || refIndex >= 0) {
				messageItems = new BoardItem[2][];
				messageText = new String[3];
				if (Math.min(stonesIndex, refIndex) > 0) {
					messageText[0] = mx.substring(0, Math.min(stonesIndex, refIndex));
				}
				if ((Math.max(stonesIndex, refIndex) - (Math.min(stonesIndex, refIndex) + 1)) > 0) {
					messageText[1] = mx.substring(Math.min(stonesIndex, refIndex) + 1, Math.max(stonesIndex, refIndex));
				}
				if ((Math.max(stonesIndex, refIndex) + 1) < mx.length()) {
					messageText[2] = mx.substring(Math.max(stonesIndex, refIndex) + 1);
				}
				if (stonesIndex >= 0 && refIndex >= 0) {
					if (stonesIndex > refIndex) {
						messageItems[0] = new BoardItem[] { pos };
						messageItems[1] = stones;
					} else {
						messageItems[0] = stones;
						messageItems[1] = new BoardItem[] { pos };
					}
				} else {
					messageItems = new BoardItem[1][];
					messageText = new String[2];
					int pr = Math.max(stonesIndex, refIndex);
					if (pr > 0) {
						messageText[0] = mx.substring(0, pr);
					}
					if ((pr + 1) < mx.length()) {
						messageText[1] = mx.substring(pr + 1);
					}
					if (stonesIndex >= 0) {
						messageItems[0] = stones;
					} else if (refIndex >= 0) {
						messageItems[0] = new BoardItem[] { pos };
					}
				}
			}
		}
		if (messageText == null) {
			messageText = new String[1];
		}
		if (messageItems == null) {
			messageItems = new BoardItem[0][];
		}
		String suffix = last ? EXCEPTION_LIST_END : EXCEPTION_LIST_SEPARATOR;
		if (messageText[messageText.length - 1] == null) {
			messageText[messageText.length - 1] = suffix;
		} else {
			messageText[messageText.length - 1] = messageText[messageText.length - 1] + suffix;
		}
	}
	public void setDiagram(Diagram diagram) {
		parsed = true;
		this.diagram = diagram;
	}
	public void setException(BoardException exception) {
		parsed = true;
		this.exception = exception;
	}
	public void setFirst(boolean first) {
		this.parsed = true;
		this.first = first;
	}
	public void setLast(boolean last) {
		this.parsed = true;
		this.last = last;
	}
	public String getAsText(Diagram diagram, BoardViewOptions bvo) {
		StringBuffer sf = new StringBuffer();
		getAsText(diagram, bvo, sf);
		return sf.toString();
	}
	public Diagram getDiagram() {
		return diagram;
	}
	public BoardException getException() {
		return exception;
	}
	public String getLocationText(GameConf gc, BoardPosition item, boolean viewMove) {
		return SgfTextUtil.getLocationText(gc, item, viewMove);
	}
	public boolean isFirst() {
		return first;
	}
	public boolean isLast() {
		return last;
	}
}
