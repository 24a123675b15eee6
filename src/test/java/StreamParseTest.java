import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StreamParseTest {

    @Test
    public void keyIsTakenFromByteOneAndValuesReadSignedLittleEndian() {
        // byte 1 0x37: key 3, time bits 7, so the first value is 0x07F5
        String[] parsed = StreamParse.parseMivavioRawStream("01" + "F537" + "FFFF" + "0201");
        assertArrayEquals(new String[]{"01-3", "2037,-1,258"}, parsed);
    }
}
