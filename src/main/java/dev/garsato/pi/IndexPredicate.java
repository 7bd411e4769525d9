/*
 * Tests whether the item the holder has at call time matches the stored index, according to the
 * checker.
 */
package dev.garsato.pi;

public final class IndexPredicate implements Predicate {
    public final ItemChecker checker;
    public final ItemHolder holder;
    public final int index;

    public IndexPredicate(ItemChecker checker, ItemHolder holder, int index) {
        this.checker = checker;
        this.holder = holder;
        this.index = index;
    }

    @Override
    public final boolean test() {
        // Reads holder.item again on every call, so later tests see a changed item. The cast
        // throws if the item is not an Item.
        Item item = (Item) holder.item;
        int i = index;
        return checker.matches(item, i);
    }
}
