package app.picture;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Animates the picture cards as they are removed and the rest move up.
 */
public class PictureItemAnimator extends DefaultItemAnimator {
}
