package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListUtil {
    private ListUtil() {
    }

    /** A fixed-size list of the elements, nulls included. */
    public static List<Object> listOf(Object... elements) {
        return Arrays.asList(elements);
    }
}
