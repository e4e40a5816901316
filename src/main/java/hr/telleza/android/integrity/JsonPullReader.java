/*
 * Reads JSON from a byte stream one token at a time as a pull parser, so the caller drives it by
 * calling beginObject or beginArray, the key readers, readValue and the end checks in the order
 * the expected document dictates. Every read goes through readByte, which serves bytes from a
 * 1024-byte pushback stack before refilling a 16 KB buffer from the input stream, and reports end
 * of stream as a null Byte. Peek methods such as isNull, isObjectEnd, isArrayEnd and checkNextKey
 * read ahead and then push the bytes back, so the next read sees the same input. Value readers
 * also consume the separator after a value: a comma is swallowed, while a closing brace or bracket
 * is pushed back for isObjectEnd, isArrayEnd or endArray to see.
 */
package hr.telleza.android.integrity;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


/**
* Enables de-serialization of JSON formatted streams to standard datatypes.
*/
public final class JsonPullReader
{
    private StringBuilder text;

    /**
     * Source of all bytes; close sets it to null, so a second close does nothing.
     */
    private InputStream input;
    /**
     * Handed to every JsonStringBuffer that readString creates.
     */
    private Context context;
    /**
     * Top of the pushback stack: 1024 means empty, unreadByte and unreadBytes move it down, and
     * readByte moves it back up as it returns pending bytes.
     */
    private int         pushbackPos;
    /**
     * Next unread index in readBuffer; readByte refills the buffer once it reaches readLen.
     */
    private int         readPos;
    /**
     * Count of valid bytes in readBuffer from the last stream read, which can be fewer than the
     * buffer length.
     */
    private int         readLen;
    private byte        pushbackBuffer[];
    private byte        readBuffer[];
    /**
     * Pattern for Calendar values: day, month and year, then the time with milliseconds, then a
     * numeric zone offset after the second space. It is shared by every Calendar read, and
     * readValue changes its time zone before each parse.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss.SSS Z", Locale.US );
    private long lastIndex = -1, byteCount = 0;
    
   
    /**
     * Uses the private constructor with no pinning strategy.
     */
    public JsonPullReader(Context context, InputStream inputStream )
    {
        this( context, inputStream, null );
    }

    
    private JsonPullReader(Context context, InputStream inputStream, PinningStrategy pinner )
    {
        this.input = inputStream;
        this.context = context;
        // Pushback buffer is filled from the end towards the start
        this.pushbackPos = 1024;
        // The size must stay equal to the starting pushbackPos and to the 1024 bound checked in
        // readByte, or pending bytes would be lost or read past the array.
        this.pushbackBuffer = new byte[1024];
        this.readBuffer = new byte[16384];
        // Starting both positions at -1 makes the first readByte see readPos >= readLen and fill
        // the buffer from the stream.
        this.readPos = -1;
        this.readLen = -1;
    }
    
    
    
    
	/**
	 * Pushes one byte on the stack. Because the stack is last-in first-out, bytes pushed one at a
	 * time come back in reverse order, so callers that return several bytes use unreadBytes
	 * instead. At most 1024 bytes can be pending.
	 */
	private void unreadByte(byte value) throws JsonWriteException
	{
		if (pushbackPos <= 0)
			throw new JsonWriteException("No more space in pushback buffer.");
		--pushbackPos;
		pushbackBuffer[pushbackPos] = value;
	}


    /**
     * Copies the whole array just below the current top so its bytes come back in array order. For
     * example, with an empty stack pushing the four bytes of null fills slots 1020 to 1023, and
     * readByte then returns n, u, l, l. Any failure, including the capacity check, is rethrown
     * with the general pushing-back message.
     */
    private void unreadBytes(byte[] value) throws JsonWriteException
    {
        try {
            if ((pushbackPos - value.length) < 0)
                throw new JsonWriteException("No more space in pushback buffer.");
            System.arraycopy(value, 0, pushbackBuffer, pushbackPos - value.length, value.length);
            pushbackPos -= value.length;
        }
        catch (Exception ex) {
            throw new JsonWriteException("Error while pushing back bytes to stream", ex);
        }
    }

   
    /**
     * Skips every byte whose signed value is at most 32 and returns the first byte above that, or
     * null at end of stream. UTF-8 bytes at or above 0x80 are negative as Java bytes, so they
     * count as whitespace here too.
     */
    private Byte skipWhitespace() throws JsonWriteException
    {
		Byte theByte = Byte.valueOf((byte)0);
		
		do
		{
    		theByte = readByte();
            if (theByte == null){
                return theByte;
            }
		}
		while (theByte.byteValue() <= 32);
		
		return theByte;
    }
    


