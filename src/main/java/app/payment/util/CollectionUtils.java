/*
 * Treats a null collection the same as an empty one.
 */
package app.payment.util;

import java.util.Collection;

public final class CollectionUtils {
    public static boolean isNullOrEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }
}
