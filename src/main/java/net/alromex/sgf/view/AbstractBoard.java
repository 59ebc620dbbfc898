package net.alromex.sgf.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicInteger;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.ComplexArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.BoardBounds;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueSetup;

/**
 * Abstract super class for board model implementations.
 * <p> Provides move hashes, comparison of active moves, rotated views of the board and methods for generating
 * of simple console board representation.
 */
public abstract class AbstractBoard implements GameConf {
    
    /**
     * A masked rotated board marks a point selected in getSelectedLine only when its source active
     * status is above this value, so a status of 1 never marks it.
     */
    public static final int SELECTED_TRESHOLD = 1;
    
    /**
     * Multiplied by a size-dependent factor in initHash so that boards of different sizes start
     * from different hash values.
     */
    protected static final long initHashSeed = 5032115930561686317L;
    
    /** Hash values added for the player to move (index is color - 1). */
    protected static final long[] turnHashes = new long[]{394849575562911523L, -2714424213638478296L};
    
    /**
     * Hashes are sums of per-point entries from these tables, so a stone can be added or removed
     * by adding or subtracting one entry, in any order.
     */
    protected static final long[][] blackMoveHashes = BoardHashValues.BLACK;
    protected static final long[][] whiteMoveHashes = BoardHashValues.WHITE;
    protected static final long[][] neutralMoveHashes = BoardHashValues.NEUTRAL;
    
    /** Size of board horizontal axis (size in points). */
    protected int sizeX;
    
    /** Size of board vertical axis (size in points). */
    protected int sizeY;
    
    protected AbstractBoard() {}
    
    /**
     * Swaps 1 and 2; any other value, including 0, gives 0.
     */
    public static int getAlterColor(int color){
        return (color == 1)? 2 : (color == 2)? 1: 0;
    }
    
    /**
     * Checks if <b>this</b> board has the same moves as <b>obj</b> board within same active
     * positions area. The boards are equal if they have equal active area bounds, same sizes and moves within this
     * active area bounds. If boards have no active area then moves within whole board area are compared.
     * 
     */
    public boolean activeMovesEqual(Object obj) {
        // Without a matching AbstractBoard, super.equals is Object identity, which already failed
        // above, so the result is false.
        if(obj == this)
            return true;
        if(!(obj instanceof AbstractBoard))
            return super.equals(obj);
        AbstractBoard other = (AbstractBoard) obj;
        int xl = getXSize();
        int yl = getYSize();
        if(other.getXSize() != xl || other.getYSize() != yl)
            return false;
        BoardArea bounds = getActiveBounds();
        BoardArea otherBounds;
        int xs, ys;
        // Bounds are used only when both boards have them; if either has none, the whole board is
        // compared.
        if(bounds != null && (otherBounds = other.getActiveBounds()) != null){
            if(!bounds.equals(otherBounds))
                return false;
            xs = bounds.getLowX();
            ys = bounds.getLowY();
            // The high bounds are inclusive, so one is added to get exclusive loop limits.
            xl = bounds.getHighX() + 1;
            yl = bounds.getHighY() + 1;
        }else{
            xs = 0;
            ys = 0;
        }
        // Each array holds one column (vlinear is true), indexed by y from 0.
        byte[] movesLine = new byte[sizeY];
        byte[] otherMovesLine = new byte[other.sizeY];
        byte[] activeLine = new byte[sizeY];
        byte[] otherActiveLine = new byte[other.sizeY];
        for(int x = xs; x < xl; x++){
            getActiveLine(activeLine, true, x, false, 0);
            other.getActiveLine(otherActiveLine, true, x, false, 0);
            getMoveLine(movesLine, true, x, false, 0);
            other.getMoveLine(otherMovesLine, true, x, false, 0);
            for(int y = ys; y < yl; y++){
                boolean active = activeLine[y] > 0;
                if(active != (otherActiveLine[y] > 0))
                    return false;
                // Points active on both boards but empty on both compare equal; inactive points
                // are ignored whatever they hold.
                if(active && movesLine[y] != otherMovesLine[y])
                    return false;
            }
        }
        return true;
    }

    protected String boardDescription(){
        return "";
    }
    
 //==============================================================
 //                    public services
 //==============================================================    
    
    @Override
    public int getXSize(){
        return sizeX;
    }

    @Override
    public int getYSize(){
        return sizeY;
    }

    @Override
    public int getBoardAreaSize(){
        return sizeX * sizeY;
    }

