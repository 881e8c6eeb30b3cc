/*
 * Decompresses one gzip member held in a byte array into a new array sized from its trailer.
 * gunzip skips the header, fills the length and distance tables, then loops over blocks, copying
 * stored ones itself and passing Huffman blocks to inflateFixed or inflateDynamic. Those build
 * trees with buildHuffman and decode with inflateBlock. All position and bit state sits in static
 * fields shared by every helper, so calls must not overlap.
 */
package deit;

import java.io.IOException;

public final class GzipInflater {
    private static byte[] input;
    private static int inPos;
    
    /**
     * bitCount is how many bits of the byte in bitBuffer are already used; zero means the next
     * read loads a fresh byte.
     */
    private static int bitBuffer, bitCount;
    
    private static byte[] output;
    private static int outPos;
    
    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    private static byte[] distExtraBits;
    private static short[] distBase;
    
    private static byte[] codeLengthOrder;
    
    //========================================================================================
    // Public API
    //========================================================================================
    
    // Decode
    public static byte[] gunzip(byte[] ginput) throws java.io.IOException {
	try {
	    input = ginput;
	    
	    if (readBits(16) != 0x8b1f || readBits(8) != 8){
		throw new IOException("Invalid GZIP format");
	    }
	    
	    int flags = readBits(8);
	    inPos += 6;
	    
	    // Optional header parts, in order: an extra field with a 16-bit length prefix (flag 4), a
	    // zero-terminated name (8) and comment (16), and a two-byte header checksum (2).
	    if ((flags & 4) != 0){
		inPos += readBits(16);
	    }
	    
	    if ((flags & 8) != 0){
		while (input[inPos++] != 0);
	    }
	    
	    if ((flags & 16) != 0){
		while (input[inPos++] != 0);
	    }
	    
	    if ((flags & 2) != 0){
		inPos += 2;
	    }
	    
	    int uncompressedPos = inPos;
	    // Output is sized from the little-endian size in the last four bytes; inPos then returns
	    // to the first compressed byte.
	    inPos = input.length - 4;
	    
	    output = new byte[readBits(16) | (readBits(16) << 16)];
	    
	    inPos = uncompressedPos;
	    
	    {
		lengthExtraBits = new byte[] {
		    0,0,0,0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5,0,99,99
		};
		lengthBase = new short[] {
		    3,4,5,6,7,8,9,10,11,13,15,17,19,23,27,31,
		    35,43,51,59,67,83,99,115,131,163,195,227,258,0,0
		};
		distExtraBits = new byte[] {
		    0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,
		    7,7,8,8,9,9,10,10,11,11,12,12,13,13
		};
		distBase = new short[] {
		    1,2,3,4,5,7,9,13,17,25,33,49,65,97,129,193,
		    257,385,513,769,1025,1537,2049,3073,4097,6145,8193,12289,16385,24577
		};
		codeLengthOrder = new byte[] {
		    16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15
		};
	    }
	    
	    int last;
	    int type;
	    
	    do {
		last = readBits(1);
		type = readBits(2);
		
		// Setting bitCount to zero drops the rest of the current byte, since inPos already points
		// past it; the second 16-bit field is skipped.
		if (type == 0){
		    bitCount=0;
		    
		    // uncompressed
		    int len = readBits(16);
		    readBits(16);
		    System.arraycopy(input, inPos, output, outPos, len);
		    inPos += len;
		    outPos += len;
		} else if (type == 1){
		    inflateFixed();
		} else if (type == 2){
		    inflateDynamic();
		} else {
		    throw new IOException("Invalid GZIP block");
		}
	    } while (last==0);
	    
	    return output;
	} finally {
	    // Runs on success and failure alike, so the next call starts at offset zero with empty bit
	    // state.
	    outPos = 0;
	    bitCount = bitBuffer = inPos = 0;
	    lengthExtraBits = distExtraBits = codeLengthOrder = null;
	    distBase = lengthBase = null;
	    input = output = null;
	}
    }
    
    //========================================================================================
    // Private
    //========================================================================================
    
    private static void inflateFixed(){
	byte[] lengths = new byte[288];
	
	{
	    int i=0;
	    for (; i<144; i++) lengths[i] = 8;
	    for (; i<256; i++) lengths[i] = 9;
	    for (; i<280; i++) lengths[i] = 7;
	    for (; i<288; i++) lengths[i] = 8;
	}
	
	int[] litTree = buildHuffman(lengths, 287);
	
	byte[] distLengths;
	{
	    int i=0,len;
	    for (distLengths = new byte[32], len = distLengths.length; i<len; i++){
		distLengths[i] = 5;
	    }
	}
	
	inflateBlock(litTree, buildHuffman(distLengths, 31));
    }
    
    private static void inflateDynamic(){
	// 257+n literal/length codes, 1+n distance codes and 4+n code-length codes; code-length
	// lengths arrive in codeLengthOrder and any not sent stay zero.
	int len = readBits(5) + 257;
	int numDistCodes = readBits(5) + 1;
	int numCodeCodes = readBits(4) + 4;
	
	byte[] lengths = new byte[19];
	
	for (int i=0; i<numCodeCodes; i++){
	    lengths[codeLengthOrder[i]] = (byte)readBits(3);
	}
	
	int[] codeLengthTree = buildHuffman(lengths, 18);
	inflateBlock(
		     buildHuffman(lengths = readCodeLengths(codeLengthTree, len), len-1),
		     buildHuffman(lengths = readCodeLengths(codeLengthTree, numDistCodes), numDistCodes-1)
		     );
    }
    
