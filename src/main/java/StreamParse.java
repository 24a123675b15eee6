import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.xml.bind.DatatypeConverter;

/**
 * Static fields hold per-call scratch state, so concurrent calls to parseMivavioRawStream share them
 * and must not overlap.
 */
public class StreamParse {
    /** The hex stream representing the sensor output.
      *
      * The key is exposed to the outside so that the
      * receiver node knows the source of each bit stream
      * for EKF filter use; after returning, it serves
      * as the index.
      */
    private static byte keyMask=(byte)0xF0, timeMask=(byte)0x0F, timeAndkey, keyResult, timeResult;
    private static String nodeKey;
    
    /**
     * @param packet hex string: two-character handle followed by the raw sensor bytes
     * @return {handle-nodeKey, comma separated little-endian 16-bit values}
     */
    public static String[] parseMivavioRawStream(String packet){
        // The first two characters are the counter which helps identify the byte stream
        String handle = packet.substring(0, 2);
        // The raw sensor outputs
        ByteBuffer sensorOutput = ByteBuffer.wrap(DatatypeConverter.parseHexBinary(packet.substring(2)));
        
		// Byte 1 holds the node key in its high nibble and time bits in its low nibble
		timeAndkey = sensorOutput.get(1);
        keyResult = (byte) (timeAndkey & keyMask);
		// The shift is arithmetic on a sign-extended byte, so a high nibble of 8 or more yields a
		// negative key, e.g. 0xA0 becomes -6.
		keyResult >>= 4;
		nodeKey = String.valueOf(keyResult);
		timeResult = (byte) (timeAndkey & timeMask);
		// Byte 1 is overwritten with only its time bits so the key nibble does not leak into the
		// first 16-bit value.
		sensorOutput.put(1, timeResult);
		sensorOutput.order(ByteOrder.LITTLE_ENDIAN);
		// The short view starts at byte 0 and reads pairs, so an odd byte count leaves the last
		// byte unused; bytes 01 02 give 513.
		ShortBuffer shortBuffer = sensorOutput.asShortBuffer();
		
		// Data packet to be returned
		StringBuilder dataString = new StringBuilder();
		// First chunk is the key, as the identifier; the data is the second one in the return packet.
		// The dataKey is made of the handle and nodeKey.
		StringBuilder dataKey = new StringBuilder();
        dataKey.append(handle);
        dataKey.append("-");
        dataKey.append(nodeKey);
        
		// Commas go only between values, so an empty payload yields an empty data string.
		while (shortBuffer.hasRemaining()){
			dataString.append(shortBuffer.get());
			if (shortBuffer.hasRemaining())
				dataString.append(',');
		}
		return new String[]{dataKey.toString(), dataString.toString()};

    }
      
      
}