    @Override
    public boolean inBoard(int x, int y){
        return BoardBounds.isOnBoard(this, x, y);
    }

    public abstract int getMoveColor(int x, int y);

    public int getMoveColor(BoardPosition p){
        return getMoveColor(p.getX(), p.getY());
    }

/**
 * Returns rotated representation of this board.
 * 
 * @param t - transform object. 
 * @return rotated board object reading its content from this board.
 */
    public AbstractBoard rotatedBoard(BoardTransform t){
        return new RotatedBoard(t);
    }
    
/**
 * Returns rotated symmetrically masked board
 * 
 * @param sourceBoard - board object that defines mask (board against which result board to compare to obtain diff).
 * @param t - transform object.
 * @return Rotated symmetric difference representation.
 */
    public AbstractBoard rotatedMaskedBoard(AbstractBoard sourceBoard, BoardTransform t){
        return new RotatedBoard(sourceBoard, t);
    }
    
/**
 * Returns transform for required rotation of this board.
 * 
 * @param i - id of rotation transform.
 * @return transformation object.
 */
    public BoardTransform rotationTransform(int i){
        // The inverse is returned because RotatedBoard maps its own coordinates back to this
        // board's points, not forward.
        return new BoardTransform(i, this).inverse();
    }
    
/**
 * Returns active status of the point; by default every point is active.
 * 
 * @return active status of the point, 0 if the point is not active.
 */
    public int getActiveStatus(int x, int y) {
        return 1;
    }
    
/**
 * Creates list of positions belonging to active area of the board.
 * @return {@link BoardArea} containing positions with non-zero active status. Returns empty area if there are none.
 */
    public BoardArea getActiveArea() {
        // Every point with a non-zero status is included, negative statuses too; getActiveBounds
        // counts only positive ones.
        ArrayList<BoardPosition> pos = null;
        for(int x = 0; x < getXSize(); x++) {
            for(int y = 0; y < getYSize(); y++) {
                int s = getActiveStatus(x,y); 
                if(s != 0){
                    if(pos == null)
                        pos = new ArrayList<BoardPosition>();
                    pos.add(BoardPosition.getPosition(x,y));
                }
            }
        }
        if(pos == null){
            return new ComplexArea();
        }else{
            return new ComplexArea(pos);
        }
            
    }


/**
 * Returns area object defined by min and max x and y of active points of this board if active area is not empty,
 * otherwise null.
 */
    public BoardArea getActiveBounds(){
        
        int xl = sizeX;
        int yl = sizeY;
        int xm = 0;
        int ym = 0;
        byte[] line = new byte[sizeY];
        
        for(int x = 0; x < sizeX; x++){
            getActiveLine(line, true, x, false, 0);
            for(int y = 0; y < sizeY; y++)
                if(line[y] > 0){
                    if(xl > x) xl = x;
                    if(yl > y) yl = y;
                    if(xm < x) xm = x;
                    if(ym < y) ym = y;
                }
        }
        // xl stays at sizeX, above xm, only when no column has a positive status, which gives
        // null.
        return (xl > xm)? null : BoardArea.getArea(xl, yl, xm, ym);
    }

/**
 * Writes active status of the points of specified line into <b>b</b>; points outside the board are written as 0.
 * 
 * @param b array of bytes
 * @param vlinear orientation of checked line: true correspond to mapping vertical line to array b, otherwise -horizontal. 
 * @param i linear index of checked line: for vlinear = true x coordinate, for vlinear = false y coordinate
 * @param u forward or backward ordering: false correspond to direct direction (y or x incrementing), otherwise - backward direction.
 * @param fromIndex coordinate of the point written to the first element of <b>b</b> array.
 */
    public void getActiveLine(byte[] b, boolean vlinear, int i, boolean u, int fromIndex){
        // Only fromIndex is range-checked here; i must be a valid column or row index, unlike
        // getMoveLine, which also checks i.
        int delta = (u)? -1 : 1;
        if(vlinear){
            for(int k = 0; k < b.length; k++){
                if(fromIndex >= 0 && fromIndex < sizeY) 
                    b[k] = (byte) getActiveStatus(i, fromIndex);
                else
                    b[k] = 0;
                fromIndex +=  delta;
            }
        }else{
             for(int k = 0; k < b.length; k++){
                if(fromIndex >= 0 && fromIndex < sizeX) {
                    b[k] = (byte) getActiveStatus(fromIndex, i);
                }else{
                    b[k] = 0;
                }
                fromIndex +=  delta;
            }
        }
    }

/**
 * Writes move colors of the points of specified line into <b>b</b>; points outside the board are written as 0.
 * Parameters are the same as for {@link #getActiveLine(byte[], boolean, int, boolean, int)}.
 */
    public void getMoveLine(byte[] b, boolean vlinear, int i, boolean u, int fromIndex){
        int delta = (u)? -1 : 1;
        if(vlinear){
            for(int k = 0; k < b.length; k++){
                if(fromIndex >= 0 && fromIndex < sizeY && i >= 0 && i < sizeX) 
                    b[k] = (byte) getMoveColor(i, fromIndex);
                else
                    b[k] = 0;
                fromIndex +=  delta;
            }
        }else{
             for(int k = 0; k < b.length; k++){
                if(fromIndex >= 0 && fromIndex < sizeX && i >= 0 && i < sizeY) {
                    b[k] = (byte) getMoveColor(fromIndex, i);
                }else{
                    b[k] = 0;
                }
                fromIndex +=  delta;
            }
        }
    }
    
/**
 * Returns move hash value for specified move on this board.
 * 
 * @param moveColor color of the move (1: black, 2: white)
 * @param moveX x-coordinate of this move
 * @param moveY y-coordinate of this move
 * @return hash value of the move
 */
    public long getMoveHashValue(int moveColor, int moveX, int moveY){
        // No range check: the coordinates must lie within the hash tables or an
        // ArrayIndexOutOfBoundsException is thrown. Any color other than 1 or 2 uses the neutral
        // table.
        return (moveColor == 1)? blackMoveHashes[moveX][moveY]
                    : (moveColor == 2)? whiteMoveHashes[moveX][moveY] : neutralMoveHashes[moveX][moveY];
    }

