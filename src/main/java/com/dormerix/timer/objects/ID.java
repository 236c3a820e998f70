package com.dormerix.timer.objects;

import java.util.Objects;

/**
 * Identifier of an entry, competitor or run; equal when the strings are.
 */
public class ID {
    public final String id;

    public ID(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((ID) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
