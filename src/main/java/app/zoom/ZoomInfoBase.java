/*
 * Empty subclass of MovieState in the app.zoom package; it adds no fields or behavior.
 */
package app.zoom;

import video.MovieState;

public class ZoomInfoBase extends MovieState {
}
