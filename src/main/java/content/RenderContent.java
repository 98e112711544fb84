package content;

/**
 * What a shape model becomes when it is drawn.
 */
public interface RenderContent {
}
