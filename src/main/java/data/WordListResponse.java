/*
 * The response body of a word page, which carries only its list of words.
 */
package data;

import java.util.ArrayList;

public class WordListResponse {
    public ArrayList<SavedWord> words;
}
