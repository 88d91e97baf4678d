/*
 * Serializable pair of a numeric id and a name; toString returns the name, so list widgets display
 * it.
 */
package com.am.tar.data;

import java.io.Serializable;

public class Category implements Serializable {
    public int id;
    public String name;

    public Category() { }

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {    return name;    }
}
