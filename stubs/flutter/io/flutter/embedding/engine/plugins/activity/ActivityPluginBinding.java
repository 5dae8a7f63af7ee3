// Stand-in for the Flutter embedding (no registry serves it): the host activity handed to a plugin.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
