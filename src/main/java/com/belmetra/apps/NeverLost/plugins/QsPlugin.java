/*
 * Connects a Flutter method channel to the background service's event bus in both directions. Dart
 * calls arriving on the channel are wrapped as request messages and posted to the bus with their
 * result handle, so another subscriber answers them. While attached, the plugin listens on the bus
 * and forwards device updates and BLE scan, bind, call and power results to Dart by method name.
 * The channel is created before bus registration in onAttachedToEngine, so forwarding never runs
 * against a null channel.
 */
package com.belmetra.apps.NeverLost.plugins;

import android.content.Context;

import com.belmetra.apps.NeverLost.ble.BleEventResponse;
import com.belmetra.apps.NeverLost.core.EventMessage;
import com.belmetra.apps.NeverLost.core.EventMessageType;
import com.belmetra.apps.NeverLost.core.PowerConstraint;
import com.belmetra.apps.NeverLost.service.BackgroundService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    static final String CHANNEL = "com.belmetra.apps.NeverLost/plugins";
    private final String TAG = "[NL]";
    private MethodChannel methodChannel;
    private Context context;
    private FlutterEngine flutterEngine;



    public QsPlugin(Context context, FlutterEngine flutterEngine) {
        this.context = context;
        this.flutterEngine = flutterEngine;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
       // The Result travels inside the message, so whichever bus subscriber handles the request
       // must reply; this method returns without answering.
       final EventMessage message = EventMessage.fromFlutterMessage(EventMessageType.Request, call, result);
       BackgroundService.getEventBus().post(message);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // 创建插件
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        // onMethodCall里处理dart的请求
        QsPlugin instance = (QsPlugin) flutterEngine.getPlugins().get(QsPlugin.class);
        // The handler is the QsPlugin instance registered with the engine, which need not be this
        // object.
        methodChannel.setMethodCallHandler(instance);
        BackgroundService.getEventBus().register(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the bus subscription is removed; the channel keeps its handler.
        BackgroundService.getEventBus().unregister(this);
    }

    /**
     * MAIN mode keeps invokeMethod calls on the platform thread that the channel requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object event) {
        if (event instanceof EventMessage) {
            EventMessage msg = (EventMessage) event;
            switch (msg.getType()) {
                case UpdateDevices:
                    methodChannel.invokeMethod("updateDevices", msg.getMessage().toString());
                    break;
                case FindDevice:
                    methodChannel.invokeMethod("findDevice", null);
                    break;
            }
        } else if (event instanceof BleEventResponse){
            BleEventResponse bleResponse = (BleEventResponse) event;
            switch (bleResponse.getType()) {
                case SCAN:
                    methodChannel.invokeMethod("doneScan", (String) bleResponse.getResponse());
                    break;
                case BIND:
                    // The payload is "mac,1" or "mac,0", so the response must be a Boolean or the
                    // cast throws.
                    methodChannel.invokeMethod("doneBind", bleResponse.getMac() + "," + ((boolean)bleResponse.getResponse() ? 1 : 0));
                    break;

                case CALL:
                    methodChannel.invokeMethod("doneCall", bleResponse.getMac() + "," + bleResponse.getResponse());
                    break;
                case POWER:
                    int power = (int) bleResponse.getResponse();
                    // Only readings strictly between 0 and ALERT_POWER prompt; zero or negative
                    // values never do.
                    if (power < PowerConstraint.ALERT_POWER && power > 0) {
                      methodChannel.invokeMethod("showPowerDialog", bleResponse.getMac());
                    }
                    break;
            }
        }
    }
}
