package display;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads a feature of the display that the app declares as a resource, so that a device's
 * resource overlay can change it.
 */
public class DisplayFeatures {

    /**
     * The resource's value: a Boolean for a bool, an Integer for an integer or colour, otherwise
     * its text.
     */
    public static Object getResourceValue(Context context, int id) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(id, value, true);
        if (value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        return value.coerceToString();
    }
}
