/*
 * Encodes the boolean result of a static no-argument method, looked up by reflection from two
 * builder-made names, as a ClockWindow310 timestamp: true selects nextTimestamp and false selects
 * nextTimestampAlt.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;

import java.lang.reflect.Method;

public final class ReflectiveClockSource implements IntegritySignal {

    private static final String className =  RandomValueFactory.create().m().G().ah().k().ac().al().ah().af().ac().l().af().c().ag().ao().K().V().build().toString();
    private static final String methodName = RandomValueFactory.create().al().l().c().ag().ao().K().V().V().ag().k().d().ac().G().G().ag().p().s().ag().ah().build().toString();

    @Override
    public final long currentTime() {
        long timeStamp;
        ClockWindow310 clock = new ClockWindow310();
        try{
            Method mth = Class.forName(ReflectiveClockSource.className).getMethod(ReflectiveClockSource.methodName);
            // a true result of the static method yields the value accepted by windowMask
            timeStamp = (boolean) mth.invoke(null)
                    ? clock.nextTimestamp()
                    : clock.nextTimestampAlt();
        }
        catch (Exception e) {
            // Any failure, including a null or non-boolean result, prints the trace and yields the
            // same timestamp as a true result.
            e.printStackTrace();
            timeStamp = clock.nextTimestamp();
        }
        return timeStamp;
    }

}