    public long getMoveHashValue(int moveColor, BoardPosition p){
        if(p.isPass())
            return 0;
        return getMoveHashValue(moveColor, p.getX(), p.getY());
    }

    /**
     * Computes hash of active moves (moves within active area) of this board.
     */
    public long activeMoveHashLong(){
        
        long hashSum = initHash();
        
        long[][] hashVals;
        
        int xl = getXSize();
        int yl = getYSize();

        byte[] movesLine = new byte[getYSize()];
        byte[] activeLine = new byte[getYSize()];
        
        for(int x = 0; x < xl; x++) {
            getActiveLine(activeLine, true, x, false, 0);
            getMoveLine(movesLine, true, x, false, 0);
            for(int y = 0; y < yl; y++){
                if(activeLine[y] > 0 ){
                    // Empty points and colors other than 1 or 2 add nothing, so an empty active
                    // area hashes to initHash().
                    hashVals = (movesLine[y] == 1)? blackMoveHashes : (movesLine[y] == 2)? whiteMoveHashes : null;
                    if(hashVals != null)
                        hashSum += hashVals[x][y];
                }
            }
        }
        return hashSum;
    }

    public long activeMoveHashWeightedLong(){
        
        long hashSum = initHash();
        
        long[][] hashVals;
        
        int xl = getXSize();
        int yl = getYSize();

        byte[] movesLine = new byte[getYSize()];
        byte[] activeLine = new byte[getYSize()];
        
        for(int x = 0; x < xl; x++) {
            getActiveLine(activeLine, true, x, false, 0);
            getMoveLine(movesLine, true, x, false, 0);
            for(int y = 0; y < yl; y++){
                if(activeLine[y] > 0 ){
                    // Unlike activeMoveHashLong, active empty points add their neutral value, and
                    // every value is scaled by the active status; a status of 3 adds the entry
                    // three times.
                    hashVals = (movesLine[y] == 1)? blackMoveHashes : (movesLine[y] == 2)? whiteMoveHashes : neutralMoveHashes;
                    if(hashVals != null)
                        hashSum += (long)activeLine[y] * hashVals[x][y];
                }
            }
        }
        return hashSum;
    }

/**
 * Computes hash of active moves (moves within active area) of this board in integer form.
 */
    public int activeMoveHash(){
        // Keeps only the low 32 bits of the long hash.
        return (int)activeMoveHashLong();
    }
    
