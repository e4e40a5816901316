package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/*package*/ final class ExtWrapperEight
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt initSchedule = null;
  
  @Override
  public final SecureBuffer generate (final char reloadIfChangedWid)
    throws TokenException
  {
    final SecureBuffer emptyBuffer = SecureBuffer.wrap (new char[] {});
    final SecureBuffer idBytes = initSchedule.wrapWithLayerAa ().concat (emptyBuffer, true);
    emptyBuffer.clear ();
    return idBytes;
  }
  
  
  /*package*/ ExtWrapperEight(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.initSchedule = activator;
  }

}
