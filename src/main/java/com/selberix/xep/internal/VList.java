package com.selberix.xep.internal;

import java.nio.charset.Charset;

/**
 * The $list codec. Each element is its length, a type byte, then the data. The length counts itself and the type
 * byte; an element of 256 bytes or more starts with a zero byte followed by the 4-byte little-endian data length.
 * An undefined element (null) is the single byte 1, and an empty string is length 2 with no data.
 */
public final class VList {
  static final int STRING = 1, UNICODE = 2, POSITIVE = 4, NEGATIVE = 5, DOUBLE = 8;
  private static final Charset LATIN1 = Charset.forName("ISO-8859-1"), UTF16 = Charset.forName("UTF-16LE");

  private final boolean isUnicode;
  private final Charset charset;
  /**
   * getData exposes this array; only its first getLength() bytes are valid.
   */
  private byte[] buf = new byte[256];
  private int length;
  private byte[] aux;
  private int pos;
  // type, data offset and data length of the element last read by next()
  private int type, dataOffset, dataLength;

  public VList(boolean isUnicode, String locale) {
    this.isUnicode = isUnicode;
    // locale is a charset name; null or unsupported falls back to Latin-1.
    this.charset = locale != null && Charset.isSupported(locale) ? Charset.forName(locale) : LATIN1;
  }

  public VList(byte[] aux, boolean isUnicode, String locale) {
    this(isUnicode, locale);
    setAuxList(aux);
  }

  /** Makes aux the list that is read, from its first element. */
  public void setAuxList(byte[] aux) {
    this.aux = aux;
    pos = 0;
  }

  public void clear() {
    length = 0;
    aux = null;
    pos = 0;
  }

  public void append(String s) {
    if (s == null) {
      appendUndefined();
      return;
    }
    boolean wide = false;
    // UTF-16LE only when isUnicode and some character is above 255; otherwise charset encodes it,
    // replacing characters it cannot map.
    for (int i = 0; i < s.length() && !wide; i++) wide = s.charAt(i) > 255;
    byte[] data = s.getBytes(wide && isUnicode ? UTF16 : charset);
    appendElement(wide && isUnicode ? UNICODE : STRING, data, data.length);
  }

  public void append(int value) {
    append((long) value);
  }

  /** Integers take the fewest little-endian bytes that hold them, with one type for each sign. */
  public void append(long value) {
    byte[] data = new byte[8];
    int n = 0;
    if (value >= 0) {
      // Zero writes no data bytes; 300 gives 2C 01.
      for (long v = value; v != 0; v >>>= 8) data[n++] = (byte) v;
    } else {
      // Write bytes until the rest is all ones and the last byte has its sign bit set: -1 gives
      // FF, -129 gives 7F FF.
      for (long v = value; n == 0 || v != -1 || data[n - 1] >= 0; v >>= 8) data[n++] = (byte) v;
    }
    appendElement(value >= 0 ? POSITIVE : NEGATIVE, data, n);
  }

  public void append(double value) {
    byte[] data = new byte[8];
    write8ByteLong(data, Double.doubleToLongBits(value));
    appendElement(DOUBLE, data, 8);
  }

  public void append(byte[] data) {
    if (data == null) appendUndefined();
    else appendElement(STRING, data, data.length);
  }

