package net.dalsalix.mc.utils;

import static org.junit.Assert.assertEquals;

import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void isoDatesHonourTheirOffset() {
        assertEquals(1714557600123L, ISODateTimeFormatParser.toDate("2024-05-01T10:00:00.123Z").getTime());
        assertEquals(1714557600000L, TkDateTimeUtils.parseRfcDate("2024-05-01T12:00:00+02:00").getTime());
    }

    /** The adapter drops values mapped to no holder; a closed registration gets nothing more. */
    @Test
    public void adaptedObservableFiltersAndCloses() {
        ObserverSubject<Integer> subject = new ObserverSubject<>();
        List<String> seen = new ArrayList<>();
        ObserverRegistration reg = new ObservableAdapter<Integer, String>(subject.getObservable(),
                x -> x > 0 ? new Holder<>("v" + x) : null).addObserver(seen::add);
        subject.invoke(1);
        subject.invoke(-1);
        reg.close();
        subject.invoke(2);
        assertEquals(List.of("v1"), seen);
    }
}
