// Stand-in for androidx.viewbinding:viewbinding (served only from Google's repository): the view
// lookup that generated bindings call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ViewBindings {
    private ViewBindings() {
    }

    /** The view with this id at or under the root, or null when there is none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(@NonNull View rootView, @IdRes int id) {
        return (T) rootView.findViewById(id);
    }
}
