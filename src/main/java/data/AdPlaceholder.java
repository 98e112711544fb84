package data;

import java.io.Serializable;

/**
 * Marks the list row where the upgrade (remove ads) card shows.
 */
public class AdPlaceholder implements Serializable {
}
