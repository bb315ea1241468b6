package tuples;

public final class NamedPair<A, B> {
    public final A first;
    public final B second;

    public NamedPair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
