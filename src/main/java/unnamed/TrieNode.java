/*
 * Trie node that maps int symbols from KeyType.keyAt to child nodes in a SparseArray and stores a
 * KeyType at the node where a key ends.
 */
package unnamed;

import android.util.SparseArray;

public final class TrieNode {
    public final SparseArray<TrieNode> children;
    public KeyType value;

    public TrieNode(int initialCapacity) {
        this.children = new SparseArray<>(initialCapacity);
    }

    /**
     * Recurses from position depth through maxDepth inclusive, reusing or creating children; with
     * depth 0 and maxDepth 2, three levels are walked and the key replaces any value at the third.
     */
    public final void insert(KeyType key, int depth, int maxDepth) {
        TrieNode child = this.children.get(key.keyAt(depth));
        if (child == null) {
            child = new TrieNode(1);
            this.children.put(key.keyAt(depth), child);
        }
        if (maxDepth > depth) {
            child.insert(key, depth + 1, maxDepth);
        } else {
            child.value = key;
        }
    }
}
