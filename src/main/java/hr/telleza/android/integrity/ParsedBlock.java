/*
 * Pairs the length decoded from a header with the header's leftover decrypted bytes, as returned
 * by TokenRecordReader.readPadded.
 */
package hr.telleza.android.integrity;

class ParsedBlock
{
	private int length;
	private byte[] data;

	ParsedBlock(TokenRecordReader reader, int length, byte[] data)
	{
		this.length = length;
		this.data = data;
	}

	public int getLength()
	{
		return this.length;
	}

	public byte[] getData()
	{
		return this.data;
	}
}
