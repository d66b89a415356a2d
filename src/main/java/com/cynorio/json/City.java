/*
 * Holds a city's id and name. Equality and hash depend only on id, so cities with the same id but
 * different names are equal. toString returns the name.
 */
package com.cynorio.json;

public class City {

    public int id;
    public String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        City city = (City) o;

        return id == city.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
