package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperNine
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt source = null;
  
  @Override
  public final SecureBuffer generate (final char convertValueForCascadeForNameField)
    throws TokenException
  {
    final SecureBuffer cfgName = SecureBuffer.wrap (new char[] {});
    final SecureBuffer chartSize = source.wrapWithLayerAa ().concat (cfgName, true);
    cfgName.clear ();
    return chartSize;
  }
  

	ExtWrapperNine(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.source = activator;
  }
  
}
