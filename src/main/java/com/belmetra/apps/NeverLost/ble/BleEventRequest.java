/*
 * Queued BLE operation for one device, pairing an event type and action with an optional payload
 * and an integer priority. Natural ordering is by ascending priority number, so VERY_HEIGH (0)
 * sorts first. upPriority moves a waiting request one level toward the front.
 */
package com.belmetra.apps.NeverLost.ble;

public class BleEventRequest implements Comparable<BleEventRequest>{

    private BleEventAction action;
    private BleEventType type;
    private Object message;
    private int priority;

    public BleEventRequest(BleEventType type,BleEventAction action){
        this(type,action,null);
    }
    public BleEventRequest(BleEventType type,BleEventAction action,int priority){
        this(type,action,priority,null);
    }
    public BleEventRequest(BleEventType type,BleEventAction action,Object message){
        // Requests built without a priority default to NORMAL (2).
        this(type,action,Priority.NORMAL,message);
    }
    public BleEventRequest(BleEventType type,BleEventAction action,int priority,Object message){
        this.type = type;
        this.action = action;
        /***
         * 低级别的数字表示高优先级
         */
        this.priority = priority;
        this.message = message;
    }

    public BleEventAction getAction() {
        return action;
    }
    public BleEventType getType(){
        return  type;
    }

    public Object getMessage() {
        return message;
    }
    public class Priority{
        public static final int VERY_HEIGH = 0;
        public static final int HEIGH = 1;
        public static final int NORMAL = 2;
        public static final int LOW = 3;
        public static final int VERY_LOW = 4;
    }
    @Override
    public int compareTo(BleEventRequest another) {
        // Example: HEIGH (1) against LOW (3) returns a negative value, so the HEIGH request sorts
        // first.
        return Integer.compare(this.priority,another.priority);
    }

    public void upPriority(){
        // Stops at 0 so priority never goes below VERY_HEIGH; LOW (3) reaches 0 after three calls
        // and later calls leave it there.
        if(this.priority>0){
            this.priority--;
        }
    }

}
