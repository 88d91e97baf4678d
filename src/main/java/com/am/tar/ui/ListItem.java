/*
 * Immutable list entry holding a title, image url, link and id; an image url of "NA", in any
 * letter case, is stored as empty, so callers can test for no image.
 */
package com.am.tar.ui;

public class ListItem {
    private String title = "";
    private String imageUrl = "";
    private String link = "";
    private int id = 0;

    public ListItem(String title, String imgUrl, String link, int id) {
        this.title = title;
        this.imageUrl = "";
        if (!imgUrl.equalsIgnoreCase("NA"))
            this.imageUrl = imgUrl;
        this.id = id;
        this.link = link;
    }

    public String getTitle(){    return title;     }

    public String getImageUrl(){   return imageUrl;    }

    public String getLink(){   return link;    }
}
