/*
 * Checks the bytes VList writes for a Unicode server with latin1 locale against fixed tables, and
 * checks that a VList built over those bytes reads back each value in order.
 */
package com.selberix.xep.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class VListTest {

  @Test
  void knownListsHaveFixedBytesAndReadBack() {
    VList list = new VList(true, "latin1");
    char[] longText = new char[300];
    Arrays.fill(longText, 'x');
    list.append("ab");
    list.append("");
    list.append((Object) null);
    list.append(0);
    list.append(-300);
    list.append(1L << 32);
    list.append(1.5);
    list.append(new String(longText));
    byte[] bytes = list.copyData();
    long bits = Double.doubleToLongBits(1.5);
    // The eight bytes of 1.5 are laid out low byte first, as the shifts show.
    byte[] expected = {4, 1, 'a', 'b', 2, 1, 1, 2, 4, 4, 5, (byte) 0xD4, (byte) 0xFE, 7, 4, 0, 0, 0, 0, 1,
        10, 8, (byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24), (byte) (bits >> 32),
        (byte) (bits >> 40), (byte) (bits >> 48), (byte) (bits >> 56), 0, 44, 1, 0, 0, 1};
    assertArrayEquals(expected, Arrays.copyOf(bytes, expected.length));
    // The 300 'x' characters follow the fixed prefix as one byte each.
    assertEquals(expected.length + 300, bytes.length);

    VList read = new VList(bytes, true, "latin1");
    assertEquals("ab", read.getObject());
    assertEquals("", read.getObject());
    assertNull(read.getObject());
    // assertEquals on an Object uses equals, so 0 and -300 must come back as Integer, and 1L << 32
    // as Long.
    assertEquals(0, read.getObject());
    assertEquals(-300, read.getObject());
    assertEquals(1L << 32, read.getObject());
    assertEquals(1.5, read.getObject());
    assertEquals(new String(longText), read.getString());
    // All eight appended items have been consumed.
    assertTrue(read.atEnd());
  }

  @Test
  void wideCharactersGoAsUtf16OnAUnicodeServer() {
    VList list = new VList(true, "latin1");
    list.append("a\u03a9");
    // Because of the character above 0xFF, each char is stored as two bytes, low byte first: 'a',
    // 0, then 0xA9, 0x03.
    assertArrayEquals(new byte[] {6, 2, 'a', 0, (byte) 0xA9, 3}, list.copyData());
    assertEquals("a\u03a9", new VList(list.copyData(), true, "latin1").getString());
  }
}
