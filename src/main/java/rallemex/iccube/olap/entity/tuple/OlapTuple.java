/*
 * Holds an unmodifiable list of member names and prints them joined by single spaces.
 */
package rallemex.iccube.olap.entity.tuple;

import java.util.List;

/**
 * One tuple of members.
 */
public final class OlapTuple {
   private final List<String> members;

   public OlapTuple(String... members) {
      this.members = List.of(members);
   }

   @Override public String toString() {
      return String.join(" ", members);
   }
}
