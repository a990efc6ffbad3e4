/*
 * Holds parallel atomic key and value arrays of equal length, sized once at construction.
 */
package app.actions;

import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ConcurrentSlotTable {
  public int size;
  public volatile AtomicLongArray keys;
  public volatile AtomicReferenceArray values;

  public ConcurrentSlotTable(int capacity) {
    int length;
    // Doubles from 16 until it reaches at least twice the capacity. For example, capacity 20 gives
    // 64, and capacity 8 stays at 16.
    for (length = 16; length < capacity*2; length <<= 1) {}
    this.keys = new AtomicLongArray(length);
    this.values = new AtomicReferenceArray(this.keys.length());
  }
}
