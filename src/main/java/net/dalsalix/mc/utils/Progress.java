/*
 * Tracks a progress value, keeping the last report as current and forwarding each report to a
 * parent callback. child gives a sub-task a callback that maps its progress into a slice starting
 * at the current value. createScaled divides each value by a fixed scale before passing it on.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;

public class Progress {

    private Float current = (float) 0;

    private final Action1<Float, RuntimeException> parent;

    public Progress(Action1<Float, RuntimeException> parent) {
        this.parent = parent;
    }

    public static Progress createScaled(final Action1<Float, RuntimeException> toScale, final float scale) {
        return new Progress(new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float progress) {
                toScale.invoke(progress == null ? null : progress / scale);
            }
        });
    }

    /**
     * After a null report, current stays null and add does nothing.
     */
    public void add(float progress) {
        if (current == null)
            return;
        report(current + progress);
    }

    public Action1<Float, RuntimeException> asFunc() {
        return new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float progress) {
                report(progress);
            }
        };
    }

    /**
     * The base is captured now, so later reports do not move it. With current 0.2 and
     * availableSpace 0.5, a child report of 0.4 reports 0.2 + 0.4 × 0.5 = 0.4.
     */
    public Action1<Float, RuntimeException> child(final float availableSpace) {
        final Float base = current;
        return new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float progress) {
                if (progress == null)
                    return;
                report(base == null || progress == null ? null : base + progress * availableSpace);
            }
        };
    }

    public Float getCurrent() {
        return current;
    }

    public void report(Float progress) {
        current = progress;
        parent.invoke(progress);
    }

}