    /**
     * The value to add to or subtract from a running moveHashLong when a stone of the given color
     * is placed or removed. A pass, or a color other than 1 or 2, gives 0.
     */
    public static long moveHashChange(int turn, BoardPosition p){
        if(p.isPass())
            return 0;
        return (turn == 1)? blackMoveHashes[p.getX()][p.getY()]
            : (turn == 2)? whiteMoveHashes[p.getX()][p.getY()] : 0;
    }

    /**
     * Computes hash of all moves of this board.
     */
    public long moveHashLong(){
        
        long hashSum = initHash();
        
        long[][] hashVals;
        
        int xl = getXSize();
        int yl = getYSize();

        byte[] movesLine = new byte[yl];
        
        for(int x = 0; x < xl; x++) {
            getMoveLine(movesLine, true, x, false, 0);
            for(int y = 0; y < yl; y++){
                hashVals = (movesLine[y] == 1)? blackMoveHashes : (movesLine[y] == 2)? whiteMoveHashes : null;
                if(hashVals != null)
                    hashSum += hashVals[x][y];
            }
        }
        return hashSum;
    }

    public long moveHashRotated(int rotation){
        // Rotation 0 is the identity, so no rotated view is built.
        if(rotation == 0)
            return moveHashLong();
        return rotatedBoard(rotationTransform(rotation)).moveHashLong();
    }

    /**
     * Returns the largest of the move hashes of all 16 rotations as the rotation independent hash.
     * @param rotation if not null, receives the id of the rotation giving the returned hash.
     */
    public long moveHashRotatedMin(AtomicInteger rotation){
        long hash = moveHashLong();
        if(rotation != null)
            rotation.set(0);
        // Rotations 1 to 15 are tried after the identity. A tie keeps the lower id because only a
        // strictly larger hash replaces the current one.
        for(int i = 1; i < 16; i++){
            long rotatedHash = moveHashRotated(i);
            if(hash < rotatedHash){
                if(rotation != null)
                    rotation.set(i);
                hash = rotatedHash;
            }
        }
        return hash;
    }

    public long moveHashRotatedMin(){
        return moveHashRotatedMin(null);
    }

    /**
     * Returns the set of rotation ids for which the rotated move hash equals <b>hash</b>.
     */
    public BitSet moveHashRotationsTo(long hash){
        BitSet rotations = new BitSet(16);
        // Rotation 0 is included, so a board whose own hash equals hash always has bit 0 set.
        for(int i = 0; i < 16; i++){
            if(moveHashRotated(i) == hash)
                rotations.set(i);
        }
        return rotations;
    }

    public long playTurnHash(int turn){
        // Turn 1 uses index 0 and turn 2 index 1; a turn above 2 throws, and 0 or below adds
        // nothing.
        if(turn > 0)
            return turnHashes[turn - 1];
        return 0;
    }

    public long getTurnHash(int turn){
        return moveHashLong() + playTurnHash(turn);
    }

    public long getTurnHashRotated(int turn, int rotation){
        return moveHashRotated(rotation) + playTurnHash(turn);
    }

    public long getTurnHashRotatedMin(int turn){
        return moveHashRotatedMin() + playTurnHash(turn);
    }

    public long getTurnHashRotatedMin(int turn, AtomicInteger rotation){
        return moveHashRotatedMin(rotation) + playTurnHash(turn);
    }

/**
 * Calculates selected positions of this board whose move color differs from the color at the same
 * position of <b>compared</b> board.
 * @param compared - compared board object
 * @return {@link BoardArea} object containing the differing positions, or null if there are none.
 */
    public BoardArea calculateDiff(AbstractBoard compared){
        
        // The list is created only on the first differing point, so a board with no difference
        // allocates nothing and returns null.
        ArrayList<BoardPosition> poss = null;
        for(int x = 0; x < getXSize(); x++){
            for(int y = 0; y < getYSize(); y++){
                // A null or smaller compared board counts as empty at points outside it. The base
                // isSelected is always false, so without an override the result is null.
                if(isSelected(x, y) && 
                        getMoveColor(x, y) != ((compared == null || x >= compared.getXSize() ||
                            y >= compared.getYSize())? 0 : compared.getMoveColor(x,y))){
                    if(poss == null)
                        poss = new ArrayList<BoardPosition>();
                    poss.add(BoardPosition.getPosition(x,y));
                }
            }
        }
        return (poss == null)? null : new ComplexArea(poss);
    }

    public  long initHash(){
        // The factor is x + 52y, since 32 + 16 + 4 = 52. For 19 by 19 it is 19 + 988 = 1007; the
        // product wraps silently on overflow.
        return initHashSeed * (getXSize() + (getYSize() << 5) + (getYSize() << 4) + (getYSize() << 2));
    }
    
