package model;

import com.airbnb.lottie.LottieDrawable;

import content.RenderContent;
import layer.DrawingLayer;

/**
 * A shape model that can make the content that draws it.
 */
public interface ContentFactory {
    RenderContent createContent(LottieDrawable lottieDrawable, DrawingLayer layer);
}
