package com.selberix.xep.annotations;

/**
 * Kind of an @Index: none creates nothing, simple a plain index, idkey the id key; the others are server index types
 * passed on by name.
 */
public enum IndexType {
  /**
   * The names bitmap and bitslice are passed to the server as written, so renaming them changes
   * what the server is asked for.
   */
  none, simple, idkey, bitmap, bitslice
}
