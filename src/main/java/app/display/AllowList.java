/*
 * Keeps two process-wide static lists, one of integer pairs and one of strings, that callers
 * append to and query by value. Lookups scan the whole list, duplicates are kept, and nothing is
 * ever removed.
 */
package app.display;

import java.util.ArrayList;

public abstract class AllowList {
    public static ArrayList<int[]> pairs = new ArrayList<>();
    public static ArrayList<String> names = new ArrayList<>();

    public static void addPair(int first, int second) {
        pairs.add(new int[]{first, second});
    }

    public static boolean containsPair(int first, int second) {
        boolean found = false;
        for (int[] pair : pairs) {
            // An entry with fewer than two elements never matches. The loop checks every entry
            // even after a match, unlike containsName, which stops at the first match.
            boolean available = pair.length >= 2 && pair[0] == first && pair[1] == second;
            if (available) found = true;
        }
        return found;
    }

    public static void addName(String name) {
        names.add(name);
    }

    public static boolean containsName(String name) {
        boolean found = false;
        for (String item : names) {
            if (item.equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

}
