/*
 * Stand-in for the support library's android.support.v7.preference.CheckBoxPreference, kept by
 * the framework's android.preference.CheckBoxPreference: the view it binds is handed on to
 * onBindViewHolder.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty in this stub, unlike the support library's version, which binds the checkbox's checked
     * state; here the framework's onBindView does that before this is called.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