    private static void inflateBlock(int[] litTree, int[] distTree){
	// Below 256 is a literal byte, 256 ends the block, larger symbols start a back-reference.
	// Example: 266 is index 9, base 13 plus one extra bit, so length 13 or 14.
	for (int symbol; (symbol = decodeSymbol(litTree)) != 256; ){
	    if (symbol > 256){
		symbol -= 257;
		int length = lengthBase[symbol];
		
		{
		    int bitsNeeded;
		    if ((bitsNeeded = lengthExtraBits[symbol]) > 0){
			length = length + readBits(bitsNeeded);
		    }
		}
		
		{
		    int distCode;
		    symbol = distBase[ distCode = decodeSymbol(distTree) ];
		    
		    int bitsNeeded;
		    if ((bitsNeeded = distExtraBits[distCode]) > 0){
			symbol = symbol + readBits(bitsNeeded);
		    }
		}
		
		// Copying byte by byte lets source and target overlap: distance 1 with length 5 repeats
		// the last byte five times.
		int dataPos = outPos - symbol;
		
		for (int j=0; j < length; j++){
		    output[outPos++] = output[dataPos + j];
		}
	    } else {
		output[outPos++] = (byte)symbol;
	    }
	}
    }
    
    /**
     * Reads numBits least-significant bit first across bytes. Example: bitCount 5 and numBits 6
     * take three bits from this byte and three from the next, leaving bitCount 3.
     */
    private static int readBits(int numBits){
	int cnt = bitCount;
	int bits = (cnt == 0) ? (bitBuffer = input[inPos++] & 0xff) : (bitBuffer >> cnt);
	
	for (int shift = 8 - cnt; shift < numBits; shift += 8) {
	    bits |= (bitBuffer = input[inPos++] & 0xff) << shift;
	}
	
	bitCount = (cnt + numBits) &  7;
	return bits & ((1 << numBits) - 1);
    }
    
    /**
     * A node holds the child index for a 0 bit in its high 16 bits and for a 1 bit in its low 16
     * bits; a leaf has the sign bit set and its symbol in the low 16 bits.
     */
    private static int decodeSymbol(int[] tree){
	int sym = tree[0];
	
	while (sym >= 0){
	    if (bitCount == 0) bitBuffer = input[inPos++] & 0xff;
	    sym = ((bitBuffer & (1 << bitCount)) == 0)
		? tree[sym >> 16]
		: tree[sym & 0xffff];
	    
	    bitCount = (bitCount + 1) &  7;
	}
	
	return sym & 0xffff;
    }
    
    private static byte[] readCodeLengths(int[] codeTree, int len){
	byte[] out;
	int num = 0, prev = 0;
	
	for (out = new byte[len]; num < len; ){
	    int sym = decodeSymbol(codeTree);
	    
	    if (sym >= 16){
		// 16 repeats the previous length, 17 and 18 repeat zero
		int extra = 3;
		
		// 16 gives 3 to 6 copies, 17 gives 3 to 10 zeros, 18 gives 11 to 138 zeros.
		if (sym == 16){
		    extra = extra + readBits(2);
		    sym = prev;
		} else {
		    if (sym == 17){
			extra = extra + readBits(3);
		    } else {
			extra = 11 + readBits(7);
		    }
		    sym = 0;
		}
		
		while (extra-- > 0) {
		    out[num++] = (byte)sym;
		}
	    } else if (sym != 0){
		out[num++] = (byte)sym;
	    } else {
		// No write is needed because a new array is already zero.
		num++;
	    }
	    
	    prev = sym;
	}
	
	return out;
    }
    
    /**
     * Builds canonical codes: each used symbol up to maxSymbol, in order, takes the next code of
     * its length and is inserted into the tree from the most significant bit down.
     */
    private static int[] buildHuffman(byte[] lengths, int maxSymbol){
	int i=0;
	
	int[] counts;
	{
	    int codeLength, count;
	    for (counts = new int[16+1], count = lengths.length; i < count; i++) {
		codeLength = lengths[i];
		counts[codeLength] = counts[codeLength] + 1;
	    }
	}
	
	counts[0] = 0;
	
	int[] limits;
	{
	    int prev = 0;
	    // limits[n] becomes the first code of length n. Fixed table example: 24 codes of length 7,
	    // 152 of 8 give first codes 0 and (0+24)<<1 = 48, so symbol 256 gets 0000000 and symbol 0
	    // gets 00110000.
	    for (limits = new int[16+1], i=1; i <= 16; i = i + 1){
		prev = (prev + counts[i-1]) << 1;
		limits[i] = prev;
	    }
	}
	
	int[] tree;
	{
	    int sym = 1;
	    // Node 0 is the root and sym hands out the next free index, so a zero child field means no
	    // child yet.
	    for (tree = new int[(maxSymbol << 1) + 16], i = 0; i <= maxSymbol; i++){
		int symLen;
		if ((symLen = lengths[i]) != 0){
		    int codeMin = limits[symLen];
		    limits[symLen] = codeMin + 1;
		    symLen = symLen - 1;
		    
		    int idx = 0;
		    while (symLen >= 0){
			if ((codeMin & (1 << symLen)) == 0){
			    int nextIdx;
			    if ((nextIdx = (tree[idx] >> 16)) == 0){
				tree[idx] = tree[idx] | (sym << 16);
				idx = (nextIdx = sym);
				sym = sym + 1;
			    } else {
				idx = nextIdx;
			    }
			} else {
			    int nextIdx;
			    if ((nextIdx = (tree[idx] & 0xffff)) == 0){
				tree[idx] = tree[idx] | sym;
				idx = (nextIdx = sym);
				sym = sym + 1;
			    } else {
				idx = nextIdx;
			    }
			}
			
			symLen = symLen - 1;
		    }
		    
		    tree[idx] = (i ^ 0x80000000);
		}
	    }
	}
	
	return tree;
    }
}
