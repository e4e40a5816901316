package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperSix
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt updateEditTimezone = null;
  
  @Override
  public final SecureBuffer generate (final char onPromote)
    throws TokenException
  {
    final SecureBuffer changeId = SecureBuffer.wrap (new char[] {});
    final SecureBuffer copy = updateEditTimezone.wrapWithLayerAa ().concat (changeId, true);
    changeId.clear ();
    return copy;
  }
  

	ExtWrapperSix(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.updateEditTimezone = activator;
  }
  
}
