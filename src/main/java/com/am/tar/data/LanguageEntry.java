/*
 * A plain serializable pair of a language code and its display name, where toString gives only the
 * name.
 */
package com.am.tar.data;

import java.io.Serializable;

/**
 * Plain serializable holder for a language code and its display name.
 */
public class LanguageEntry implements Serializable {
    public String code;
    public String name;

    public LanguageEntry() { }

    public LanguageEntry(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {    return name;    }
}
