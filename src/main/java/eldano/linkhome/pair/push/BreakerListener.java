/*
 * Breaker status pushes; the single callback does nothing unless overridden.
 */
package eldano.linkhome.pair.push;

public interface BreakerListener {
    default void onBreakerStatus(String id, int shortNum, int status) {
    }
}
