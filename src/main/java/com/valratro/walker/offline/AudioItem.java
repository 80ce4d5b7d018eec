package com.valratro.walker.offline;

/**
 * One track of a playlist: its title and description, the URI of its audio file, and its type.
 */
public class AudioItem {
    public String title;
    public String description;
    public String uri;
    public String type;

    /**
     * The constructor takes uri first, unlike the order of the fields.
     */
    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
