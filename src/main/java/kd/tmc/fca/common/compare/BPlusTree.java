/*
 * Ordered multimap kept as a B+ tree. Leaves hold sorted keys, each with a list of values, and are
 * chained by next for in-order traversal; inner nodes hold separator keys that route the descent.
 * Inserts descend by binary search. A node with more than four keys splits in half and returns the
 * separator and new right node to its parent, and a split that reaches the root adds a new root
 * one level up. No removal is offered.
 */
package kd.tmc.fca.common.compare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * B+ 树：键有序存于叶子节点，叶子节点相连；同一键可插入多个值，查找返回该键的全部值。
 *
 * @param <K> 键
 * @param <V> 值
 */
public class BPlusTree<K extends Comparable<K>, V> {

    /** 每个节点最多的键数，超出即分裂。 */
    private static final int MAX_KEYS = 4;

    /**
     * Starts as a single leaf and gains a level only when the root splits.
     */
    private Node<K, V> root = new Leaf<>();

    /**
     * This stays the leftmost leaf, because a split keeps the lower half in the existing node;
     * forEach starts here.
     */
    private Leaf<K, V> firstLeaf = (Leaf<K, V>) root;

    /** 插入键值；键已存在时追加到该键的值列表。 */
    public void insert(K key, V value) {
        // A non-null split means the old root overflowed. The new root holds one separator with
        // the old root and the new right node as children.
        Split<K, V> split = root.insert(key, value);
        if (split != null) {
            Inner<K, V> newRoot = new Inner<>();
            newRoot.keys.add(split.key);
            newRoot.children.add(root);
            newRoot.children.add(split.right);
            root = newRoot;
        }
    }

    /** 该键的全部值，无则为空列表。 */
    public List<V> search(K key) {
        // A null key returns empty instead of reaching compareTo in binarySearch.
        if (key == null) {
            return Collections.emptyList();
        }
        return root.search(key);
    }

    /** 按键的顺序遍历全部键值。 */
    public void forEach(BiConsumer<K, V> action) {
        // The leaf chain is walked from the first leaf; each key's values come out in insertion
        // order.
        for (Leaf<K, V> leaf = firstLeaf; leaf != null; leaf = leaf.next) {
            for (int i = 0; i < leaf.keys.size(); i++) {
                K key = leaf.keys.get(i);
                leaf.values.get(i).forEach(value -> action.accept(key, value));
            }
        }
    }

    /** 节点分裂的结果：上移的分隔键及新的右节点。 */
    private static class Split<K extends Comparable<K>, V> {
        private final K key;
        private final Node<K, V> right;

        Split(K key, Node<K, V> right) {
            this.key = key;
            this.right = right;
        }
    }

    private abstract static class Node<K extends Comparable<K>, V> {
        final List<K> keys = new ArrayList<>();

        abstract Split<K, V> insert(K key, V value);

        abstract List<V> search(K key);
    }

    private static class Leaf<K extends Comparable<K>, V> extends Node<K, V> {
        final List<List<V>> values = new ArrayList<>();
        Leaf<K, V> next;

        @Override
        Split<K, V> insert(K key, V value) {
            // Example: keys [10, 20] and new key 15 give -2, so the insert index is 1.
            int index = Collections.binarySearch(keys, key);
            if (index >= 0) {
                values.get(index).add(value);
                return null;
            }
            index = -index - 1;
            keys.add(index, key);
            List<V> list = new ArrayList<>(1);
            list.add(value);
            values.add(index, list);
            // Example: inserting 5 into [1, 2, 3, 4] gives five keys and middle 2. The left keeps
            // [1, 2], the right takes [3, 4, 5], and 3 is copied up while staying in the right
            // leaf.
            if (keys.size() <= MAX_KEYS) {
                return null;
            }
            int middle = keys.size() / 2;
            Leaf<K, V> right = new Leaf<>();
            // The copies are taken before the subList views are cleared below.
            right.keys.addAll(keys.subList(middle, keys.size()));
            right.values.addAll(values.subList(middle, values.size()));
            keys.subList(middle, keys.size()).clear();
            values.subList(middle, values.size()).clear();
            // The new leaf is linked between this leaf and its old successor to keep the chain
            // ordered.
            right.next = next;
            next = right;
            return new Split<>(right.keys.get(0), right);
        }

        @Override
        List<V> search(K key) {
            int index = Collections.binarySearch(keys, key);
            // A copy is returned so callers cannot change the stored list.
            return index >= 0 ? new ArrayList<>(values.get(index)) : Collections.emptyList();
        }
    }

    private static class Inner<K extends Comparable<K>, V> extends Node<K, V> {
        final List<Node<K, V>> children = new ArrayList<>();

        /**
         * An equal key goes right, since a leaf split copies up the right leaf's first key.
         * Example: keys [10, 20] send 20 to child 2, 15 to child 1 and 5 to child 0.
         */
        private int childIndex(K key) {
            int index = Collections.binarySearch(keys, key);
            return index >= 0 ? index + 1 : -index - 1;
        }

        @Override
        Split<K, V> insert(K key, V value) {
            int index = childIndex(key);
            Split<K, V> split = children.get(index).insert(key, value);
            if (split == null) {
                return null;
            }
            // The separator goes in at the child's index and the new node just after that child,
            // so keys[i] stays between children i and i+1.
            keys.add(index, split.key);
            children.add(index + 1, split.right);
            if (keys.size() <= MAX_KEYS) {
                return null;
            }
            // Unlike in a leaf, the middle key moves up and stays in neither half. Example: keys
            // k0 to k4 with six children give middle 2. The left keeps k0, k1 and children 0 to 2,
            // the right gets k3, k4 and children 3 to 5, and k2 goes up.
            int middle = keys.size() / 2;
            Inner<K, V> right = new Inner<>();
            K separator = keys.get(middle);
            right.keys.addAll(keys.subList(middle + 1, keys.size()));
            right.children.addAll(children.subList(middle + 1, children.size()));
            keys.subList(middle, keys.size()).clear();
            children.subList(middle + 1, children.size()).clear();
            return new Split<>(separator, right);
        }

        @Override
        List<V> search(K key) {
            return children.get(childIndex(key)).search(key);
        }
    }
}
