package data;

import java.io.Serializable;

/**
 * One word of the feed, as the API sends it and as the saved-words store keeps it.
 */
public class SavedWord implements Serializable {
    public int id;
    /**
     * Empty rather than null when the JSON has no word, as for a placeholder written as {}.
     */
    public String word = "";
    /**
     * Base64-encoded HTML.
     */
    public String description;
    public String link;
    /**
     * yyyy-MM-dd; without its hyphens it is the paging key.
     */
    public String date;
    public String source;
    public String audioLink;
    /**
     * The gradient (1 to 5) the word list shows the word in.
     */
    public int gradientIndex;
}
