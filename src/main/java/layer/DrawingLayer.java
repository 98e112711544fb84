package layer;

/**
 * The layer a shape model is drawn in.
 */
public interface DrawingLayer {
}
