package listeners;

/**
 * Drag and swipe gestures on the user list, told by position.
 */
public interface UserListener {
    /**
     * Called with the dragged row's old and new list positions.
     */
    void onItemMove(int fromPosition, int toPosition);

    void requestDelete(int position);
}
