package cinnamon.shaded.datastructure;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Lists {
  private Lists() {}

  /**
   * Every item once, each after the items whose class name it lists as a dependency. Otherwise the
   * given order stays. A name that matches no item is ignored.
   */
  public static <T> List<T> topologicalSortByClassName(List<T> items, Function<? super T, List<String>> dependencies) {
    final List<T> sorted = new ArrayList<>(items.size());
    final Map<T, Boolean> visited = new IdentityHashMap<>();
    for (T item : items) {
      visit(item, items, dependencies, visited, sorted);
    }
    return sorted;
  }

  private static <T> void visit(T item, List<T> items, Function<? super T, List<String>> dependencies, Map<T, Boolean> visited, List<T> sorted) {
    if ( visited.put(item, Boolean.TRUE) != null ) {
      return;
    }
    for (String className : dependencies.apply(item)) {
      for (T other : items) {
        if ( other.getClass().getName().equals(className) ) {
          visit(other, items, dependencies, visited, sorted);
        }
      }
    }
    sorted.add(item);
  }
}