    /**
     * Returns the next byte as a boxed Byte, or null at end of stream, and wraps any I/O failure
     * in JsonWriteException.
     */
    private Byte readByte() throws JsonWriteException
    {
		Byte theByte;
        try {
			// Pushed-back bytes come first, so input that a peek method returned is read again
			// before any new stream data.
			if (pushbackPos < 1024)
			{
				theByte = pushbackBuffer[pushbackPos];
				++pushbackPos;
                
				return theByte;
			}
			if (readPos >= readLen)
			{
    			// InputStream.read fills at most the buffer length and returns -1 only at end of
    			// stream. readLen then stays -1, so a later call tries the stream again and gets
    			// null again.
    			readLen = input.read(readBuffer);
    			if (readLen == -1)
    			{
    				return null;
    			}
    			// A refill always restarts at index zero, because the earlier contents have all
    			// been consumed.
    			readPos = 0;
    		}

			theByte = readBuffer[readPos];
    		++readPos;

    		return theByte;
        }
        catch (Exception ex){
            throw new JsonWriteException("Error while reading byte from stream", ex);
        }
    }
    


    /**
     * Parses one quoted JSON string and returns its decoded text. State 1 reads plain characters,
     * state 2 handles the byte after a backslash, and state 3 means the closing quote was seen and
     * ends the loop. Leading whitespace is skipped before the opening quote, and bytes are decoded
     * as UTF-8.
     */
    private String readString() throws JsonWriteException 
    {
        Byte     theChar;
        int         state = -1;
        byte []     bytes;
        JsonStringBuffer    stringBuffer = new JsonStringBuffer(context, 2048);
        
        state = 1;
        

        theChar = skipWhitespace();
        
        // A missing opening quote is an error, and so is end of stream, which shows up in the
        // message as null.
        if (theChar == null || theChar.byteValue() != (byte)'"')
        {
            throw new JsonWriteException("Error while reading JSON string value. Expecting '\"' character but found: " + theChar);
        }
        
        
        // Read rest of string
        while (state != 3)
        {
            theChar = readByte();
            // End of stream inside the quotes is an error, because an unterminated string is never
            // returned.
            if (theChar == null)
                throw new JsonWriteException("Error while reading JSON string value.");
            
            switch (state)
            {
                case 1:
                    // Regular string character
                    if (theChar.byteValue() == (byte)'\\')
                    {
                        state = 2;
                    }
                    else if (theChar.byteValue() == (byte)'"')
                    {
                        state = 3;
                    }
                    else  if (theChar.byteValue() < 0){
                        // Multi-byte UTF-8 sequence, length taken from the lead byte
                        int v = theChar.byteValue() + 256;
                        // The lead byte sets the sequence length: 0xF0 and above gives 4 bytes,
                        // 0xE0 and above gives 3, and anything else gives 2. For example, é is
                        // sent as C3 A9: the lead byte -61 plus 256 is 195, so one more byte is
                        // read and the pair decodes to é.
                        if (v >= 240){
                            bytes = new byte[4];
                        }
                        else if (v >= 224){
                            bytes = new byte[3];
                        }
                        else {
                            bytes = new byte[2];
                        }
                        bytes[0] = theChar.byteValue();
                        for (int i = 1; i < bytes.length; i++){
                            Byte next = readByte();
                            if (next == null)
                                throw new JsonWriteException("Error while reading JSON string value.");
                            bytes[i] = next;
                        }
                        try {
                            // UTF-8 is a charset every Java platform must support, so the catch
                            // below is not reached in practice.
                            String s = new String(bytes, "UTF-8");
                            
                            stringBuffer.append(s);
                        }
                        catch (UnsupportedEncodingException ex){
                            
                        }
                    }
                    else {
                        // A byte from 0 to 127 is plain ASCII, so casting it to char gives the
                        // same character.
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    break;
                    
                case 2:
                    //Checking escaped string characters
                    if (theChar.byteValue() == '\\'){
                        // Escaped backslash
                        stringBuffer.append("\\");
                        state = 1;
                    }
                    else if (theChar.byteValue() == '"'){
                        stringBuffer.append("\"");
                        state = 1;
                    }
                     else if (theChar.byteValue() == '/'){
                        // Escaped forward slash
                        stringBuffer.append("/");
                        state = 1;
                    }
                    else if (theChar.byteValue() == 'b'){
                        // Escaped charb
                        stringBuffer.append("\b");
                        state = 1;
                    }
                     else if (theChar.byteValue() == 'f'){
                        // Escaped charf
                        stringBuffer.append("\f");
                        state = 1;
                    }
                     else if (theChar.byteValue() == 'n'){
                        // Escaped charn
                        stringBuffer.append("\n");
                        state = 1;
                    }
                     else if (theChar.byteValue() == 'r'){
                        // Escaped charr
                        stringBuffer.append("\r");
                        state = 1;
                    }
                     else if (theChar.byteValue() == 't'){
                        // Escaped chart
                        stringBuffer.append("\t");
                        state = 1;
                    }
                     else if (theChar.byteValue() == 'u'){
                        // Hex encoded char
                        int code = 0;
                        for (int i = 0; i < 4; i++){
                            theChar = readByte();
                            if (theChar == null){
                                // End of stream inside the four hex digits is an error.
                                throw new JsonWriteException("Error while reading hex value within string constant.");
                            }
                            code = code * 16 + Character.digit((char)theChar.byteValue(), 16);
                        }
                        stringBuffer.append((char)code);

                        state = 1;
                    }
                default:                            
            }
        }
    

        return stringBuffer.toString();
    }
    


    /**
     * Checks that the next token is a JSON number and returns its text without converting it. The
     * first byte must be a minus sign or a digit. The number ends at whitespace, comma, ']', '}'
     * or ')'. It is accepted only in a state that has just read a digit: leading zero, integer
     * digits, fraction or exponent digits. For example, 0.25 followed by a comma goes from leading
     * zero to fraction, stops at the comma, pushes the comma back and returns "0.25". Input such
     * as 1e followed by a comma ends in exponent start and throws.
     */
    private String readNumber() throws JsonWriteException
    {

        StringBuilder stringBuffer = new StringBuilder();
        Byte        theChar;
        
        // States
        byte            state;
        
        // State values
        int             leadingZero = 1, integerDigits = 3, fraction = 4, exponentStart = 5, exponentSign = 6, exponentDigits = 7;
        int             error = -1;
        
        // Start reading the value
        do
        {
            // Leading whitespace is skipped, so the number may follow a colon or a comma after
            // spaces.
            theChar = skipWhitespace();
            
            if (theChar.byteValue() == (byte)'-' || theChar.byteValue() == (byte)'0' || (theChar.byteValue() >= (byte)'0' && theChar.byteValue() <= (byte)'9'))
            {
                break;
            }
            
            throw new JsonWriteException("Error while reading JSON string number. Expecting  '0' or '-', found: " + theChar);
        }
        while (true);
        
        
        
        // Starting on the right foot
        if (theChar.byteValue() == (byte)'0')
            state = (byte)leadingZero;
        else if (theChar.byteValue() == (byte)'0')
            state = (byte)2;
        else
            state = (byte)integerDigits;
        
        // The first character is kept in the text whether it is a sign or a digit.
        stringBuffer.append((char)theChar.byteValue());
            
        do
        {
            theChar = readByte();
            if (theChar == null)
            {
                throw new JsonWriteException("Error while reading JSON number value.");
            }

            // Ending characters are checked before the state switch, so for these bytes only this
            // branch runs and the inner delimiter branches never do.
            if (theChar.byteValue() == (byte)',' ||
                theChar.byteValue() == (byte)')' || 
                theChar.byteValue() == (byte)']' || 
                theChar.byteValue() == (byte)',' || 
                theChar.byteValue() == (byte)'\t' ||
                theChar.byteValue() == (byte)'\r' ||
                theChar.byteValue() == (byte)'\n' ||
                theChar.byteValue() == (byte)' ' ||
                theChar.byteValue() == (byte)'}' || 
                theChar.byteValue() == (byte)']')
            {
                // End of object member or end of array
                if (state == (byte)leadingZero || state == (byte)integerDigits || state == (byte)fraction || state == (byte)exponentDigits)
                {
                    // Only the structural characters are pushed back so the caller's separator
                    // check can see them, while whitespace is simply consumed.
                    if ((theChar.byteValue() == (byte)'}') ||
                        (theChar.byteValue() == (byte)']') ||
                        (theChar.byteValue() == (byte)','))
                        unreadByte(theChar.byteValue());

                    return stringBuffer.toString();
                }
                
                // Reaching an ending character in a state without a final digit, such as right
                // after '.' or 'e', breaks out of the loop to the exception below.
                state = (byte)error;
                break;
            }
            
            
            switch (state)
            {
                // The error state was set by the previous byte, so any further byte ends the read
                // with an exception. This is how 01 is rejected: a digit after a leading zero sets
                // the error state.
                case -1:
                    throw new JsonWriteException("Error while reading JSON number value.");
                
                // After a single leading zero only a decimal point or an exponent may follow.
                case 1:
                    // Last digit was a zero
                    if (theChar.byteValue() == (byte)'.')
                    {
                        // Decimal
                        state = (byte)fraction;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if (theChar.byteValue() == (byte)'e' || theChar.byteValue() == (byte)'E')
                    {
                        // Exponent
                        state = (byte)exponentStart;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if ((theChar.byteValue() == (byte)',') || (theChar.byteValue() == (byte)']') || (theChar.byteValue() == (byte)'}'))
                    {
                        unreadByte(theChar.byteValue());
                        return stringBuffer.toString();
                    }
                    else
                        state = (byte)error;
                    break;
                    
                case 2:
                    // Positive number, starts with zero
                    if (theChar.byteValue() >= (byte)'1' && theChar.byteValue() <= (byte)'9')
                    {
                        state = (byte)integerDigits;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else
                        state = (byte)error;
                    break;
                    
                // Sign or nonzero first digit: more digits, a decimal point or an exponent may
                // follow.
                case 3:
                    // Regular positive number
                    if (theChar.byteValue() >= (byte)'0' && theChar.byteValue() <= (byte)'9')
                    {
                        state = (byte)integerDigits;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if (theChar.byteValue() == (byte)'.')
                    {
                        // Decimal
                        state = (byte)fraction;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if (theChar.byteValue() == (byte)'e' || theChar.byteValue() == (byte)'E')
                    {
                        // Exponent
                        state = (byte)exponentStart;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if ((theChar.byteValue() == (byte)',') || (theChar.byteValue() == (byte)']') || (theChar.byteValue() == (byte)'}'))
                    {
                        unreadByte(theChar.byteValue());
                        return stringBuffer.toString();
                    }
                    else
                        state = (byte)error;
                    break;
                
                // Fraction digits, which may be followed by an exponent but not by another point.
                case 4:
                    // Decimal
                    if (theChar.byteValue() >= (byte)'0' && theChar.byteValue() <= (byte)'9')
                    {
                        state = (byte)fraction;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if (theChar.byteValue() == (byte)'e' || theChar.byteValue() == (byte)'E')
                    {
                        // Exponent
                        state = (byte)exponentStart;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if ((theChar.byteValue() == (byte)',') || (theChar.byteValue() == (byte)']') || (theChar.byteValue() == (byte)'}'))
                    {
                        unreadByte(theChar.byteValue());
                        return stringBuffer.toString();
                    }
                    else
                        state = (byte)error;
                    break;
                
                // The exponent needs a digit or one sign character before its digits.
                case 5:
                    // Beginning of exponent
                    if (theChar.byteValue() >= (byte)'0' && theChar.byteValue() <= (byte)'9')
                    {
                        state = (byte)exponentDigits;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if (theChar.byteValue() == (byte)'-' || theChar.byteValue() == (byte)'+')
                    {
                        state = (byte)exponentSign;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else
                        state = (byte)error;
                    break;
                
                // A sign must be followed by at least one exponent digit.
                case 6:
                    // Exponent operator
                    if (theChar.byteValue() >= (byte)'0' && theChar.byteValue() <= (byte)'9')
                    {
                        state = (byte)exponentDigits;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else
                        state = (byte)error;
                    break;
                
                // Exponent digits continue until an ending character.
                case 7:
                    // Power
                    if (theChar.byteValue() >= (byte)'0' && theChar.byteValue() <= (byte)'9')
                    {
                        state = (byte)exponentDigits;
                        stringBuffer.append((char)theChar.byteValue());
                    }
                    else if ((theChar.byteValue() == (byte)',') || (theChar.byteValue() == (byte)']') || (theChar.byteValue() == (byte)'}'))
                    {
                        unreadByte(theChar.byteValue());
                        return stringBuffer.toString();
                    }
                    else
                        state = (byte)error;
                    break;
            }
        }
        while (true);
                
        // Reached only through the break after an ending character that came in a non-final state.
        throw new JsonWriteException("Error while reading JSON number value.");
    }
    


    /**
     * Matches the literal true or false one letter at a time after skipping whitespace, and
     * returns it as text. The separator after the literal is left in the stream, and readValue
     * consumes it.
     */
    private String readBoolean() throws JsonWriteException 
    {
        Byte theChar = skipWhitespace();
        
        if (theChar == null){
            throw new JsonWriteException("Reached end of stream source. Expecting 't' or 'f'.");
        }
        if (theChar.byteValue() != (byte)'t' && theChar.byteValue() != (byte)'f'){
            throw new JsonWriteException("Reached end of stream source. Expecting 't' or 'f'.");
        }

        if (theChar.byteValue() == (byte)'t'){
            theChar = readByte();
            if (theChar == null){
                throw new JsonWriteException("Reached end of stream source. Expecting 'r'.");
            }
            if (theChar.byteValue() != (byte)'r'){
                throw new JsonWriteException("Reached end of stream source. Expecting 'r', but recevied: " + (char)theChar.byteValue());
            }
            theChar = readByte();
            if (theChar == null){
                throw new JsonWriteException("Reached end of stream source. Expecting 'u'.");
            }
            if (theChar.byteValue() != (byte)'u'){
                throw new JsonWriteException("Reached end of stream source. Expecting 'u', but recevied: " + (char)theChar.byteValue());
            }
            theChar = readByte();
            if (theChar == null){
                throw new JsonWriteException("Reached end of stream source. Expecting 'e'.");
            }
            if (theChar.byteValue() != (byte)'e'){
                throw new JsonWriteException("Reached end of stream source. Expecting 'e', but recevied: " + (char)theChar.byteValue());
            }
            
            return "true";
        }
        else {
            theChar = readByte();
            if (theChar == null){
                throw new JsonWriteException("Reached end of stream source. Expecting 'a'.");
            }
            if (theChar.byteValue() != (byte)'a'){
                throw new JsonWriteException("Reached end of stream source. Expecting 'a', but recevied: " + (char)theChar.byteValue());
            }
            theChar = readByte();
            if (theChar == null){
                throw new JsonWriteException("Reached end of stream source. Expecting 'l'.");
            }
            if (theChar.byteValue() != (byte)'l'){
                throw new JsonWriteException("Reached end of stream source. Expecting 'l', but recevied: " + (char)theChar.byteValue());
            }
            theChar = readByte();
            if (theChar == null){
                throw new JsonWriteException("Reached end of stream source. Expecting 's'.");
            }
            if (theChar.byteValue() != (byte)'s'){
                throw new JsonWriteException("Reached end of stream source. Expecting 's', but recevied: " + (char)theChar.byteValue());
            }
            theChar = readByte();
            if (theChar == null){
                throw new JsonWriteException("Reached end of stream source. Expecting 'e'.");
            }
            if (theChar.byteValue() != (byte)'e'){
                throw new JsonWriteException("Reached end of stream source. Expecting 'e', but recevied: " + (char)theChar.byteValue());
            }
            
            return "false";            
        }
    }



    /**
     * Matches the literal null letter by letter after skipping whitespace and returns it as text.
     * Callers such as readValue and readNullString then consume the separator after it.
     */
    private String readNull() throws JsonWriteException 
    {
        Byte theChar = skipWhitespace();
    
        if (theChar == null){
            throw new JsonWriteException("Reached end of stream source. Expecting 'n'.");
        }
        if (theChar.byteValue() != (byte)'n'){
            throw new JsonWriteException("Reached end of stream source. Expecting 'n'.");
        }
        
        theChar = readByte();
        if (theChar == null){
            throw new JsonWriteException("Reached end of stream source. Expecting 'u'.");
        }
        if (theChar.byteValue() != (byte)'u'){
            throw new JsonWriteException("Reached end of stream source. Expecting 'u', but recevied: " + (char)theChar.byteValue());
        }
        theChar = readByte();
        if (theChar == null){
            throw new JsonWriteException("Reached end of stream source. Expecting 'l'.");
        }
        if (theChar.byteValue() != (byte)'l'){
            throw new JsonWriteException("Reached end of stream source. Expecting 'l', but recevied: " + (char)theChar.byteValue());
        }
        theChar = readByte();
        if (theChar == null){
            throw new JsonWriteException("Reached end of stream source. Expecting 'l'.");
        }
        if (theChar.byteValue() != (byte)'l'){
            throw new JsonWriteException("Reached end of stream source. Expecting 'l', but recevied: " + (char)theChar.byteValue());
        }
        
        return "null";            
    }


    
    /**
     * Tests whether the next object member has the expected key without consuming anything. If the
     * next non-whitespace byte is not a quote, for example a closing brace, it is pushed back and
     * the result is false. Otherwise the key is read, compared and pushed back with its colon. For
     * comparison, the actual key is cut at its first '-'. An expected key starting with '*' names
     * a marker character, and only the text after the first marker in each key is compared. For
     * example, the actual key ns:id-7 becomes ns:id, and with the expected key *:id both sides
     * reduce to id, giving true.
     */
    public final Boolean checkNextKey( String Key ) throws JsonWriteException
    {
		if (Key == null)
		{
			throw new JsonWriteException("Invalid next expected key specified.");
		}
        
        Byte theChar = skipWhitespace();
        boolean hasTag = false;
        if (theChar != null){
            // The peeked byte goes back before readKey runs, because readString needs the opening
            // quote.
            unreadByte(theChar.byteValue());
            hasTag = (theChar.byteValue() == (byte)'\"');
        }
        
        if (!hasTag){
            return false;
        }
        
		// This consumes the quoted key and the colon.
		String actualKey = readKey();
        
		if (actualKey == null){
			throw new JsonWriteException("Error while reading next rexpected key: '" + Key + "'");
		}
        // Put the key back so it can be read again by the caller
        unreadBytes(( new String("\"" + actualKey.replace("\\", "\\\\").replace("\"", "\\\"") + "\":") ).getBytes());
        if (actualKey.indexOf('-') != -1){
            actualKey = actualKey.substring(0, actualKey.indexOf('-'));
        }
            
		if (Key.startsWith("*"))
		{
			// A lone '*' has no marker character, so it is rejected.
			if (Key.length() <= 1)
			{
				throw new JsonWriteException("Invalid expected key: A marking character must follow wildcard.");
			}
       
			char waste = Key.charAt(1);
			// An actual key without the marker cannot match a wildcard expectation.
			if (actualKey.indexOf(waste) == -1){
				return false;
            }

            actualKey = actualKey.substring(actualKey.indexOf(waste) + 1);
            Key = Key.substring(2);
		}
        actualKey.equals( Key );
		return actualKey.equals( Key );
    }
    
   
    /**
     * Reads the next value as the requested type and consumes the separator that follows it. A
     * JSON null literal is consumed and yields null for any type. Long and Integer are read as
     * bare JSON numbers. String, BigDecimal, Double, Float, Byte and Calendar are parsed from a
     * quoted string, so a double must be sent as "1.5" rather than 1.5. Any other type throws.
     */
    public final <T> T readValue( Class<T> valueType ) 
                throws JsonWriteException
    {
        Object  value = null;
        
        if (isNull()){
            this.readNull();
        }
        else {
            if (valueType.equals(String.class)) {
                value = this.readString();
            } else if (valueType.equals(BigDecimal.class)) {
                value = new BigDecimal(this.readString());
            } else if (valueType.equals(Long.class)) {
                value = Long.valueOf(this.readNumber());
            } else if (valueType.equals(Integer.class)) {
                value = Integer.valueOf(this.readNumber());
            } else if (valueType.equals(Double.class)) {
                value = Double.valueOf(this.readString());
            } else if (valueType.equals(Float.class)) {
                value = Float.valueOf(this.readString());
            } else if (valueType.equals(Byte.class)) {
                // Byte text is read as hexadecimal and narrowed, so "7f" gives 127 and "ff" gives
                // 255, which the cast turns into -1.
                value = new Byte((byte)Integer.parseInt(this.readString(), 16));
            } else if (valueType.equals(Calendar.class)) {
                try {
                    value = Calendar.getInstance();
                    String str = this.readString();
                    // The string is split on spaces, and its third part is the zone offset. For
                    // example, +0100 gives the zone GMT+0100, which is used both to parse and as
                    // the Calendar's zone, so the local fields match the sent text.
                    String[] parts = str.split(" ");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"+parts[2]));
                    Date d = dateFormat.parse(str);
                    ((Calendar) value).setTimeInMillis(d.getTime());
                    ((Calendar) value).setTimeZone(TimeZone.getTimeZone("GMT"+parts[2]));
                } catch (ParseException ex) {
                    throw new JsonWriteException("Error while parsing date value. Error: " + ex.getMessage());
                }
            } else if (valueType.equals(Character.class)) {
                    // A char must arrive as a string of exactly one UTF-16 unit.
                    String str = this.readString();
                    if (str == null) {
                        throw new JsonWriteException("Invalid content received for the char type");
                    }
                    if (str.length() != 1) {
                        throw new JsonWriteException("Invalid content size received for the char type");
                    }

                    value = Character.valueOf(str.charAt(0));
            } else if (valueType.equals(Byte.class)) {
                    String str = this.readString();
                    if (str == null) {
                        throw new JsonWriteException("Invalid content received for the byte type");
                    }
                    if (str.length() != 1) {
                        throw new JsonWriteException("Invalid content size received for the byte type");
                    }

                    value = Byte.parseByte("" + str.charAt(0));
            } else if (valueType.equals(Boolean.class)) {
                    // Boolean values are bare literals that readBoolean matches.
                    String str = this.readBoolean();
                    if (str == null) {
                        throw new JsonWriteException("Invalid content received for the bool type");
                    }
                    if (str.equals("false")) {
                        value = Boolean.parseBoolean(str);
                    } else if (str.equals("true")) {
                        value = Boolean.parseBoolean(str);
                    } else {
                        throw new JsonWriteException("Invalid content received for the bool type");
                    }
            } else {
                throw new JsonWriteException("Unsupported type: " + valueType);
            }
        }

        // After the value, a comma is consumed, while '}' or ']' is pushed back so that
        // isObjectEnd, isArrayEnd or endArray can see it. End of stream here is an error.
        Byte b = this.skipWhitespace();
        if (b == null)
            throw new JsonWriteException("Expected ',', ']' or '}' character, but reached end of stream");
        if ((b != (byte)',' && b != (byte)'}' && b != (byte)']'))
            throw new JsonWriteException("Expected ',', ']' or '}' character, but found: '" + b + "'");
        else if (b == (byte)'}' || b == (byte)']')
            this.unreadByte(b);
            
    	// For a JSON null the value is still null, and casting null to any class succeeds.
    	return valueType.cast(value);
    }
 	

   
    /**
     * Consumes the opening brace after optional whitespace, and throws if the next byte is
     * anything else or the stream has ended.
     */
    public final void beginObject() 
		throws JsonWriteException
    {
        Byte       theChar;
    
        theChar = skipWhitespace();
        
        if (theChar == null || theChar.byteValue() != (byte)'{')
        {
            throw new JsonWriteException("Error while reading JSON string value. Expecting {");
        }

    }

   
    /**
     * Reads a key and its colon and checks it against the expected key, consuming both. An exact
     * mismatch throws. With a '*' wildcard, only the text after the first marker character is
     * compared. If the actual key has no marker at all, null is returned instead of throwing. For
     * example, with *:id the key ns:id is returned whole, and plain id returns null. Unlike
     * checkNextKey, no text after '-' is removed.
     */
    public final String readMatchingKey( String Key )
		throws JsonWriteException
    {
		String actualKey = readString();
		byte theChar = skipWhitespace();

		if (theChar != (byte)':')
		{
			throw new JsonWriteException("Expected ':' character, but found: '" + theChar + "'");
		}
		if (Key.startsWith("*"))
		{
			if (Key.length() <= 1)
			{
				throw new JsonWriteException("Invalid expected key: A marking character must follow wildcard.");
			}
        
			char waste = Key.charAt(1);
			if (actualKey.indexOf(waste) != -1)
			{
				if (!Key.substring(2).equals(actualKey.substring(actualKey.indexOf(waste) + 1)))
				{
					throw new JsonWriteException("Expected key '" + Key.substring(2) + "', but found key: '" + actualKey.substring(actualKey.indexOf(waste) + 1) + "'");
				}
			}
			else{
				actualKey = null;
            }
		}
		else if (!Key.equals(actualKey)){
			throw new JsonWriteException("Expected key '" + Key + "', but found key: '" + actualKey + "'");
        }
      
        return actualKey;
    }

 	
    
    /**
     * Skips the rest of an object whose opening brace was already consumed, so the depth starts at
     * 1. Braces are counted and the skip ends at the matching closing brace. Quoted strings are
     * passed over so braces inside them do not count, and a backslash consumes the next byte so an
     * escaped quote does not end a string. Square brackets are not counted, since arrays only need
     * to stay within the braces. End of stream returns quietly.
     */
    public final void skipObject() 
		throws JsonWriteException
    {
        Byte theChar = (byte)0;
        int numStarts = 1;
        while (numStarts > 0)
        {
            theChar = skipWhitespace();
            if (theChar == null)
                return;
            switch (theChar.byteValue())
            {
                case (byte)'}':
                    numStarts--;
                    break;
                    
                case (byte)'{':
                    numStarts++;
                    break;
                    
                case (byte)'"':
                    int skip = 1;
                    while (skip != 0)
                    {
                        theChar = skipWhitespace();
                        if (theChar == null)
                            return;
                        switch (theChar.byteValue())
                        {
                            case (byte)'"':
                                skip = 0;
                                break;
                                
                             case (byte)'\\':
                             	// Consumes the byte after a backslash so that an escaped quote
                             	// does not end the string.
                             	skipWhitespace();
                                break;
                        }
                    }
                    break;
            }
        }

        if (theChar.byteValue() != (byte)'}')
        {
            throw new JsonWriteException("Error while reading JSON string value. Expecting }");
        }

        // The separator after the object is handled as in readValue, except that end of stream is
        // allowed here.
        theChar = skipWhitespace();

        if (theChar == null)
            return;

        if (theChar.byteValue() != (byte)',' && theChar.byteValue() != (byte)']' && theChar.byteValue() != (byte)'}')
        {
            throw new JsonWriteException("Error while reading JSON string value. Expecting ',', ']', or '}'");
        }
        else if (theChar.byteValue() == (byte)']' || theChar.byteValue() == (byte)'}')
        {
            unreadByte(theChar.byteValue());
        }
    }
    


    /**
     * Peeks at the next non-whitespace byte and pushes it back, so a closing brace is reported but
     * not consumed. End of stream throws.
     */
    public final Boolean isObjectEnd() 
				throws JsonWriteException
    {
        Byte theChar;
        
        theChar = skipWhitespace();
        
        if (theChar == null)
        {
			throw new JsonWriteException("Error while looking for JSON array end tag. No data available");
        }

        unreadByte(theChar.byteValue());

        if (theChar.byteValue() == (byte)'}')
        {
            return true;
        }

        return false;
    }
    
    

	/**
	 * Reads a quoted string with readName, which expects a separator after it rather than a colon,
	 * and throws unless the string equals Key exactly.
	 */
	public final String readExpectedKey( String Key ) 
				throws JsonWriteException
	{
		String actualKey = this.readName();
		if (!actualKey.equals(Key)){
			throw new JsonWriteException("Unexpected JSON key value read.");
        }

		return actualKey;
	}
	


    /**
     * Consumes the opening bracket after optional whitespace, and throws on anything else or at
     * end of stream.
     */
    public final void beginArray() 
		throws JsonWriteException
    {
        Byte       theChar;
    
        theChar = skipWhitespace();
        
        if (theChar == null || theChar.byteValue() != (byte)'[')
        {
            throw new JsonWriteException("Error while reading JSON array value. Expecting [");
        }
    }
    

    /**
     * Like isObjectEnd, but checks for ']'. The bracket stays in the stream for endArray.
     */
    public final Boolean isArrayEnd() 
				throws JsonWriteException
    {
        Byte theChar;
        
        theChar = skipWhitespace();
        
        if (theChar == null)
        {
            throw new JsonWriteException("Error while looking for JSON array end tag. No data available");
        }

        unreadByte(theChar.byteValue());

        if (theChar.byteValue() == (byte)']')
        {
            return true;
        }

        return false;
    }
    


    /**
     * Consumes the closing bracket and then the separator after it. A comma is swallowed, '}' or
     * ']' is pushed back for the enclosing level, and end of stream is allowed.
     */
    public final void endArray() 
		throws JsonWriteException
    {
        Byte       theChar;
    
        theChar = skipWhitespace();
        
        if (theChar == null || theChar.byteValue() != (byte)']')
        {
            throw new JsonWriteException("Error while reading JSON array value. Expecting ]");
        }

        theChar = skipWhitespace();

        if (theChar == null)
            return;

        if (theChar.byteValue() != (byte)',' && theChar.byteValue() != (byte)']' && theChar.byteValue() != (byte)'}')
        {
            throw new JsonWriteException("Error while reading JSON string value. Expecting ',', ']', or '}'");
        }
        else if (theChar.byteValue() == (byte)']' || theChar.byteValue() == (byte)'}')
        {
            unreadByte(theChar.byteValue());
        }
    }
    


    /**
     * Tells whether the next token is the literal null and leaves the stream as it found it. On a
     * mismatch, exactly the bytes already read are pushed back in their original order. For
     * example, input nux reads n, u and x, fails on x and pushes back n, u, x. On a match the
     * literal itself is pushed back, so readNull or readNullString must consume it. End of stream
     * after a partial literal throws instead of returning false.
     */
    public final Boolean isNull() 
		throws JsonWriteException
    {
        Byte theChar; 
    
        theChar = skipWhitespace();
        
        if (theChar == null)
        {
            throw new JsonWriteException("Reached end of stream source. Expecting 'n'.");
        }
        if (theChar.byteValue() != (byte)'n'){
            unreadByte(theChar.byteValue());
            return false;
        }
            
        theChar = readByte();
        if (theChar == null)
        {
            throw new JsonWriteException("Reached end of stream source. Expecting 'u'.");
        }
        if (theChar.byteValue() != (byte)'u'){
            unreadBytes(new byte[] {(byte)'n', theChar});
            return false;
        }
        theChar = readByte();
        if (theChar == null)
        {
            throw new JsonWriteException("Reached end of stream source. Expecting 'l'.");
        }
        if (theChar.byteValue() != (byte)'l'){
            unreadBytes(new byte[] {(byte)'n', (byte)'u', theChar});
            return false;
        }
        theChar = readByte();
        if (theChar == null)
        {
            throw new JsonWriteException("Reached end of stream source. Expecting 'l'.");
        }
        if (theChar.byteValue() != (byte)'l'){
            unreadBytes(new byte[] {(byte)'n', (byte)'u', (byte)'l', theChar});
            return false;
        }
        
        // Leave the literal in the stream for the caller to consume
        unreadBytes("null".getBytes());
        return true;
    }
    

    
    /**
     * Reads a quoted key and the colon after it, allowing whitespace before the colon, and
     * consumes both. The caller then reads the member's value.
     */
    public final String readKey()throws JsonWriteException
    {
        String  key;
        byte    theChar;
        
        key = readString();
        
        theChar = skipWhitespace();
        
        if (theChar != (byte)':')
        {
            throw new JsonWriteException("Expected ':' character, but found: '" + theChar + "'");
        }
        
        return key;
    }
    


    
    /**
     * Reads a quoted string and its separator. A comma is consumed, while ']' or '}' is pushed
     * back for the end checks.
     */
    public final String readName()throws JsonWriteException
    {
        String  name;
        byte    theChar;
        
        name = readString();
        
        theChar = skipWhitespace();
        
        if (theChar != (byte)',' && theChar != (byte)']' && theChar != (byte)'}')
        {
            throw new JsonWriteException("Expected ',', ']' or '}' character, but found: '" + theChar + "'");
        }
        
        if (theChar == (byte)']' || theChar == (byte)'}')
        {
            unreadByte(theChar);
        }
    
        return name;
    }
    
    
    /**
     * Returns a number's text and handles the separator after it. readNumber has already pushed
     * back any ',', ']' or '}' it stopped on, so skipWhitespace finds that byte here. If the
     * number ended with whitespace, the separator is found after it instead.
     */
    public final String readNumberString()throws JsonWriteException
    {
        String  name;
        Byte    theChar;
        
        name = readNumber();
        
        theChar = skipWhitespace();
        
        if (theChar != (byte)',' && theChar != (byte)']' && theChar != (byte)'}')
        {
            throw new JsonWriteException("Expected ',', ']' or '}' character, but found: '" + theChar + "'");
        }
        
        if (theChar == (byte)']' || theChar == (byte)'}')
        {
            unreadByte(theChar.byteValue());
        }
        
        return name;
    }


    
    /**
     * Consumes the literal null and the separator after it, in the same way as readName.
     */
    public final String readNullString()throws JsonWriteException
    {
        String  nullStr;
        byte    theChar;
        
        nullStr = readNull();
        
        theChar = skipWhitespace();
        
        if (theChar != (byte)',' && theChar != (byte)']' && theChar != (byte)'}')
        {
            throw new JsonWriteException("Expected ',', ']' or '}' character, but found: '" + theChar + "'");
        }
        
        if (theChar == (byte)']' || theChar == (byte)'}')
        {
            unreadByte(theChar);
        }

        return nullStr;
    }
    
    
    	
    /**
     * Closes the input stream once and drops the reference, so repeated calls do nothing. An
     * IOException from close is rethrown wrapped.
     */
    public final void close()
            throws JsonWriteException
    {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException ex) {
                throw new JsonWriteException("Error while closing output stream.", ex);
            }
        }
    }
    
    /**
     * Returns an empty string when no text has been set.
     */
    public final String getText()
    {
    	return text != null ? text.toString() : "";
    }
}
