// Stand-in for androidx.viewbinding.ViewBinding (not on Maven Central): the interface the
// cropper AAR's generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
