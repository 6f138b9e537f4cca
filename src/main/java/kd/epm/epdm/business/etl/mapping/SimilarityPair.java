/*
 * Immutable holder tying a key to a value together with a match ratio; it only stores what it is
 * given and does no comparing itself.
 */
package kd.epm.epdm.business.etl.mapping;

/**
 * A target matched to a source with the similarity ratio of the match.
 */
public class SimilarityPair<K, V> {
    private final K key;
    private final V value;
    private final double matchRatio;

    public SimilarityPair(K key, V value, double matchRatio) {
        this.key = key;
        this.value = value;
        this.matchRatio = matchRatio;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public double getMatchRatio() {
        return matchRatio;
    }
}
