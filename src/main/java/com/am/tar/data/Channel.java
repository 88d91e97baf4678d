/*
 * Serializable record of one TV channel: its category, country, logo file, stream url, language,
 * and flags for favorite and user-added; toString returns the name.
 */
package com.am.tar.data;

import java.io.Serializable;

public class Channel implements Serializable {
    public int id;
    public int categoryId;
    public String name;
    public String country;
    public String logoFile;
    public String url;
    public String languageName;
    public boolean favorite;
    public boolean userData = false;
    public Channel(){ }

    @Override
    public String toString() {    return name;    }

    @Override
    public boolean equals(Object obj) {
        if (obj ==null)
            return false;
        if (!(obj instanceof Channel)){
            return false;
        }
        Channel ch = (Channel) obj;
        // Equality checks only id and userData, so a user-added channel never equals a built-in
        // one with the same id, and ArrayList.remove matches on these two fields.
        return  ch.userData == this.userData && ch.id == this.id;
    }
}
