package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/*package*/ final class ExtWrapperTwelve
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt instns = null;
  
  @Override
  public final SecureBuffer generate (final char intervalX0)
    throws TokenException
  {
    final SecureBuffer uri = SecureBuffer.wrap (new char[] {});
    final SecureBuffer globalProgressX = instns.wrapWithLayerAa ().concat (uri, true);
    uri.clear ();
    return globalProgressX;
  }
  

	ExtWrapperTwelve(final ObfuscatedCharArrayExt convertSavedCodeToCurrent, final ObfuscatedCharArrayExt activator)
  {
    super ((byte) 0);
    this.instns = activator;
  }
  
}
