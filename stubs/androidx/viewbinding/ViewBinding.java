// Stand-in for androidx.viewbinding:viewbinding (served only from Google's repository): the
// interface that generated bindings implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
