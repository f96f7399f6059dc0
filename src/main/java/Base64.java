/**
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) into bytes. The first
 * static block fills the 64-character alphabet, and the second builds a 128-entry reverse table
 * from it, marking every other ASCII code -1. decode strips trailing '=' characters and turns each
 * group of four characters into up to three bytes. It throws IllegalArgumentException when the
 * length is not a multiple of 4 or when a character is outside the table.
 */
public class Base64 { 
    private static char[] alphabet = new char[64];
    static {
        int p = 0;
        for (char c = 'A'; c <= 'Z'; c++) { alphabet[p++] = c; };
		for (char c = 'a'; c <= 'z'; c++) { alphabet[p++] = c; };
		for (char c = '0'; c <= '9'; c++) { alphabet[p++] = c; };
		alphabet[p++] = '+'; alphabet[p++] = '/';
	}
	private static byte[] decodeTable;
    static {
		decodeTable = new byte[128];
		for (int i = 0; i < decodeTable.length; i++) { decodeTable[i] = -1; };
		for (int i = 0; i < 64; i++) { decodeTable[alphabet[i]] = (byte) i; }
	} 
    private Base64() {}
    
    public static byte[] decodeString(String s) { return decode(s.toCharArray()); }
     
    public static byte[] decode(char[] data) {
    	int len = data.length;
    	if (len % 4 != 0) { throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4."); }
    	while (len > 0 && data[len-1] == '=') { len--; };
		// Four characters carry three bytes, so the padding-free length fixes the output size:
		// "QUI=" trims to len 3, giving 3*3/4 = 2 bytes.
		int len34 = len * 3 / 4; byte[] out = new byte[len34]; int outIndex = 0, i = 0;
		while (i < len) {
		    char c0 = data[i++];
		    char c1 = data[i++];
		    // Missing characters count as 'A' (0). The len34 checks below stop the output there.
		    char c2 = i < len ? data[i++] : 'A';
		    char c3 = i < len ? data[i++] : 'A';
		    // This range check must come before indexing decodeTable, which has only 128 entries.
		    if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) { 
		    	throw new IllegalArgumentException ("Illegal character in Base64 encoded data."); } 
		    byte b0 = decodeTable[c0]; byte b1 = decodeTable[c1], b2 = decodeTable[c2], b3 = decodeTable[c3];
		    if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
		    	throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
		    }
		    // Packs the four 6-bit values into three bytes; o0 takes all six bits of b0 plus the
		    // top two bits of b1, and the byte casts below drop any higher bits.
		    int o0 = ( b0 <<2) | (b1>>>4), o1 = ((b1 & 0xf)<<4) | (b2>>>2), o2 = ((b2 &3)<<6) | b3;
			out[outIndex++] = (byte) o0;
			if (outIndex < len34) out[outIndex++] = (byte) o1;
			if (outIndex < len34) out[outIndex++] = (byte) o2;
		} return out;
    }
}
