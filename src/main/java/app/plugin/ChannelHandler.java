package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.melnomex.androidgodsmenu.service.FloatingService;
import com.melnomex.androidgodsmenu.ui.StatusDialog;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import kotlin.Unit;

/**
 * Answers the Dart side's calls: one starts the floating menu, one shows a status dialog on the
 * host activity.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "com.melnomex.androidgodsmenu/menu";

    private final ContextHolder contextHolder;
    private MethodChannel channel;

    public ChannelHandler(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    public void setup(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(this);
    }

    public void teardown() {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "startMenu":
                Context context = contextHolder.getContext();
                context.startService(new Intent(context, FloatingService.class));
                result.success(null);
                break;
            case "showStatusDialog":
                showStatusDialog(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * A Dialog needs an activity, so without one the call answers with an error. The pressed
     * button answers with its label.
     */
    private void showStatusDialog(MethodCall call, MethodChannel.Result result) {
        Activity activity = contextHolder.getActivity();
        if (activity == null) {
            result.error("NO_ACTIVITY", "A status dialog needs an attached activity", null);
            return;
        }
        String iconType = call.argument("iconType");
        StatusDialog dialog = new StatusDialog(
                activity,
                call.argument("title"),
                call.argument("message"),
                iconType == null ? StatusDialog.IconType.SUCCESS : StatusDialog.IconType.valueOf(iconType));
        List<String> buttons = call.argument("buttons");
        for (String label : buttons) {
            dialog.addButton(label, () -> {
                result.success(label);
                return Unit.INSTANCE;
            });
        }
        dialog.show();
    }
}
