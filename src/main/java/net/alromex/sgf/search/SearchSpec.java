package net.alromex.sgf.search;

import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.TextSearchCondition;

/**
 * Encapsulates spec values which are used for parametering a current search query.
 * 
 * Techically, there is no difference between e.g. contradicting queries using the
 * same board position, but for caching, we need to distinguish those cases.
 */
public class SearchSpec {
   /**
    * All three fields take part in equals and hashCode, so a spec can serve as a cache key.
    */
   protected final SearchPatternBoard pattern;
   protected final TextSearchCondition condition;
   protected final SearchParams params;
   
   public SearchSpec(
            SearchPatternBoard pattern, 
            TextSearchCondition condition,
            SearchParams params
   ) {
      this.pattern = pattern;
      this.condition = condition;
      this.params = params;
   }
   
   @Override
   public boolean equals(Object o) {
      if (!(o instanceof SearchSpec)) {
         return false;
      }
      SearchSpec o2 = (SearchSpec) o;

      // params is used without a null check, so equals and hashCode need non-null params.
      if (!getParams().equals(o2.getParams())) {
         return false;
      }
      if (condition == null ? o2.getCondition() != null
               : !condition.equals(o2.getCondition())) 
      {
         return false;
      }
      SearchPatternBoard p1 = pattern;
      SearchPatternBoard p2 = o2.getPattern();
      if (p1 == null) {
         return p2 == null;
      }
      return p1.equals(p2);
   }
   
   @Override
   public int hashCode() {
      // A null pattern or condition hashes to a fixed constant, matching equals, which treats two
      // nulls as equal.
      int result = (pattern != null ? pattern.hashCode() : 987) * 17 
               + getParams().hashCode();
      result = result * 17 + (condition != null ? condition.hashCode() : 765);
      return result;
   }

   public TextSearchCondition getCondition() {
      return condition;
   }

   public SearchParams getParams() {
      return params;
   }

   public SearchPatternBoard getPattern() {
      return pattern;
   }
}
