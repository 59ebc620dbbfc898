/*
 * A search specification that can be parcelled and linked to a parent spec, plus a builder that
 * makes a new node from an existing one with a changed board, area or limits. writeToParcel writes
 * a version int, then the params, condition and pattern as JSON strings (an empty string for an
 * absent condition or pattern), then a parent flag followed by the parent itself. CREATOR reads
 * these back in the same order. The builder collects fields through fromSearchNode and the
 * setters, and build wraps the pattern fields in a new SearchPatternBoard.
 */
package net.alromex.android.search;

import android.os.Parcel;
import android.os.Parcelable;

import go.board.SelectionBoard;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.SearchPattern;
import net.alromex.protocols.json.search.TextSearchCondition;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.search.SearchSpec;
import net.alromex.util.GsonHelpers;

public class SearchNode extends SearchSpec
     implements Parcelable
{

  /**
   * Null for a root node; getRoot follows these links upward.
   */
  private final SearchNode parent;

  public SearchNode(SearchNode parent,
                    SearchPatternBoard pattern,
                    TextSearchCondition condition,
                    SearchParams params) {
    super(pattern, condition, params);
    this.parent = parent;
  }

  public SearchNode(SearchPatternBoard pattern,
                    TextSearchCondition condition,
                    SearchParams params) {
    super(pattern, condition, params);
    this.parent = null;
  }

  /**
   * Returns this when there is no parent, otherwise the last ancestor reached by following parent
   * links.
   */
  public SearchNode getRoot() {
    SearchNode node = this;
    while(node.getParent() != null) {
      node = node.getParent();
    }
    return node;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // version
    dest.writeInt(0);
    dest.writeString(GsonHelpers.toJson(params));
    // An empty string marks a missing condition; createFromParcel maps a zero-length string back
    // to null.
    dest.writeString(condition != null ? GsonHelpers.toJson(condition) : "");
    if(pattern != null) {
      // The board is wrapped in a SearchPattern before it is turned into JSON, and
      // createFromParcel unwraps it with getSearchPattern.
      SearchPattern searchPattern =
        new SearchPattern();
      searchPattern.setSearchPattern(pattern);
      dest.writeString(GsonHelpers.toJson(searchPattern));
    } else {
      dest.writeString("");
    }
    // Flag 1 tells the reader that a nested parent parcel follows, so a chain of ancestors is
    // written one inside another and the parcel grows with the chain length.
    dest.writeInt(parent != null ? 1 : 0);
    if(parent != null) {
      dest.writeParcelable(parent, 0);
    }
  }

  public static final Parcelable.Creator<SearchNode> CREATOR =
       new Parcelable.Creator<SearchNode>() {
         @Override
         public SearchNode createFromParcel(Parcel in) {
           // version
           in.readInt();
           // Fields must be read in exactly the order writeToParcel wrote them; the leading
           // version int is read and discarded.
           String paramsJson = in.readString();
           SearchParams params = GsonHelpers.fromJson(paramsJson, SearchParams.class);
           String conditionJson = in.readString();
           TextSearchCondition condition =
                conditionJson.length() > 0 ?
                GsonHelpers.fromJson(
                                conditionJson,
                                TextSearchCondition.class)
                : null;
           String patternJson = in.readString();
           SearchPatternBoard pattern =
                  patternJson.length() > 0 ?
                GsonHelpers.fromJson(patternJson,
                       SearchPattern.class).getSearchPattern()
                  : null;
           int parentFlag = in.readInt();
           SearchNode parent = parentFlag > 0 ?
              (SearchNode) in.readParcelable(SearchNode.class.getClassLoader()) : null;
           return new SearchNode(parent, pattern, condition, params);
         }

         @Override
         public SearchNode[] newArray(int size) {
           return new SearchNode[size];
         }
       };

  /**
   * Mutable collector of spec fields; colour alternation and must-fit default to true until
   * setBoard overwrites them from a board.
   */
  public static class SearchNodeBuilder {
    private SearchParams params;

    private TextSearchCondition condition;

    private SelectionBoard pattern;
    private SearchDeviation deviation;
    private boolean alterColors = true;
    private int matchLimit;
    private boolean patternMustFit = true;

    private BoardArea area;
    private int fixedSides;
    private SearchNode parent;

    /**
     * Takes the pattern, prefix, colour alternation, match limit, must-fit flag and fixed sides
     * from the board, but not the area, which comes only from setArea. A null board clears only
     * the pattern and leaves the other settings as they were.
     */
    public void setBoard(SearchPatternBoard board) {
      if(board != null) {
        SelectionBoard pattern = board.getPattern();
        this.pattern = pattern != null ? SelectionBoard.fromBoard(pattern)
                : null ;
        this.deviation = board.getPrefix();
        alterColors = board.isAlterColors();
        matchLimit = board.getMatchLimit();
        patternMustFit = board.isPatternMustFit();
        fixedSides = board.getFixedSides();
      } else {
        pattern = null;
      }
    }


    public void setArea(BoardArea area) {
      this.area = area;
    }

    public void setMatchLimit(int matchLimit) {
      this.matchLimit = matchLimit;
    }

    public void setFixedSides(int fixedSides) {
      this.fixedSides = fixedSides;
    }


    /**
     * With no pattern set, the node gets a null pattern board and the stored board settings are
     * ignored. The parent is set only through fromSearchNode.
     */
    SearchNode build() {
      SearchPatternBoard patternBoard = null;
      if(pattern != null) {
        SearchPatternBoard.Builder
                     searchPatternBuilder =
        new SearchPatternBoard.Builder();
        searchPatternBuilder.
             setBoard(pattern).
             setPrefix(deviation).
             setArea(area).
             setAlterColors(alterColors).
             setMatchLimit(matchLimit);
        searchPatternBuilder.
             setPatternMustFit(patternMustFit).
             setFixedSides(fixedSides);
        patternBoard = searchPatternBuilder.create();
      }
      return new SearchNode(parent, patternBoard, condition,
                params);
    }

    public void setParams(SearchParams params) {
      this.params = params;
    }

    public void setCondition(TextSearchCondition condition) {
      this.condition = condition;
    }

    /**
     * Copies the given node's parent rather than the node itself, so the built node hangs under
     * the same ancestor as the node it was built from. A node without a pattern leaves the
     * builder's board fields untouched.
     */
    public void fromSearchNode(SearchNode pattern) {
      parent = pattern.getParent();
      if(pattern.getPattern() != null) {
        setBoard(pattern.getPattern());
      }
      setCondition(pattern.getCondition());
      setParams(pattern.getParams());

    }
  }
  static SearchNodeBuilder newBuilder() {
    return new SearchNodeBuilder();
  }

  public SearchNode getParent() {
    return parent;
  }
}
