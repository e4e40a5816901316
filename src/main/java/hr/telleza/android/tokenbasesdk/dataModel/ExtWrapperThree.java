package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperThree
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt source = null;
  
  @Override
  public final SecureBuffer generate (final char obtainNewBuffer)
    throws TokenException
  {
    final SecureBuffer convertIntArrayToCharArray = SecureBuffer.wrap (new char[] {});
    final SecureBuffer cloneArray = source.wrapWithLayerAa ().concat (convertIntArrayToCharArray, true);
    convertIntArrayToCharArray.clear ();
    return cloneArray;
  }
  

	ExtWrapperThree(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.source = activator;
  }
  
}
