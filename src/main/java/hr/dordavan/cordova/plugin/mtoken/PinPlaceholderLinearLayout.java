/*
 * Shows a horizontal row of placeholder views, one child per entered PIN digit.
 * `setPasswordPlaceholderLength` grows or shrinks the row to match a count. `showErrorState`
 * rebuilds every child from the error or the normal layout. Every constructor calls `init`, which
 * creates the inflater that `addChildToCount` needs.
 */
package hr.dordavan.cordova.plugin.mtoken;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import net.croz.myWay.R;

@SuppressWarnings("unused")
public final class PinPlaceholderLinearLayout extends LinearLayout {

    private LayoutInflater inflater;
    private boolean showErrorState;

    public PinPlaceholderLinearLayout(final Context context) {
        super(context);
        init(context);
    }

    public PinPlaceholderLinearLayout(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinPlaceholderLinearLayout(final Context context, @Nullable final AttributeSet attrs,
                                      final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public PinPlaceholderLinearLayout(final Context context, final AttributeSet attrs,
                                      final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(final Context context) {
        inflater = LayoutInflater.from(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setPasswordPlaceholderLength(final int length) {
        // Equal counts are a no-op. Otherwise, for example, 2 children and length 4 add two
        // children, while length 0 removes them all. A negative length also removes every child.
        if (getChildCount() == length) {
            return;
        }

        if (getChildCount() > length) {
            removeChildrenToSize(length);
        } else {
            addChildToCount(length);
        }
    }

    private void removeChildrenToSize(final int length) {
        // Removes from the end, so the most recently added placeholders go first.
        while (getChildCount() > length) {
            removeViewAt(getChildCount() - 1);
        }
    }

    private void addChildToCount(final int length) {
        while (getChildCount() < length) {
            // Inflated with attachToRoot false and then added explicitly, so the layout params
            // come from this parent. The current error flag picks the layout, so new children
            // match the existing ones.
            addView(inflater.inflate(showErrorState
                            ? R.layout.pin_placeholder_layout_placeholder_child_error
                            : R.layout.pin_placeholder_layout_placeholder_child,
                    this, false));
        }
    }

    public void showErrorState(final boolean showErrorState) {
        // Switching to the state already shown does nothing, which avoids rebuilding the row
        // needlessly.
        if (this.showErrorState == showErrorState) {
            return;
        }

        this.showErrorState = showErrorState;

        // The count is read before `removeAllViews` sets it to zero. For example, 3 children
        // switched to error become 3 freshly inflated error children.
        final int childCount = getChildCount();

        removeAllViews();
        addChildToCount(childCount);
    }

    public boolean isErrorStateShown() {
        return showErrorState;
    }
}
