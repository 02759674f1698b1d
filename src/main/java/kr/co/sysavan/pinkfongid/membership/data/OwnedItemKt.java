/*
 * Static helpers over lists of OwnedItem: one gathers every item id, including ids bundled inside
 * items, into a list without duplicates, and the other keeps only the items that still grant
 * access.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class OwnedItemKt {
    /**
     * The flatten list contains item ids regardless of its active status.
     */
    public static final List<String> flattenIncludedIds(List<OwnedItem> list) {
        // Each item contributes its included ids followed by its own id, and a null included list
        // counts as empty.
        List<List<String>> idLists = new ArrayList<>(list.size());
        for (OwnedItem item : list) {
            List<String> included = item.getIncluded();
            if (included == null) {
                included = Collections.emptyList();
            }
            List<String> ids = new ArrayList<>(included.size() + 1);
            ids.addAll(included);
            ids.add(item.getId());
            idLists.add(ids);
        }
        List<String> flattened = new ArrayList<>();
        for (List<String> ids : idLists) {
            flattened.addAll(ids);
        }
        // LinkedHashSet drops repeats while keeping first-seen order, so items A with [x, y] and B
        // with [x] give [x, y, A, B].
        return new ArrayList<>(new LinkedHashSet<>(flattened));
    }

    public static final List<OwnedItem> filterActive(List<OwnedItem> list) {
        List<OwnedItem> result = new ArrayList<>();
        for (OwnedItem item : list) {
            // Input order is kept, and items that fail are simply left out.
            if (item.isActive() || item.isNcItem()) {
                result.add(item);
            }
        }
        return result;
    }
}
