/*
 * Trie node that maps int symbols from KeyType.keyAt to child nodes in a SparseArray and stores a
 * KeyType at the node where a key ends.
 */
package unnamed;

import android.util.SparseArray;

public final class TrieNode {
    public final SparseArray children;
    public KeyType value;

    public TrieNode(int initialCapacity) {
        this.children = new SparseArray<>(initialCapacity);
    }

    /**
     * Recurses from position depth through maxDepth inclusive, reusing or creating children; with
     * depth 0 and maxDepth 2, three levels are walked and the symbol replaces any value at the
     * third.
     */
    public final void insert(KeyType symbol, int depth, int maxDepth) {
        KeyType s = symbol;
        int current = depth;
        int last = maxDepth;
        TrieNode child = (TrieNode) this.children.get(s.keyAt(current));
        if (child == null) {
            child = new TrieNode(1);
            this.children.put(s.keyAt(current), child);
        }
        if (last > current) {
            child.insert(s, current + 1, last);
        } else {
            child.value = s;
        }
    }
}