    public boolean isSelected(int x, int y){
        return false;
    }

//======================================================================
//===================== Board presentation methods =====================
    
    public void getAsDiagram( Diagram res){
        // The diagram is configured first so that getBoard and the sizes below follow this board's
        // sizes.
        res.setGameConf(this);
        res.clearContent();
        int clr;
        BoardItem[][] board = res.getBoard();
        int xl = res.getXSize();
        int yl = res.getYSize();
        
        for(int x = 0; x < xl; x++)
        {
            for(int y = 0; y < yl; y++)
            {
                if((clr = getMoveColor(x, y)) > 0){
                    BoardSetup stone = new BoardSetup();
                    stone.setColor(clr);
                    board[x][y].setStone(stone);
                }
                if(getActiveStatus(x, y) > 0 )
                    board[x][y].setAttributes((short)2);
                else
                    board[x][y].setAttributes((short)0);
            }
        }
        res.setPrintBounds(getActiveBounds());
        res.setPrintAreaApplied(true);
    }    

    public Game getAsGame(){
        return getAsGame(null);
    }
    
/**
 * Creates game object containing only moves of this board as setup moves in root node and properties from <b>baseScope</b> parameter.
 * @param baseScope a value info object containing properties which will be included in created game.
 * @return a game object containing only moves of this board as setup moves in root node and properties from <b>baseScope</b> parameter.
 */

    public Game getAsGame(ValueInfo baseScope){

        Game g = new Game(sizeX, sizeY);

        GameEditor instantEditor = g.getBackgroundEditor();
        try{
            Node root = g.getRootNode();
            // Properties from baseScope are applied before the setup stones are added to the root
            // node.
            if(baseScope != null)
                instantEditor.editProperty(root, baseScope);
            BoardObjectArray setupMoves = new BoardObjectArray<BoardSetup>();
            int clr;
            for(int x = 0; x < sizeX; x++){
                for(int y = 0; y < sizeY; y++)
                    if((clr = getMoveColor(x, y)) > 0){
                        setupMoves.add(new BoardSetup(clr, BoardPosition.getPosition(x, y)));
                    }
            }
            // No setup property is written for a board with no stones.
            if(!setupMoves.isEmpty()){
                ValueSetup setupValues = new ValueSetup();
                setupValues.setMove(setupMoves);
                instantEditor.editPropertyChange(root, setupValues);
            }
        }
        finally{
            // The editor is committed in finally, so edits made before an exception are still
            // committed.
            instantEditor.commit();
        }

        return g;
    }
    
    public void getSelectedLine(boolean[] b, boolean vlinear, int i, boolean u, int fromIndex){
        int delta = (u)? -1 : 1;
        if(vlinear){
            for(int k = 0; k < b.length; k++){
                if(fromIndex >= 0 && fromIndex < sizeY) 
                    b[k] = isSelected(i, fromIndex);
                else
                    b[k] = false;
                fromIndex +=  delta;
            }
        }else{
             for(int k = 0; k < b.length; k++){
                if(fromIndex >= 0 && fromIndex < sizeX) {
                    b[k] = isSelected(fromIndex, i);
                }else{
                    b[k] = false;
                }
                fromIndex +=  delta;
            }
        }
    }
    
/**
 * Creates list of positions of selected points of this board.
 * @return area of selected points, empty area if there are none.
 */
    public BoardArea getSelectedArea() {
        ArrayList<BoardPosition> pos = null;
        for(int x = 0; x < getXSize(); x++) {
            for(int y = 0; y < getYSize(); y++) {
                if(isSelected(x, y)){
                    if(pos == null)
                        pos = new ArrayList<BoardPosition>();
                    pos.add(BoardPosition.getPosition(x,y));
                }
            }
        }
        if(pos == null){
            return new ComplexArea();
        }else{
            return new ComplexArea(pos);
        }
    }


    
    /** Creates and returns string representing state of this board.
     * @param showActive - if true then elements belonging to active area of the board are shown with indicator.
     * @return console presentation of this board object state.
     */
    public String printBoard(boolean showActive){
        return printBoard(true, showActive, true, null);
    }

    /** Creates and returns string representing state of this board with last played move marked by additional mark.
     * @param x - x-coordinate of the point to be marked.
     * @param y - y-coordinate of the point to be marked.
     * @return console presentation of this board object state.
     */
    public String printBoard( int x, int y){
        return printBoard(BoardPosition.getPosition(x, y));
    }
    
