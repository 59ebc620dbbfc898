/*
 * Holds one analysis-engine response (id, error and warning text, root and per-move infos,
 * ownership and policy arrays) and turns it into the program's board-indexed evaluation objects.
 * The static converters map between the engine's row-major arrays, indexed x+y*xSize with an
 * optional trailing pass slot, and the board's own array layout, where the pass value sits at
 * index 1. getMoveEvaluations, getRootEvaluation and getScoring each read the stored fields
 * against a given board. Lombok supplies accessors, constructors and a builder whose setters are
 * prefixed "with".
 */
package net.alromex.protocols.json.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import go.board.GoBoard;
import go.board.GoBoard2;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.protocols.json.jsonFrame;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.NodeEvaluation;
import net.alromex.sgf.property.PolicyEvaluation;

import scoring.Scoring;

@Builder(toBuilder = true, setterPrefix = "with")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KatagoResponse implements jsonFrame{
    private String id;
    private String error;
    private String warning;
    private String field;
    private String action;
    private String version;
    private String git_hash;
    private String terminateId;
    private List<Integer> turnNumbers;

    private boolean isDuringSearch;
    private Integer turnNumber;

    private MoveInfo rootInfo;
    private List<MoveInfo> moveInfos;

    /**
     * Stored in the engine's row-major order; getScoring maps it through convertToBoard before
     * reading it.
     */
    private float[] ownership;
    private float[] ownershipStdev;

    private float[] policy;

    /**
     * Copies engine values into board layout, e.g. on a 19x19 board engine index 20 is x=1, y=1. A
     * null input gives null, and board slots outside the playable grid stay 0.
     */
    public static float[] convertToBoard(GameConf gameConf, float[] katagoValues){
        if(katagoValues==null){
            return null;
        }
        float[] boardValues = new float[GoBoard.getArraySize(gameConf)];
        for(int x=0;x<gameConf.getXSize();x++){
            for(int y=0;y<gameConf.getYSize();y++){
                int ij = GoBoard.getIndex(gameConf, BoardPosition.getPosition(x,y));
                boardValues[ij] = katagoValues[x+y*gameConf.getXSize()];
            }
        }
        // An array longer than the board area carries the pass value as its last element, which
        // goes to board index 1.
        if(katagoValues.length>gameConf.getBoardAreaSize()){//pass value
            boardValues[1] = katagoValues[gameConf.getBoardAreaSize()];
        }
        return boardValues;
    }

    /**
     * Same mapping as convertToBoard, but any grid value that is not above zero becomes 0; NaN
     * also fails the test and becomes 0. The pass value is copied unchanged.
     */
    public static float[] convertToBoardPos(GameConf gameConf, float[] katagoValues){
        if(katagoValues==null){
            return null;
        }
        float[] boardValues = new float[GoBoard.getArraySize(gameConf)];
        for(int x=0;x<gameConf.getXSize();x++) {
            for (int y = 0; y < gameConf.getYSize(); y++) {
                int ij = GoBoard.getIndex(gameConf, BoardPosition.getPosition(x, y));
                boardValues[ij] = katagoValues[x+y*gameConf.getXSize()];
                if(!(boardValues[ij]>0f)){
                    boardValues[ij] = 0f;
                }
            }
        }
        if(katagoValues.length>gameConf.getBoardAreaSize()){//pass value
            boardValues[1] = katagoValues[gameConf.getBoardAreaSize()];
        }
        return boardValues;
    }
    /**
     * Inverse of convertToBoard: on a 9x9 board the result has 81 entries, or 82 with withPass,
     * the extra one taken from board index 1.
     */
    public static float[] convertToKata(GameConf gameConf, float[] boardValues, boolean withPass){
        if(boardValues==null){
            return null;
        }
        float[] katagoValues = new float[gameConf.getBoardAreaSize() + (withPass?1:0)];
        for(int x=0;x<gameConf.getXSize();x++){
            for(int y=0;y<gameConf.getYSize();y++){
                int ij = GoBoard.getIndex(gameConf, BoardPosition.getPosition(x,y));
                katagoValues[x+y*gameConf.getXSize()] = boardValues[ij];
            }
        }
        if(withPass){
            katagoValues[gameConf.getBoardAreaSize()] = boardValues[1];
        }
        return katagoValues;
    }
    /**
     * Prefills only the request id, so the response can be matched to its request; all other
     * fields stay unset.
     */
    public static KatagoResponseBuilder createBuilder(KatagoRequest request){
        KatagoResponseBuilder b = builder();
        b.withId(request.getId());
        return b;
    }
    @Data
    public static class MoveInfo{
        private float winrate;
        private float scoreLead;
        private float scoreSelfplay;
        private float utility;
        private int visits;
        private String move;
        private float scoreStdev;
        private float prior;
        private float lcb;
        private float utilityLcb;
        private int order;
        private List<String> pv;
        private List<Integer> pvVisits;
        private float[] ownership;
        private float[] ownershipStdev;
        private String thisHash;
        private String symHash;
        private float rawStWrError;
        private float rawStScoreError;
    }
    /**
     * Needs a non-null pv; if pvVisits is present it must be at least as long as pv.
     */
    private static List<MoveEvaluation.MoveSeq> createSeq(GoBoard2 board, MoveInfo moveInfo) {
        List<String> pv = moveInfo.getPv();
        List<Integer> pvVisits = moveInfo.getPvVisits();

        List<MoveEvaluation.MoveSeq> sequence = new ArrayList<>();
        for (int i = 0; i < pv.size(); i++) {
            BoardPosition seqPos = KatagoRequest.parsePos(board, pv.get(i));
            // Colour alternates along the variation, starting from the side to move at
            // board.getTotalMoves().
            int seqColor = GoBoard2.colorWeight(board.getTotalMoves()+i);
            // Missing visit counts fall back to 0; the depth passed next is 1-based.
            int visits = pvVisits != null ? pvVisits.get(i) : 0;
            sequence.add(new MoveEvaluation.MoveSeq(visits, seqColor, seqPos,i+1));
        }
        return sequence;
    }

    /**
     * Keeps the engine's move order because the map is insertion-ordered; a repeated position
     * replaces the earlier value but keeps its slot. Null moveInfos give an empty map.
     */
    public LinkedHashMap<BoardPosition, MoveEvaluation> getMoveEvaluations(GoBoard2 board, boolean updateWasMoved, int visitsTheshold){
        LinkedHashMap<BoardPosition, MoveEvaluation> moveEvaluations = new LinkedHashMap<>();
        if(getMoveInfos()==null){
            return  moveEvaluations;
        }
        for(MoveInfo moveInfo : getMoveInfos()){
            // Moves with fewer visits than the threshold are dropped, so a threshold of 0 keeps
            // every move.
            if(moveInfo.getVisits()<visitsTheshold)
                continue;
            BoardPosition moveEvalPos = BoardPosition.getGtpPosition(board, moveInfo.getMove());
            List<MoveEvaluation.MoveSeq> sequence = createSeq(board, moveInfo);
            // updateWasMoved decides which of the two count arguments receives the visits; the
            // other gets 0.
            MoveEvaluation moveEvaluation = new MoveEvaluation(updateWasMoved?0:moveInfo.getVisits() , moveInfo.getWinrate(), moveInfo.getScoreLead(), sequence, updateWasMoved?moveInfo.getVisits():0);
            moveEvaluations.put(moveEvalPos, moveEvaluation);
        }
        return moveEvaluations;
    }
    public NodeEvaluation getRootEvaluation(GoBoard2 board){
        // The root evaluation has no move sequence, and is null when rootInfo is absent.
        MoveEvaluation moveEvaluation = rootInfo!=null ? new MoveEvaluation(rootInfo.getVisits(), rootInfo.getWinrate(),rootInfo.getScoreLead(),null, 0) : null;
        Map<BoardPosition, PolicyEvaluation> polEvaluation = null;
        if(policy!=null){
            float[] policy2 = convertToBoard(board, policy);
            for(BoardPosition pos : board.getSizeInfo().positions) {
                // The map is created lazily, so it stays null when there is no policy.
                if(polEvaluation==null){
                    polEvaluation = new HashMap<>();
                }
                int ij = board.getIndex(pos);
                float polVal = policy2[ij];
                // Values at or below 1e-6 are left out, which keeps near-zero policy entries out
                // of the map.
                if(polVal>1e-6) {
                    polEvaluation.put(pos, new PolicyEvaluation(polVal));
                }
            }
        }
        return new NodeEvaluation(board.getHash(), board.getMoveLimit() / 2f, moveEvaluation, polEvaluation);
    }
    /**
     * Marks only confidently owned points: ownership above 0.5 gives 1, below -0.5 gives 2, so 0.7
     * gives 1 and -0.3 is omitted. Null ownership gives an empty Scoring.
     */
    public Scoring getScoring(GoBoard2 goBoard){
        Map<BoardPosition, Integer> highProb = new HashMap<>();
        float[] scoring1 = convertToBoard(goBoard, getOwnership());
        if(scoring1!=null) {
            for (int x = 0; x < goBoard.getXSize(); x++) {
                for (int y = 0; y < goBoard.getYSize(); y++) {
                    int pos = 0;
                    // Reads through the board index, matching the layout produced by
                    // convertToBoard.
                    double prob = scoring1[goBoard.getIndex(x, y)];
                    if (prob < -0.5) {
                        pos = 2;
                    } else if (prob > 0.5) {
                        pos = 1;
                    }
                    if (pos!=0) {
                        highProb.put(BoardPosition.getPosition(x, y), pos);
                    }
                }
            }
        }
        return new Scoring(highProb);
    }
}
