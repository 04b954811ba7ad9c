package xb;

/**
 * Holds one constant resource id, not used by the adapter.
 */
public final class ResourceIds {
  public static final int fallbackId = 0x7F0E0001;
}
