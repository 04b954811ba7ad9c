package items

/**
 * An item of a lazy list.
 */
interface ListItem
