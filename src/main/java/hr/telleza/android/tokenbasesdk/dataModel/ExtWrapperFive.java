package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/*package*/ final class ExtWrapperFive
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt getSourceHelper = null;
  
  @Override
  public final SecureBuffer generate (final char meta)
    throws TokenException
  {
    final SecureBuffer supply = SecureBuffer.wrap (new char[] {});
    final SecureBuffer load = getSourceHelper.wrapWithLayerAa ().concat (supply, true);
    supply.clear ();
    return load;
  }
  
  
  /*package*/ ExtWrapperFive(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.getSourceHelper = activator;
  }
  
}
