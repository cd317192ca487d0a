/*
 * Pairing modes; CIRCLE is the only constant declared.
 */
package eldano.linkhome.pair.link;

public enum PairModel {
    CIRCLE
}
