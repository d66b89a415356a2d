/*
 * Holds a company's id and name; toString returns the name.
 */
package com.cynorio.json;

public class Company {
    public int id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