    public String printBoard(){
        return printBoard((BoardPosition)null);
    }

    /** Creates and returns string representing state of this board with last played move marked by additional mark.
     * @param lastMove - position of current move on this board for which mark must be set.
     * @return console presentation of this board object state.
     */
    public String printBoard(BoardPosition lastMove){
        return printBoard(false, false, false, lastMove);
    }
    
    protected String letterCoordinates( int preLength){
        // 105 is the char code of 'i'. Letters after it shift up by one: column index 9 prints
        // 'k', so 'j' never appears.
        final int N_OVERSKIP = 105;
        char cCordX;
        StringBuilder leZ = new StringBuilder();
        for(int i = 0; i < sizeX ; i++){
            cCordX =(char)('a' + i);
            if(cCordX > N_OVERSKIP) cCordX = (char)(cCordX + 1);
            // preLength is the printed width of a point; above 2 an extra leading dash is added.
            if(preLength > 2)leZ.append("-");
            leZ.append(cCordX);
            leZ.append("-");
        }
        return leZ.toString();
    }
    
    /** Creates and returns string representing state of this board with last played move marked by additional mark.
     * 
     *@param highlightActive - if true then elements belonging to active area of the board are highlighted.
     *@param showActive - if true then elements belonging to active area of the board are shown with indicator.
     *@param showSelection - if true then selected points are marked.
     * @param lastMove - position of current move on this board for which mark must be set.
     * @return console presentation of this board object state.
     */
    public String printBoard(boolean highlightActive, boolean showActive, boolean showSelection, BoardPosition lastMove){
        final String NOT_MOVE = ".";
        final String BLACK = "x";
        final String WHITE = "o";
        final String LAST_WHITE = "O";
        final String LAST_BLACK = "X";
        final String UNKNOWN = "?";
        final String ZERO = ",";
        final String pointSelected = "!";
        final String pointNotSelected = " ";
        
        StringBuilder res = new StringBuilder();
        res.append("board:").append(sizeX).append(" ").append(sizeY).append(" ").append(getClass().getName()).append(" ").append(boardDescription()).append("\n");
        String leZ = letterCoordinates(showActive? 5 : 2) + "\n";
        if(showActive){ leZ = "---" + leZ; }
        res.append(leZ);
        String moveRep;
        int color, activity;
        // Rows run over y and columns over x, so each printed line is one row, ending with "* "
        // and its y index.
        for(int y = 0; y < sizeY; y++){
            for(int x = 0; x < sizeX; x++){
                moveRep = NOT_MOVE;
                color = getMoveColor(x, y);
                activity = getActiveStatus(x, y);
                if(showActive){
                   res.append(String.format("%3d", activity));
                }
                if((highlightActive && activity > 0) ||
                        (lastMove != null && lastMove.getX() == x && lastMove.getY() == y)){//print highlighted or last move mark
                    // An empty highlighted or last-move point prints as "," to stand apart from a
                    // plain ".".
                    moveRep = (color == 0)? ZERO : (color == 1)? LAST_BLACK : (color ==2)? LAST_WHITE : UNKNOWN;
                }else{
                    moveRep = (color == 0)? NOT_MOVE : (color == 1)? BLACK : (color ==2)? WHITE : UNKNOWN;
                }
                res.append(moveRep);
                if(showSelection && isSelected(x, y))
                    res.append(pointSelected);
                else
                    res.append(pointNotSelected);
                
            }
            res.append("* ").append(y).append("\n");
        }
        res.append(leZ);
        return res.toString();
    }



//====================================================================================
//========================== Transformations methods =================================
    
/**
 * Rotated modification of this board.
 */
    class RotatedBoard extends AbstractBoard{
        
        /**
         * When sourceBoard is set the view is masked: active status comes from sourceBoard without
         * transformation, and selection marks points whose rotated color differs from sourceBoard.
         */
        private AbstractBoard sourceBoard;
        private BoardTransform t;
        /**
         * Scratch lines for the masked getSelectedLine, shared by every call, which is why that
         * method is synchronized.
         */
        private byte[] u1,u2,u3;

        RotatedBoard(BoardTransform boardTransform){
            this(null,boardTransform);
        }

