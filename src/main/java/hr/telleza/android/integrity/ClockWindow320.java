package hr.telleza.android.integrity;

import java.security.SecureRandom;

/**
 * Encodes a check result as a time-based value: read soon after creation, values from
 * nextTimestamp give 0 in windowMask and values from nextTimestampAlt give 255.
 */
public final class ClockWindow320 {

    private long baseTime;
    private long slot;
    private long jitter;

    private void refresh()
    {
        this.baseTime = (System.currentTimeMillis()/1000/*sec.*/) - 320025600/*sec.*/;
        this.slot = Math.abs(random.nextLong()%10);
        this.jitter = Math.abs(random.nextLong()%300/*sec.*/);
    }

    public final int windowMask(long time)
    {
        this.refresh();
        long decodedSlot = time - (time/10)*10;
        // Example: slot 2, jitter 100, base 1000 give 17002, and 1700 - 2*300 - 1000 = 100, under
        // 300, so 0. The value stops matching once the clock moves on by 300 + jitter seconds.
        return Math.abs(time/10 - decodedSlot*300 - this.baseTime) < 300 ? 0x0000 :
                0x00ff;
    }

    public final long nextTimestamp() {
        this.refresh();
        this.baseTime += this.slot*300;
        this.baseTime += this.jitter;
        return this.baseTime*10 + this.slot + 3 - 3;
    }

    public final long nextTimestampAlt() {
        this.refresh();
        this.baseTime += this.slot*300;
        this.baseTime += this.jitter;
        // The +3 shifts the decoded slot, so the difference is at least 601 and this always gives
        // 255.
        return this.baseTime*10 + this.slot + 3;
    }


    private final static SecureRandom random;
    static  {
        random = new SecureRandom();
    }
}
