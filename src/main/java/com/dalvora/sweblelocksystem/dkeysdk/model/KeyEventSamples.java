/*
 * Builds a fixed list of sample key events for display or testing.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import java.util.ArrayList;
import java.util.List;

public class KeyEventSamples
{
    public KeyEventSamples(LockEventType eventType, long timeOfOccurrence, DoorKey eventCreator)
    {
    }

    /**
     * Ten rounds of three events give 30 entries; in each round the three timestamps are the
     * current time, 5000 ms later and 10000 ms later. The constructor keeps none of its arguments,
     * so the entries carry no data.
     */
    public static List<KeyEventSamples> createSamples()
    {
        List<KeyEventSamples> list = new ArrayList<>();

        for(int i=0; i<10; i++)
        {
            KeyEventSamples ev1 = new KeyEventSamples(LockEventType.ASSOCIATED, System.currentTimeMillis(), new DoorKey(55335l, new LockKey()));
            KeyEventSamples ev2 = new KeyEventSamples(LockEventType.UNLOCKED_DOOR, System.currentTimeMillis()+5000, new DoorKey(55334l, new LockKey()));
            KeyEventSamples ev3 = new KeyEventSamples(LockEventType.BOUGHT_KEY, System.currentTimeMillis()+10000, new DoorKey(55333l, new LockKey()));

            list.add(ev1);
            list.add(ev2);
            list.add(ev3);
        }
        return list;
    }
}
