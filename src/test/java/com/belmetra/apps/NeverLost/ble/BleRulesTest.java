/*
 * Tests the rules behind the Bluetooth jobs under Robolectric: how BleEventRequest sorts in a
 * PriorityBlockingQueue, how BleDeviceHandler drops repeated requests and serves a connect first,
 * how RSSI is filtered, and how bind, scan and a call write retry or give up. Some tests build a
 * handler of their own over the shared FastBle manager and collect the BleEventResponse objects it
 * posts on the service's event bus. The others drive the whole app through AppHarness. tearDown
 * picks its cleanup from whether handler() ran, so a test uses one way or the other, never both.
 */
package com.belmetra.apps.NeverLost.ble;

import static com.belmetra.apps.NeverLost.AppHarness.MAC;
import static com.belmetra.apps.NeverLost.AppHarness.TAG_SERVICE;
import static com.belmetra.apps.NeverLost.AppHarness.WARN;
import static com.belmetra.apps.NeverLost.AppHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.belmetra.apps.NeverLost.AppHarness;
import com.belmetra.apps.NeverLost.service.BackgroundService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the Bluetooth jobs rest on: request order, the handler's queue, retries, RSSI. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    private final AppHarness host = new AppHarness();
    /**
     * Filled by onResponse in the order the bus delivers and read only through count(); stays
     * empty unless handler() registered this test.
     */
    private final List<BleEventResponse> responses = new ArrayList<>();
    private BleDeviceHandler handler;

    @Subscribe
    public void onResponse(BleEventResponse response) {
        responses.add(response);
    }

    @After
    public void tearDown() {
        // A test that built its own handler never started the harness service, so it undoes the
        // handler, the bus registration and the manager instead of calling host.stop().
        if (handler != null) {
            handler.stop();
            BackgroundService.getEventBus().unregister(this);
            // getInstance hands every test the same manager, so its connections are destroyed here
            // or they would still be in its map when the next test starts.
            com.clj.fastble.BleManager.getInstance().destroy();
            host.idle(0);
        } else {
            host.stop();
        }
    }

    /** A handler of its own over the FastBle manager, as the app makes one for a saved tag. */
    private BleDeviceHandler handler() {
        // Registering before run() means responses to the very first requests are caught; init()
        // must come before the handler is built because the manager takes its Bluetooth adapter
        // from the application there.
        BackgroundService.getEventBus().register(this);
        com.clj.fastble.BleManager.getInstance().init(host.app);
        handler = new BleDeviceHandler(com.clj.fastble.BleManager.getInstance(), MAC);
        handler.run();
        return handler;
    }

    /**
     * Counts collected responses of one type; 0 when none came.
     */
    private int count(BleEventType type) {
        int found = 0;
        for (BleEventResponse response : responses) {
            found += response.getType() == type ? 1 : 0;
        }
        return found;
    }

    @Test
    public void requestsAreServedByPriorityAndAFailedOneMovesUp() {
        BleEventRequest low = new BleEventRequest(BleEventType.RSSI, BleEventAction.READ, BleEventRequest.Priority.LOW);
        BleEventRequest normal = new BleEventRequest(BleEventType.CALL, BleEventAction.WRITE);
        BleEventRequest first = new BleEventRequest(BleEventType.CONNECT, BleEventAction.NORMAL, BleEventRequest.Priority.VERY_HEIGH);
        PriorityBlockingQueue<BleEventRequest> queue = new PriorityBlockingQueue<>();
        queue.add(low);
        queue.add(normal);
        queue.add(first);
        assertSame(first, queue.poll());
        low.upPriority();
        low.upPriority();
        first.upPriority();
        assertEquals(0, first.compareTo(new BleEventRequest(BleEventType.BIND, BleEventAction.NORMAL, 0)));
        assertTrue(low.compareTo(normal) < 0);
    }

    @Test
    public void theSameRequestIsQueuedOnceButEqualBytesInNewArraysAreNot() {
        handler().addRequest(new BleEventRequest(BleEventType.CONNECT, BleEventAction.NORMAL, 0));
        host.idle(200);
        host.connectTag(800);
        host.idle(300);
        byte[] ring = {1};
        handler.addRequest(new BleEventRequest(BleEventType.CALL, BleEventAction.WRITE, 1, ring));
        handler.addRequest(new BleEventRequest(BleEventType.CALL, BleEventAction.WRITE, 1, ring));
        host.idle(1000);
        assertEquals(1, count(BleEventType.CALL));
        handler.addRequest(new BleEventRequest(BleEventType.CALL, BleEventAction.WRITE, 1, new byte[]{1}));
        handler.addRequest(new BleEventRequest(BleEventType.CALL, BleEventAction.WRITE, 1, new byte[]{1}));
        host.idle(1000);
        assertEquals(3, count(BleEventType.CALL));
    }

    @Test
    public void aClickNotifyQueuedWhileDisconnectedDoesNotHoldUpTheConnect() {
        handler().addRequest(new BleEventRequest(BleEventType.ClickDevice, BleEventAction.NOTIFY, 1));
        host.idle(300);
        handler.addRequest(new BleEventRequest(BleEventType.CONNECT, BleEventAction.NORMAL, 0));
        host.idle(300);
        assertEquals(BleDeviceHandler.State.CONNECTING, handler.getState());
        assertNotNull(host.gatt());
    }

    @Test
    public void rssiIsSmoothedByAKalmanStepAndAMedianWindow() {
        BleDeviceHandler filter = new BleDeviceHandler(com.clj.fastble.BleManager.getInstance(), MAC);
        assertEquals(-70, filter.getFliterRssi(-70));
        assertEquals(-66, filter.getFliterRssi(-64));
        assertEquals(-70, filter.setRssi(-70));
        filter.setRssi(-60);
        filter.setRssi(-80);
        filter.setRssi(-75);
        // window -70, -60, -80, -75, -66: sorted indices 1 and 2 are -75 and -70
        assertEquals(-72, filter.setRssi(-66));
        assertEquals(2, filter.getReconnectTimeout());
    }

    @Test
    public void aFailedCallWriteIsTriedAgain() {
        host.bindTag();
        shadowOf(host.gatt()).setWriteCharacteristicResult(1);
        host.call("callDevice", "mac", MAC, "data", 1);
        host.idle(1000);
        assertTrue(host.sent("doneCall").isEmpty());
        shadowOf(host.gatt()).setWriteCharacteristicResult(0);
        host.idle(1000);
        assertEquals(Collections.singletonList(MAC + ",1"), host.sent("doneCall"));
    }

    @Test
    public void anUnboundTagBoundAgainIsPolledByItsNewHandlerOnly() {
        host.bindTag();
        host.call("disconnect", "mac", MAC);
        host.idle(500);
        host.call("bind", "mac", MAC);
        host.idle(200);
        host.connectTag(650);
        host.idle(60000);
        assertEquals(Collections.singletonList(MAC), host.sent("showPowerDialog"));
    }

    @Test
    public void bindGivesUpAfterFourFailedTries() {
        host.start();
        host.call("bind", "mac", MAC);
        for (int i = 0; i < 4; i++) {
            host.idle(300);
            host.tag().simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
            host.idle(300);
        }
        assertEquals(4, host.tag().getBluetoothGatts().size());
        assertEquals(Collections.singletonList(MAC + ",0"), host.sent("doneBind"));
    }

    @Test
    public void anEmptyScanIsTriedFourTimesBeforeAnsweringEmpty() {
        host.start();
        host.call("scan");
        host.idle(3 * 6000 + 100);
        assertTrue(host.sent("doneScan").isEmpty());
        host.idle(6000);
        assertEquals(Collections.singletonList("[]"), host.sent("doneScan"));
    }

    @Test
    public void aScanLeavesOutTagsAlreadyAttached() {
        host.bindTag();
        host.advertise(MAC, "iTAG", true);
        host.call("scan");
        host.idle(6100);
        assertEquals(Collections.singletonList("[]"), host.sent("doneScan"));
    }

    @Test
    public void theSavedWarnSettingIsWrittenOnConnect() {
        host.writeDevice(json("Key", true, true, true, 5));
        host.start();
        host.idle(2500);
        host.connectTag(800);
        host.idle(500);
        assertArrayEquals(new byte[]{1}, host.written(TAG_SERVICE, WARN));
    }

    @Test
    public void aTagBoundInThisRunGetsItsSavedWarnSettingOnReconnect() {
        host.bindTag();
        host.writeDevice(json("Key", true, true, true, 5));
        host.call("reloadDevice");
        host.dropTag();
        host.idle(1000);
        BluetoothGatt reconnect = host.connectTag(800);
        host.idle(500);
        assertEquals(2, host.tag().getBluetoothGatts().size());
        assertArrayEquals(new byte[]{1}, reconnect.getService(TAG_SERVICE).getCharacteristic(WARN).getValue());
    }
}
