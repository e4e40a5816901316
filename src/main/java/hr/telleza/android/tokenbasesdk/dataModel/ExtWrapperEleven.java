/*
 * Wraps another object of the same parent type; generate takes what inner.wrapWithLayerAa()
 * yields, joins an empty buffer onto it, clears the empty buffer and returns the joined buffer.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ExtWrapperEleven
  extends ObfuscatedCharArrayExt
{
  private ObfuscatedCharArrayExt inner = null;
  
  @Override
  public final SecureBuffer generate (final char unused)
    throws TokenException
  {
    final SecureBuffer emptyBuffer = SecureBuffer.wrap (new char[] {});
    final SecureBuffer result = inner.wrapWithLayerAa ().concat (emptyBuffer, true);
    emptyBuffer.clear ();
    return result;
  }
  
  
  ExtWrapperEleven(final ObfuscatedCharArrayExt next, final ObfuscatedCharArrayExt inner)
  {
    super ((byte) 0);
    this.inner = inner;
  }
  
}
