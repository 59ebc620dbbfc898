/*
 * Holds one analysed position, made up of a raw score, a visit fraction and the move and policy
 * evaluations. It also provides methods that read these values from the side of forColor and
 * format them for display. When forColor is 2, the score and win rate are flipped, so they are
 * always seen from that player's side.
 */
package net.alromex.sgf.view;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.PolicyEvaluation;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PositionEvaluation {
	private int forColor;
	private Float score;
	private Float visitFraction;
	private MoveEvaluation moveEval;
	private PolicyEvaluation policyEval;

	/**
	 * Difference between this position's score for forColor and the root score. For example, score
	 * 3.5 with color 2 gives -3.5, and with a root score of -1.0 the result is -2.5.
	 */
	public float getPointLoss(float root_score) {
		return getScoreForColor() - root_score;
	}

	/**
	 * Gains clamp to 1.0, while a loss of 4 points gives 1 - sqrt(4) = -1.
	 */
	public float getSummary(float root_score) {
		return (float) (1.0 - Math.sqrt(Math.max(0.0, -getPointLoss(root_score))));
	}
	
	public float getPlayerWinRate() {
		if (getForColor() == 2)
			return 1.0f - moveEval.getWinRate();
		else
			return moveEval.getWinRate();
	}
	
	/**
	 * Returns three strings. The first is the win percentage, truncated. The second is the point
	 * loss, with one decimal below 9.94 in magnitude and rounded otherwise (e.g. -12.6 becomes
	 * "-13"). The third is the visit count, or null when there were no visits.
	 */
	public String[] getText(float root_score) {
		int winRate = (int) (getPlayerWinRate() * 100.0f);
		float pointLoss = getPointLoss(root_score);

		var text = new String[3];
		text[0] = String.format(Locale.ENGLISH, "%d%%", winRate);
		text[1] = Math.abs(pointLoss) < 9.94 ?
				String.format(Locale.ENGLISH, "%.1f", pointLoss) :
				String.format("%d", Math.round(pointLoss));
		text[2] = getMoveEval().getVisits() > 0 ? 
						String.format(Locale.ENGLISH, "%d",getMoveEval().getVisits()) : null;
		return text;
	}

	public Float getScoreForColor() {
		return score * (forColor == 2 ? -1 : 1);
	}
}