  /**
   * A Boolean becomes 1 or 0, a VList one element of its bytes, anything else its toString().
   */
  public void append(Object value) {
    if (value == null) appendUndefined();
    else if (value instanceof String) append((String) value);
    else if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof Long)
      append(((Number) value).longValue());
    else if (value instanceof Double || value instanceof Float) append(((Number) value).doubleValue());
    else if (value instanceof Boolean) append(((Boolean) value).booleanValue() ? 1 : 0);
    else if (value instanceof byte[]) append((byte[]) value);
    else if (value instanceof VList) append(((VList) value).copyData());
    else append(value.toString());
  }

  private void appendUndefined() {
    ensure(1);
    buf[length++] = 1;
  }

  private void appendElement(int type, byte[] data, int n) {
    // Six covers the long header: zero byte, 4-byte length, type byte.
    ensure(n + 6);
    // Up to 253 data bytes fit the short form (length byte 255); from 254 the long form stores
    // only the data length.
    if (n + 2 < 256) {
      buf[length++] = (byte) (n + 2);
    } else {
      buf[length++] = 0;
      write4ByteInt(buf, length, n);
      length += 4;
    }
    buf[length++] = (byte) type;
    System.arraycopy(data, 0, buf, length, n);
    length += n;
  }

  private void ensure(int extra) {
    if (length + extra > buf.length) {
      byte[] grown = new byte[Math.max(buf.length * 2, length + extra)];
      System.arraycopy(buf, 0, grown, 0, length);
      buf = grown;
    }
  }

  /** Steps over the next element; returns false for an undefined one. */
  private boolean next() {
    byte[] b = aux != null ? aux : buf;
    // Precondition: not atEnd().
    int len = b[pos] & 0xFF;
    if (len == 1) {
      pos++;
      return false;
    }
    if (len == 0) {
      dataLength = read4ByteInt(b, pos + 1);
      type = b[pos + 5];
      dataOffset = pos + 6;
    } else {
      dataLength = len - 2;
      type = b[pos + 1];
      dataOffset = pos + 2;
    }
    pos = dataOffset + dataLength;
    return true;
  }

  private long longValue() {
    byte[] b = aux != null ? aux : buf;
    // NEGATIVE starts from all ones so high bytes are sign-extended: FF alone reads as -1.
    long value = type == NEGATIVE ? -1 : 0;
    for (int i = dataLength - 1; i >= 0; i--) value = (value << 8) | (b[dataOffset + i] & 0xFF);
    return value;
  }

  private Object value() {
    byte[] b = aux != null ? aux : buf;
    if (type == POSITIVE || type == NEGATIVE) {
      long v = longValue();
      // A value that fits an int reads back as Integer, even if appended as a long.
      if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return Integer.valueOf((int) v);
      return Long.valueOf(v);
    }
    if (type == DOUBLE) return Double.longBitsToDouble(longValue());
    // Any other type, including bytes appended as STRING, decodes as text.
    return new String(b, dataOffset, dataLength, type == UNICODE ? UTF16 : charset);
  }

  /** Returns null, an Integer, a Long, a Double or a String. */
  public Object getObject() {
    return next() ? value() : null;
  }

  public String getString() {
    return next() ? value().toString() : null;
  }

  public long getLong() {
    if (!next()) return 0;
    Object v = value();
    if (v instanceof Number) return ((Number) v).longValue();
    // An empty string reads as 0, a Double is truncated, other text goes through parseLong.
    return v.equals("") ? 0 : Long.parseLong((String) v);
  }

  /** The data bytes of the next element as stored, or null for an undefined one. */
  public byte[] getBytes() {
    if (!next()) return null;
    byte[] data = new byte[dataLength];
    System.arraycopy(aux != null ? aux : buf, dataOffset, data, 0, dataLength);
    return data;
  }

  public boolean atEnd() {
    // A set aux list is read to its end; otherwise only the appended length.
    return pos >= (aux != null ? aux.length : length);
  }

  public int getLength() {
    return length;
  }

  public byte[] getData() {
    return buf;
  }

  public void copyData(byte[] dest, int offset) {
    System.arraycopy(buf, 0, dest, offset, length);
  }

  public byte[] copyData() {
    byte[] data = new byte[length];
    System.arraycopy(buf, 0, data, 0, length);
    return data;
  }

  public static void write4ByteInt(byte[] b, int offset, int value) {
    b[offset] = (byte) value;
    b[offset + 1] = (byte) (value >> 8);
    b[offset + 2] = (byte) (value >> 16);
    b[offset + 3] = (byte) (value >> 24);
  }

  private static void write8ByteLong(byte[] b, long value) {
    for (int i = 0; i < 8; i++) b[i] = (byte) (value >> (8 * i));
  }

  private static int read4ByteInt(byte[] b, int offset) {
    return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
  }
}
