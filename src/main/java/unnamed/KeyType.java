/*
 * A key that TrieNode stores: the symbol at each position.
 */
package unnamed;

public interface KeyType {
    int keyAt(int index);
}
