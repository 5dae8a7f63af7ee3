package app.plugin;

import android.app.Activity;
import android.content.Context;

/**
 * The application context and the current host activity, either of which may be null.
 */
public final class ContextHolder {
    private Context context;
    private Activity activity;

    public ContextHolder(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
