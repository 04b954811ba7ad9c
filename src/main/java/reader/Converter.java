package reader;

/**
 * Turns a value of one type into a value of another.
 */
public interface Converter<F, T> {
    /**
     * Called once per value; F is the source type, T the result.
     */
    T convert(F value);
}