        RotatedBoard(AbstractBoard sourceBoard, BoardTransform boardTransform){
            this.sourceBoard = sourceBoard;
            this.t = boardTransform;
            // Swapping axes also swaps the view's sizes, so a 19 by 13 board gives a 13 by 19
            // view.
            if(boardTransform.invertXY){
                sizeX = AbstractBoard.this.getYSize();
                sizeY = AbstractBoard.this.getXSize();
            }else{
                sizeX = AbstractBoard.this.getXSize();
                sizeY = AbstractBoard.this.getYSize();
            }
            if(this.sourceBoard != null){
                u1 = new byte[Math.max(Math.max(sizeX, sizeY), Math.max(this.sourceBoard.getYSize(),this.sourceBoard.getXSize()))];
                u2 = new byte[Math.max(u1.length, Math.max(this.sourceBoard.getYSize(),this.sourceBoard.getXSize()))];
                u3 = new byte[u2.length];
            }
        }

        @Override
        public int getActiveStatus(int x, int y){
            if(sourceBoard != null){
                // Points beyond either board read as inactive, so a source of another size cannot
                // be read out of range.
                if(x >= getXSize() || y >= getYSize()|| x >= sourceBoard.getXSize() || y >= sourceBoard.getYSize())
                    return 0;
                return sourceBoard.getActiveStatus(x, y);
            }
            
            int ox , oy;
            // A point maps back as ox = mX * x + offsetX. With mX = -1 and offsetX = 18 on a
            // 19-wide board, x = 0 reads column 18. The checks use this view's sizes, which match
            // the outer axes that ox and oy index after any swap.
            if( (ox = t.mX * x + t.offsetX) < 0 || (oy = t.mY * y + t.offsetY) < 0 ||  ox >= sizeX ||  oy >= sizeY)
                return 0;
            return t.invertXY? AbstractBoard.this.getActiveStatus(oy, ox) :
                AbstractBoard.this.getActiveStatus(ox, oy);
        }

        @Override
        public int getMoveColor(int x, int y){
            int ox , oy;
            if( (ox = t.mX * x + t.offsetX) < 0 || (oy = t.mY * y + t.offsetY) < 0 || ox >= sizeX || oy >= sizeY)
                return 0;
            int c = t.invertXY? AbstractBoard.this.getMoveColor(oy, ox) : AbstractBoard.this.getMoveColor(ox, oy);
            // The transform can swap black and white, so a color-inverted rotation hashes and
            // compares as the opposite side.
            return t.invertColor? AbstractBoard.getAlterColor(c) : c;
        }

        @Override
        public long getMoveHashValue(int moveColor, int moveX, int moveY){
            int ox , oy;
            if( (ox = t.mX * moveX + t.offsetX) < 0 || (oy = t.mY * moveY + t.offsetY) < 0 || ox >= sizeX || oy >= sizeY)
                return 0;
            if(t.invertColor)
                moveColor = AbstractBoard.getAlterColor(moveColor);
            return t.invertXY? AbstractBoard.this.getMoveHashValue(moveColor, oy, ox)
                : AbstractBoard.this.getMoveHashValue(moveColor, ox, oy);
        }
        
        @Override
        public BoardArea getActiveBounds(){
            if(sourceBoard != null){
                BoardArea bounds = sourceBoard.getActiveBounds();
                return bounds == null? null : bounds.intersection(BoardArea.getArea(this));
            }
            BoardArea a = AbstractBoard.this.getActiveBounds();
            if(a == null)
                return null;
            // With a negative multiplier the mapped low coordinate exceeds the mapped high one;
            // both are passed to BoardArea.getArea in that order.
            int mappedLowX = t.mX * a.getLowX() + t.offsetX, mappedLowY = t.mY * a.getLowY() + t.offsetY,
                    mappedHighX = t.mX * a.getHighX() + t.offsetX, mappedHighY = t.mY * a.getHighY() + t.offsetY;
            if(t.invertXY){
                int lt = mappedLowY; mappedLowY = mappedLowX; mappedLowX = lt;
                lt = mappedHighY; mappedHighY = mappedHighX; mappedHighX = lt;
            }

            return BoardArea.getArea(mappedLowX, mappedLowY, mappedHighX, mappedHighY);
        }

