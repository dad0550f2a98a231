package net.dalsalix.mc.utils;

/** A mutable box, e.g. for a value set inside a lambda and read outside it. */
public class Holder<T> {

    public T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }
}
