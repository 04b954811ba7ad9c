package xb;

/**
 * Resource ids of dimensions, used in pixels by the adapter.
 */
public final class DimenIds {
    public static final int itemPadding = 0x7f070056;

    public static final int iconSize = 0x7f070058;
}
