/*
 * Checks three library pieces under Robolectric: how TrieNode stores keys level by level, that
 * ErrorEncoder rejects a Message while the registry holds three Message entries, and that
 * Painter.EMPTY ignores every call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    static KeyType key(String text) {
        // Each key yields its character at a given level by reading the text directly.
        return text::charAt;
    }

    @Test
    public void trieSharesPrefixesAndStoresKeysAtTheLastLevel() {
        TrieNode root = new TrieNode(4);
        KeyType abc = key("abc");
        KeyType abd = key("abd");
        // Levels 0 to 2 take 'a', 'b' and 'c', so only the third-level node holds the key.
        root.insert(abc, 0, 2);
        root.insert(abd, 0, 2);
        assertEquals(1, root.children.size());
        TrieNode b = root.children.get('a').children.get('b');
        assertEquals(2, b.children.size());
        assertSame(abc, b.children.get('c').value);
        assertSame(abd, b.children.get('d').value);
        assertNull(b.value);

        KeyType again = key("abc");
        // Inserting an equal text again replaces the stored key object, which assertSame checks by
        // identity.
        root.insert(again, 0, 2);
        assertSame(again, b.children.get('c').value);
    }

    @Test
    public void errorEncoderRegistersMessagesAndRejectsEveryModel() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ErrorEncoder.INSTANCE.encode(new Message(), null));
        assertTrue(e.getMessage().contains(Message.class.getName()));
        // Expects three static entries whose tags run 1, 2, 3, so i + 1 matches each position.
        List<Registry.Entry> entries = Registry.entries;
        assertEquals(3, entries.size());
        for (int i = 0; i < 3; i++) {
            assertSame(Message.class, entries.get(i).type);
            assertEquals(i + 1, entries.get(i).descriptor.tag);
            assertSame(Priority.DEFAULT, entries.get(i).descriptor.priority);
        }
    }

    @Test
    public void emptyPainterDoesNothing() {
        Painter painter = Painter.EMPTY;
        painter.onEvent(new Event());
        painter.beginPath();
        painter.setOptions(new Options());
        painter.setBrush(new Brush());
        painter.setAlpha(128);
        painter.flush();
        // Even after setBrush, the brush stays null, yet every create method still returns an
        // object.
        assertNull(painter.getBrush());
        assertNotNull(painter.createRadius(2f));
        assertNotNull(painter.createStroke(1f));
        assertNotNull(painter.createFill(new Point()));
        assertNotNull(painter.createVisibility(true));
    }
}