        @Override
        public void getActiveLine(byte[] b, boolean vlinear, int i, boolean u, int fromIndex){
            if(sourceBoard != null){
                if(sizeX == sourceBoard.getXSize() && sizeY == sourceBoard.getYSize())
                    sourceBoard.getActiveLine(b, vlinear, i, u, fromIndex);
                else{
                    // i lies outside this view on a source of another size, so the whole line
                    // reads inactive.
                    if(i >= (vlinear? sizeX : sizeY))
                        Arrays.fill(b, (byte)0);
                    else{
                        sourceBoard.getActiveLine(b, vlinear, i, u, fromIndex);
                        int delta = (u)? -1 : 1;
                        int maxIndex = vlinear? sizeY : sizeX;
                        for(int k = 0; k < b.length; k++, fromIndex +=  delta){
                            // Clears entries that the larger source board filled beyond this
                            // view's extent.
                            if(fromIndex < 0 || fromIndex >= maxIndex) 
                                b[k] = 0;
                        }
                    }
                }
                return;
            }
            if(vlinear){
                // A column of the view maps to a row of this board when axes are swapped, and the
                // reading direction flips when the multiplier along the line is negative.
                AbstractBoard.this.getActiveLine(b, vlinear ^ t.invertXY, i * t.mX + t.offsetX,
                        u ^ (t.mY < 0), t.mY * fromIndex + t.offsetY);
            }else{
                AbstractBoard.this.getActiveLine(b, vlinear ^ t.invertXY, i * t.mY + t.offsetY,
                        u ^ (t.mX < 0), t.mX * fromIndex + t.offsetX);
            }
        }
        
        @Override
        public void getMoveLine(byte[] b, boolean vlinear, int i, boolean u, int fromIndex){
            if(vlinear){
                AbstractBoard.this.getMoveLine(b, vlinear ^ t.invertXY, i * t.mX + t.offsetX,
                        u ^ (t.mY < 0), t.mY * fromIndex + t.offsetY);
            }else{
                AbstractBoard.this.getMoveLine(b, vlinear ^ t.invertXY, i * t.mY + t.offsetY,
                        u ^ (t.mX < 0), t.mX * fromIndex + t.offsetX);
            }
            // Colors are swapped after reading the line; empty entries stay 0.
            if(t.invertColor){
                for(int k = 0; k < b.length; k++)
                    if(b[k] > 0)
                        b[k] = (byte) AbstractBoard.getAlterColor(b[k]);
            }

        }
        
        @Override
        public synchronized void getSelectedLine(boolean[] b, boolean vlinear, int i, boolean u, int fromIndex){
            if(sourceBoard != null){
                getMoveLine(u1, vlinear, i, u, fromIndex);
                sourceBoard.getMoveLine(u2, vlinear, i, u, fromIndex);
                sourceBoard.getActiveLine(u3, vlinear, i, u, fromIndex);
                for(int k = 0; k < b.length; k++)
                    b[k] = k < u2.length && u3[k] > SELECTED_TRESHOLD && u1[k] != u2[k];
                return;
            }
            if(vlinear){
                AbstractBoard.this.getSelectedLine(b, vlinear ^ t.invertXY, i * t.mX + t.offsetX,
                        u ^ (t.mY < 0), t.mY * fromIndex + t.offsetY);
            }else{
                AbstractBoard.this.getSelectedLine(b, vlinear ^ t.invertXY, i * t.mY + t.offsetY,
                        u ^ (t.mX < 0), t.mX * fromIndex + t.offsetX);
            }
        }


        
        @Override
        public boolean isSelected(int x, int y){
            if(sourceBoard != null){
                // Unlike getSelectedLine, any non-zero status here allows a point to be selected,
                // not only statuses above SELECTED_TRESHOLD.
                return getActiveStatus(x, y) != 0 ? getMoveColor(x, y) != sourceBoard.getMoveColor(x, y) : false;
            }
            int ox , oy;
            if( (ox = t.mX * x + t.offsetX) < 0 || (oy = t.mY * y + t.offsetY) < 0 || ox >= sizeX || oy >= sizeY)
                return false;
            return t.invertXY? AbstractBoard.this.isSelected(oy, ox) :
                AbstractBoard.this.isSelected(ox, oy);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: boards that are equal have the same sizes, active points and
            // moves there, so they give the same hash.
            return activeMoveHash();
        }

        /**
         * Checks if <b>this</b> board has the same moves as <b>obj</b> board within same active
         * positions area. The boards are equal if they have equal active area bounds, same sizes and moves within this
         * active area bounds. If boards have no active area then moves within whole board area are compared.
         *
         */
        @Override
        public boolean equals(Object obj) {
            return activeMovesEqual(obj);
        }
    }





}
