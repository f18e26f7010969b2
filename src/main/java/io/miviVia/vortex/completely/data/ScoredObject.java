/*
 * Pairs a value with a double score so results can be ranked. Ordering puts higher scores first.
 * On a tie it compares the lengths of the words held by the two objects, which it reads by casting
 * them to WordWrapper. Equality and hashing use both the object and the score, so the same word
 * with two different scores counts as two entries.
 */
package io.miviVia.vortex.completely.data;

import java.util.Objects;

public final class ScoredObject<T> implements Comparable<ScoredObject<T>>{
    private final T object;
    private final double score;

    public ScoredObject(T object, double score) {
        this.object = object;
        this.score = score;
    }

    public T getObject() {
        return object;
    }

    public double getScore() {
        return score;
    }

    /**
     * Example: a score of 0.9 sorts before 0.5. Two entries at 0.5 holding "car" and "carts" sort
     * "car" first, because its word is shorter.
     */
    @Override
    public int compareTo(ScoredObject<T> other) {
        if(other.score == score){
            return Integer.compare(((WordWrapper) object).getWord().length(), ((WordWrapper) other.getObject()).getWord().length());
        }
        return Double.compare(other.score, score);
    }

    private boolean equals(ScoredObject<?> other){
        return Objects.equals(object, other.object) && Objects.equals(score, other.score);
    }

    @Override
    public boolean equals(Object other) {
        if(other == this){
            return true;
        }
        if(!(other instanceof ScoredObject)){
            return false;
        }
        return equals((ScoredObject<?>) other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(object, score);
    }

    @Override
    public String toString() {
        return object+"["+score+"]";
    }
}
