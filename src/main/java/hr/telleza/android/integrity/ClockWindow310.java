package hr.telleza.android.integrity;

import java.security.SecureRandom;

/**
 * Encodes a check result as a time-based value: read soon after creation, values from
 * nextTimestamp give 15 in windowMask and values from nextTimestampAlt give 240.
 */
public final class ClockWindow310 {

    private long baseTime;
    private long slot;
    private long jitter;

    private void refresh()
    {
        this.baseTime = (System.currentTimeMillis()/1000/*sec.*/) - 309916800/*sec.*/;
        this.slot = Math.abs(random.nextLong()%10);
        this.jitter = Math.abs(random.nextLong()%500/*sec.*/);
    }

    public final int windowMask(long time)
    {
        this.refresh();
        long decodedSlot = time - (time/10)*10;
        // Example: slot 2, jitter 100, base 1000 give 21002, and 2100 - 2*500 - 1000 = 100, under
        // 500, so 15. The value stops matching once the clock moves on by 500 + jitter seconds.
        return Math.abs(time/10 - decodedSlot*500 - this.baseTime) < 500 ? 0x000f :
                0x00f0;
    }

    public final long nextTimestamp() {
        this.refresh();
        this.baseTime += this.slot*500;
        this.baseTime += this.jitter;
        return this.baseTime*10 + this.slot + 3 - 3;
    }

    public final long nextTimestampAlt() {
        this.refresh();
        this.baseTime += this.slot*500;
        this.baseTime += this.jitter;
        // The +3 shifts the decoded slot, so the difference is at least 1001 and this always gives
        // 240.
        return this.baseTime*10 + this.slot + 3;
    }


    private final static SecureRandom random;
    static  {
        random = new SecureRandom();
    }
}
