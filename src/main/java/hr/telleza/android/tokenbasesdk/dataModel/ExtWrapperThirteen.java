package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/*package*/ final class ExtWrapperThirteen
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt setMode = null;
  
  @Override
  public final SecureBuffer generate (final char idx)
    throws TokenException
  {
    final SecureBuffer commands = SecureBuffer.wrap (new char[] {});
    final SecureBuffer getOrUpdateEntryIndex = setMode.wrapWithLayerAa ().concat (commands, true);
    commands.clear ();
    return getOrUpdateEntryIndex;
  }
  

	ExtWrapperThirteen(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.setMode = activator;
  }
  
}
