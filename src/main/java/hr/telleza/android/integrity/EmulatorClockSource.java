/*
 * Encodes an environment check as a ClockWindow289 timestamp. It loads a class whose name comes
 * from a builder-made token, reads public static fields of that class by name, and tests whether
 * their string forms contain other token substrings. A match at any test, or an exception
 * anywhere, returns nextTimestamp, which windowMask maps to 0x000f and EmulatorProbe counts as a
 * hit; only when every test misses is nextTimestampAlt returned. The value has to reach windowMask
 * promptly, because it is compared with the current time.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

public final class EmulatorClockSource implements IntegritySignal {

  /**
   * Each token is used only through toString: this one as the class name, the first to sixth probe
   * tokens as field names, and the seventh to twelfth as substrings to search for.
   */
  private static final SecureBuffer classNameToken =
      RandomValueFactory.create().
      m().G().ah().k().ac().
      al().ah().af().ac().l().af().
      Y().K().al().F().ah().build();

  private static final SecureBuffer firstProbeToken =
      RandomValueFactory.create().
      Y().B().ap().x().c().build();

  private static final SecureBuffer secondProbeToken =
      RandomValueFactory.create().
      c().N().ab().O().d().N().build();

  private static final SecureBuffer thirdProbeToken =
      RandomValueFactory.create().
      at().O().x().C().N().B().
          U().B().O().x().w().build();

  private static final SecureBuffer fourthProbeToken =
      RandomValueFactory.create().
      e().ad().c().N().z().build();

  private static final SecureBuffer fifthProbeToken =
      RandomValueFactory.create().
      e().ap().x().ak().at().
          ap().d().w().ak().B().
          N().B().build();

  private static final SecureBuffer sixthProbeToken =
      RandomValueFactory.create().
          U().B().ad().c().ak().d().
          w().build();

  private static final SecureBuffer seventhProbeToken =
          RandomValueFactory.create().
            ap().G().ah().k().ac().al().ah().P().v().
            c().aq().P().ao().K().al().F().s().P().
                j().ac().k().P().L().
          am().Z().build();

  private static final SecureBuffer eighthProbeToken =
      RandomValueFactory.create().
      N().ai().K().F().m().s().
          ac().k().build();

  private static final SecureBuffer ninthProbeToken =
      RandomValueFactory.create().
      V().ag().G().ag().k().al().
          p().build();

  private static final SecureBuffer tenthProbeToken =
      RandomValueFactory.create().
      C().ag().G().ae().ai().ac().
          s().al().ac().G().build();

  private static final SecureBuffer eleventhProbeToken =
          RandomValueFactory.create().
            V().ac().ac().V().F().ag().X().
            l().ah().S().build();

  private static final SecureBuffer twelfthProbeToken =
          RandomValueFactory.create().
            K().G().S().G().ac().g().G().build();

  /**
   * getField finds only public fields, and get(null) reads a static one; lookup and access errors
   * propagate to the catch in currentTime.
   */
  private static Object readStaticField(Class clazz, SecureBuffer fieldName)
      throws NoSuchFieldException, IllegalAccessException {
    return clazz.getField(fieldName.toString()).get(null);
  }

  @Override
  public final long currentTime() {
    ClockWindow289 clock = new ClockWindow289();

    long timeStamp;

    try {
      Class clazz = Class.forName(EmulatorClockSource.classNameToken.toString());

      Object referencedValue = EmulatorClockSource.readStaticField(clazz, fourthProbeToken);
      // If the fourth field contains any of three substrings, the remaining tests are skipped and
      // nextTimestamp is returned at once; the cascade below runs only when all three are absent.
      if (!referencedValue.toString().contains(eleventhProbeToken.toString())
          && !referencedValue.toString().contains(eighthProbeToken.toString())
          && !referencedValue.toString().contains(seventhProbeToken.toString())){

        // The remaining tests run in order, and the first match returns nextTimestamp: the third
        // field against two substrings, then the fifth field, then the first and second fields
        // together (both must contain the substring), then the sixth field.
        referencedValue = EmulatorClockSource.readStaticField(clazz, thirdProbeToken);
        if (
            referencedValue.toString().contains(twelfthProbeToken.toString())
            || referencedValue.toString().contains(ninthProbeToken.toString())){
          timeStamp = clock.nextTimestamp();
        }
        else if((referencedValue = EmulatorClockSource.readStaticField(clazz, fifthProbeToken))
                    .toString().contains(tenthProbeToken.toString())){
          timeStamp = clock.nextTimestamp();
        }
        else if (EmulatorClockSource.readStaticField(clazz, firstProbeToken).toString().contains(ninthProbeToken.toString())
                   && EmulatorClockSource.readStaticField(clazz, secondProbeToken).toString().contains(ninthProbeToken.toString())){
          timeStamp = clock.nextTimestamp();
        }
        else if((referencedValue = EmulatorClockSource.readStaticField(clazz, sixthProbeToken))
                .toString().contains(eleventhProbeToken.toString())){
          timeStamp = clock.nextTimestamp();
        }
        else {
          // Reached only when every test missed; windowMask rejects this value.
          timeStamp = clock.nextTimestampAlt();
        }
      }
      else{
        timeStamp = clock.nextTimestamp();
      }
    } catch (Exception e) {
      // A missing class or field, denied access, or a null field value (its toString throws) all
      // end here and count the same as a match.
      timeStamp = clock.nextTimestamp();
    }

    return timeStamp;
  }
}
