/*
 * Finds the root views of the app's windows by reflecting on the platform's hidden
 * WindowManagerGlobal singleton and its mViews list. Only roots that are currently shown are kept,
 * in ascending Z order. Any of the listed reflection failures, or a null list, is turned into
 * UnsupportedOperationException, so callers handle one exception type.
 */
package app.input;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ViewRootsFinder
{
    // Reads the shown root views from the hidden WindowManagerGlobal, sorted by elevation.
    public static List<View> getViewRoots() {
        try {
            final Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            final Object windowManagerGlobal = globalClass.getMethod("getInstance", (Class<?>[])new Class[0]).invoke(null, new Object[0]);
            final Field declaredField = windowManagerGlobal.getClass().getDeclaredField("mViews");
            declaredField.setAccessible(true);
            final List list = (ArrayList)declaredField.get(windowManagerGlobal);
            if (list != null) {
                final ArrayList<Object> shownViews = new ArrayList<Object>();
                for (final View view : (List<View>)list) {
                    if (view.isShown()) {
                        shownViews.add(view);
                    }
                }
                final View[] views = shownViews.toArray(new View[0]);
                // Arrays.sort on objects is stable, so views with equal Z keep the order of the
                // window manager's list, and the view with the highest Z comes last.
                Arrays.sort(views, new Comparator<View>() {
                    public int compare(final View view, final View view2) {
                        return Float.compare(view.getZ(), view2.getZ());
                    }
                });
                // The returned list is backed by the array and has a fixed size, so add and remove
                // throw.
                return Arrays.asList(views);
            }
            throw new UnsupportedOperationException("Retrieved null roots for screenshot capture.");
        }
        catch (final ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException | SecurityException ex) {
            throw new UnsupportedOperationException("Failed to retrieve view roots from window manager", ex);
        }
    }
}
