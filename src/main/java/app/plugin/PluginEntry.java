/*
 * Bridges Flutter plugin lifecycle callbacks to one shared ContextHolder, which holds the
 * application context while an engine is attached and the current activity while one is attached.
 * The same holder is passed to ChannelHandler, whose setup and teardown follow engine attach and
 * detach.
 */
package app.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class PluginEntry implements FlutterPlugin, ActivityAware {
    public final ContextHolder contextHolder = new ContextHolder(null, null);
    public final ChannelHandler channelHandler = new ChannelHandler(contextHolder);

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        contextHolder.setActivity(binding.getActivity());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        contextHolder.setContext(binding.getApplicationContext());
        // The activity starts out empty here and is set only when onAttachedToActivity supplies
        // one.
        contextHolder.setActivity(null);
        channelHandler.setup(binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromActivity() {
        contextHolder.setActivity(null);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change drops the activity just like a full detach, and
        // onReattachedToActivityForConfigChanges then stores the new one.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        contextHolder.setContext(null);
        contextHolder.setActivity(null);
        // By this point both holder fields are already null.
        channelHandler.teardown();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }
}
