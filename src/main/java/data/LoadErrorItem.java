package data;

import java.io.Serializable;

/**
 * Marks the list row of a page that failed to load; tapping it retries.
 */
public class LoadErrorItem implements Serializable {
}
