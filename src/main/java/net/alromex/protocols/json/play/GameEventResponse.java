/*
 * Carries a game event: collection and level updates, an SGF record, a played move, a score, two
 * flags and four board-position sets. Each position set is stored as a compact string of SGF
 * coordinates. The collection setters encode through getPositionList, and the getters decode
 * through HactarResponse.posList, so callers deal in BoardPosition sets while the string is what
 * is held.
 */
package net.alromex.protocols.json.play;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import net.alromex.protocols.json.session.HactarResponse;
import net.alromex.sgf.BoardPosition;

public class GameEventResponse extends HactarResponse {
	/**
	 * Concatenates each position's SGF form with no separator, and null or empty input gives an
	 * empty string. The builder is presized at two characters per position.
	 */
	public static String getPositionList(Collection<BoardPosition> posset) {
		if (posset==null || posset.isEmpty()) return "";
		StringBuilder sb = new StringBuilder(posset.size()*2);
		for (BoardPosition pos:posset) 
			sb.append(pos.toSGFPos());
		return sb.toString();
	}
	@Getter @Setter
	private List<CollectionInfoMsg> collection;
	@Getter @Setter
	private List<LevelInfoMsg> level;
	@Getter @Setter
	private String sgf;
	@Getter @Setter
	private PlayMoveMsg play;
	@Getter @Setter
	private String score;
	private Boolean scoring;
	private Boolean responding;
	private String hints;
	private String respond;
	private String barea;
	private String warea;
	
	public void setBarea(String barea) {
		this.barea = barea;
	}
	
	public void setHints(String hints) {
		this.hints = hints;
	}
	
	public void setRespond(String respond) {
		this.respond = respond;
	}
	
	public void setWarea(String warea) {
		this.warea = warea;
	}
	
	public void setBarea(Collection<BoardPosition> posset) {
		setBarea(getPositionList(posset));
	}
	public void setHints(Collection<BoardPosition> posset) {
		setHints(getPositionList(posset));
	}
	public void setRespond(Collection<BoardPosition> posset) {
		setRespond(getPositionList(posset));
	}
	public void setWarea(Collection<BoardPosition> posset) {
		setWarea(getPositionList(posset));
	}
	/**
	 * The stored string is decoded again on every call.
	 */
	public Set<BoardPosition> getBarea() { return HactarResponse.posList(barea); }
	public Set<BoardPosition> getHints() { return HactarResponse.posList(hints); }
	public Set<BoardPosition> getRespond() { return HactarResponse.posList(respond); }
	public Set<BoardPosition> getWarea() { return HactarResponse.posList(warea); }
	
	public boolean isResponding() { return responding!=null ? responding : false; }
	public boolean isScoring() {  return scoring!=null ? scoring : false; }
	/**
	 * False is stored as null rather than Boolean.FALSE, and isResponding maps null back to false,
	 * so both read the same.
	 */
	public void setResponding(boolean r) {
		this.responding = r ? true : null;
	}
	public void setScoring(boolean r) {
		this.scoring = r ? true : null;
	}
	
	
	
}
