/*
 * Immutable search settings: result type, continuation depth bounds, sort order, SGF type set and
 * collection set. Builder gathers values through setters or seeds them from an existing instance
 * with copyFrom. build passes them to the full constructor, which normalizes them.
 */
package net.alromex.protocols.json.search;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import net.alromex.util.NoObfuscation;

/**
 * Parameters for search.
 */
@EqualsAndHashCode
@ToString
public class SearchParams implements NoObfuscation {

  /**
   * Values for resultType; the no-arg constructor uses positions.
   */
  public static final int SEARCH_RESULT_POSITIONS = 0;
  public static final int SEARCH_RESULT_GAMES = 1;

  public static final String SGF_TYPE_MISC = "MISC";
  public static final String SGF_TYPE_PRO = "PRO";
  public static final String SGF_TYPE_AMA = "AMA";
  public static final String SGF_TYPE_AMA_STRONG = "AMASTRONG";
  public static final String SGF_TYPE_TSUMEGO = "TSUMEGO";

  public static final String COLLECTION_PUBLIC = "DB-PUBLIC";

  public static final String SGF_SOURCE_LOCAL = "LOCAL";
  public static final String SGF_SOURCE_NET = "NET";

  private final int resultType;
  private final int contDepth;
  private final int contDepthMax;

  private final SearchGameSortOrder sorting;
  private final Set<String> sgfType;
  // JSON
  private final Set<String> coll;

  /**
   * A stored null is reported as SORTING_DEFAULT, so this getter never returns null.
   */
  public SearchGameSortOrder getSorting() {
    return sorting == null ? SearchGameSortOrder.SORTING_DEFAULT : sorting;
  }

  public static class Builder {
    private int resultType;

    private int contDepth;
    private int contDepthMax;

    private SearchGameSortOrder sorting;
    private Set<String> src;
    private Set<String> coll;

    /**
     * A null argument leaves the builder unchanged. The sets copied in are the read-only views
     * from the getters; build hands them to the constructor, which keeps sgfType as given and
     * copies collections.
     */
    public void copyFrom(SearchParams sp) {
      if(sp == null) return;
      resultType = sp.getResultType();
      src = sp.getSgfType();
      coll = sp.getCollections();
      contDepth = sp.getContinuationDepth();
      contDepthMax = sp.getContinuationDepthMax();
      sorting = sp.getSorting();
    }

    public SearchParams build() {
      return new SearchParams(resultType, contDepth, contDepthMax, src, coll,
                              sorting);
    }

    public void setCollections(Set<String> coll) {
      this.coll = coll;
    }

    public void setContinuationDepth(int contDepth) {
      this.contDepth = contDepth;
    }

    public void setContinuationDepthMax(int contDepthMax) {
      this.contDepthMax = contDepthMax;
    }

    public void setResultType(int resultType) {
      this.resultType = resultType;
    }

    public void setSgfType(Set<String> src) {
      this.src = src;
    }

    public void setSorting(SearchGameSortOrder sorting) {
      this.sorting = sorting;
    }
  }

  public SearchParams() {
    this(SEARCH_RESULT_POSITIONS, 0, 0, null, null, null);
  }

  public SearchParams(int resultType, int contDepth, int maxDepth,
                      Set<String> sgfType, Set<String> collections,
                      SearchGameSortOrder sorting) {
    this.resultType = resultType;

    this.contDepth = contDepth;

    // Max depth is raised to at least contDepth, e.g. contDepth 5 with maxDepth 3 stores 5.
    this.contDepthMax = Math.max(maxDepth, contDepth);

    // A default order is stored as null, so the generated equals and hashCode treat an explicit
    // default and no sorting alike.
    this.sorting = (sorting == null || sorting.isDefault()) ? null : sorting;

    // A null type set becomes an empty set, and a given set is kept without copying, so later
    // changes by the caller show through.
    this.sgfType = sgfType == null ? Collections.emptySet() : sgfType;

    if(collections == null) this.coll = Collections.emptySet();
    else {
      // Collections are copied into a LinkedHashSet, which keeps the caller's order and breaks the
      // link to the caller's set.
      LinkedHashSet<String> _coll = new LinkedHashSet<String>(collections);
      this.coll = _coll;
    }
  }

  public Set<String> getCollections() {
    // Returns a read-only view; Builder.copyFrom stores such views.
    return Collections.unmodifiableSet(coll);
  }

  public int getContinuationDepth() {
    return contDepth;
  }

  public int getContinuationDepthMax() {
    return contDepthMax;
  }

  public int getResultType() {
    return resultType;
  }

  public Set<String> getSgfType() {
    return Collections.unmodifiableSet(sgfType);
  }
}
