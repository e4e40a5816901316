/*
 * Built only by wrapWithLayerSmallK; generate takes the wrapped factory's buffer from
 * generateOrNull, concatenates an empty buffer onto it, then clears that empty one.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class ChainedFactoryTwo
  extends RandomValueFactory
{
  private RandomValueFactory inner = null;
  
  @Override
  public final SecureBuffer generate (final char unused)
    throws TokenException
  {
    final SecureBuffer emptyBuffer = SecureBuffer.wrap (new char[] {});
    final SecureBuffer result = inner.generateOrNull ().concat (emptyBuffer, true);
    emptyBuffer.clear ();
    return result;
  }
  
  
  ChainedFactoryTwo(final RandomValueFactory next, final RandomValueFactory inner)
  {
    // Goes through the parent's byte constructor, preparing the shared random source when still
    // null.
    super ((byte) 0);
    this.inner = inner;
  }
  
}
