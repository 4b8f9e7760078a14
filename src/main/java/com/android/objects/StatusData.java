package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;

public class StatusData implements Serializable {
    @c(a = "story_id")
    public String story_id;

    @c(a = "title")
    public String title;

    @c(a = "description")
    public String description;

    @c(a = "short_description")
    public String short_description;

    @c(a = "image")
    public String image;

    /**
     * Carries no key annotation, unlike the other fields, and starts false on every new instance.
     */
    public boolean is_favourite = false;

}
