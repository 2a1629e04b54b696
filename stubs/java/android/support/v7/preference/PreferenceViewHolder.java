/*
 * Stand-in for the support library's android.support.v7.preference.PreferenceViewHolder: it
 * holds the view that the framework's preference bound.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
