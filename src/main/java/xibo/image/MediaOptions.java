package xibo.image;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.HashMap;

import layout.Placement;

/**
 * The options of a media, by name.
 */
public final class MediaOptions extends HashMap<String, String> {

    public boolean has(String name) {
        return containsKey(name);
    }

    /**
     * The animator for the in-transition that transIn names: fadeIn, or fly from outside the host
     * on the side that transInDirection gives (N, NE, E, SE, S, SW, W, NW), over transInDuration ms.
     *
     * @throws IllegalArgumentException for any other type
     */
    public Animator createInTransition(AbsoluteLayout host, View view, Placement placement) {
        final String type = get("transIn");
        final PropertyValuesHolder[] values;

        if ("fadeIn".equals(type)) {
            values = new PropertyValuesHolder[] { PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f) };
        } else if ("fly".equals(type)) {
            final String direction = getOrDefault("transInDirection", "N");
            float x = 0;
            float y = 0;
            if (direction.contains("N")) y = -(placement.top + placement.height);
            if (direction.contains("S")) y = host.getHeight() - placement.top;
            if (direction.contains("W")) x = -(placement.left + placement.width);
            if (direction.contains("E")) x = host.getWidth() - placement.left;
            values = new PropertyValuesHolder[] {
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_X, x, 0f),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y, 0f) };
        } else {
            throw new IllegalArgumentException("Unknown transition: " + type);
        }

        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, values);
        animator.setDuration(Long.parseLong(getOrDefault("transInDuration", "1000")));
        return animator;
    }
}
