/*
 * Builds a lookup table from a DICOM object, given the tags of its descriptor, its data and
 * optionally its segmented data. The constructor first reads three descriptor values: entry count,
 * first mapped pixel value and bit depth. It then fills data from either the plain LUT data or the
 * expanded segmented data. lookup then maps a pixel through data, clamping values outside the
 * table's range. Subclasses choose the tags; a segmentedLutDataTag of -1 means segmented data is
 * not accepted.
 */
package com.garberex.dicom.data;

import com.garberex.dicom.DDictBase;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomUtils;

public abstract class LUT {
    // firstStoredPixelValue is read as a signed or an unsigned short, depending on firstInputValueMappedSigned.
    private int numberOfEntries, firstStoredPixelValue, numberOfBits;
    private int[] data;
    /**
     * True when 8-bit entries each take their own 16-bit word; set only for plain LUT data and
     * left false for segmented data.
     */
    private boolean lut8bitsIn16bitsAllocated;
    private boolean firstInputValueMappedSigned;

    protected LUT(boolean firstInputValueMappedSigned, DicomObject dicomLutObject, int lutDescriptorTag,
            int lutDataTag, int segmentedLutDataTag) throws DicomException {
        this.firstInputValueMappedSigned = firstInputValueMappedSigned;
        // Descriptor and data tags are checked first, so a missing tag fails before any descriptor
        // value is read.
        if (null == dicomLutObject.get(lutDescriptorTag)) {
            throw new DicomException("missing lut descriptor tag");
        }
        if (segmentedLutDataTag == -1 && null == dicomLutObject.get(lutDataTag)) {
            throw new DicomException("missing lut data tag");
        }
        if (segmentedLutDataTag != -1 && null == dicomLutObject.get(lutDataTag)
                && null == dicomLutObject.get(segmentedLutDataTag)) {
            throw new DicomException("missing lut data tag and segmented lut data tag");
        }
        int lutDescriptorTagType = dicomLutObject.getType(lutDescriptorTag);
        // Types 3 and 21 are read as ints and type 23 as shorts. In the short branch, values are
        // widened without sign, except the first mapped value when signed reading is requested.
        if (lutDescriptorTagType == 3 || lutDescriptorTagType == 21) {
            numberOfEntries = dicomLutObject.getInteger(lutDescriptorTag, 0);
            firstStoredPixelValue = firstInputValueMappedSigned ? BitTools.signToInt(dicomLutObject
                    .getInteger(lutDescriptorTag, 1)) : dicomLutObject.getInteger(lutDescriptorTag, 1);
            numberOfBits = dicomLutObject.getInteger(lutDescriptorTag, 2);
        } else if (lutDescriptorTagType == 23) {
            numberOfEntries = BitTools.unsignToInt(dicomLutObject.getShort(lutDescriptorTag, 0));
            firstStoredPixelValue = firstInputValueMappedSigned ? dicomLutObject.getShort(lutDescriptorTag, 1)
                    : BitTools.unsignToInt(dicomLutObject.getShort(lutDescriptorTag, 1));
            numberOfBits = BitTools.unsignToInt(dicomLutObject.getShort(lutDescriptorTag, 2));
        } else {
            throw new DicomException("Illegal VR for lut descriptor: " + lutDescriptorTagType);
        }
        // A descriptor count of 0 stands for 65536 entries, since that many cannot fit in 16 bits.
        if (numberOfEntries == 0) {
            numberOfEntries = 65536;
        }
        data = new int[numberOfEntries];

        boolean needsSegmentExpansion = false;
        if (dicomLutObject.getSize(lutDataTag) == -1 && dicomLutObject.getSize(segmentedLutDataTag) == 1) {
            // lut data not supplied: probe for supplied segmented lut data
            needsSegmentExpansion = true;
        } else if (dicomLutObject.getSize(lutDataTag) < 1) {
            throw new DicomException("missing lut data or segmented lut data");
        }

        int lutDataType = needsSegmentExpansion ? 24 : dicomLutObject
                .getType(lutDataTag);
        if (needsSegmentExpansion) {
            int[] segments = DicomUtils.ushortToInt(dicomLutObject.getByteArray(segmentedLutDataTag, 0)
                    .getArray(0), false);
            expandSegmentedLut(segments, data);
        } else if (lutDataType == 24) {
            byte[] bytes = dicomLutObject.getByteArray(lutDataTag, 0).getArray(0);
            // A byte length of two per entry with at most 8 bits means each entry fills a whole
            // word rather than sharing one.
            lut8bitsIn16bitsAllocated = (bytes.length == 2 * numberOfEntries) && numberOfBits <= 8;
            if (numberOfBits > 8 || lut8bitsIn16bitsAllocated) {
                if (numberOfBits <= 16) {
                    for (int i = 0; i < data.length; i++) {
                        // Each entry is a little-endian word: bytes 0x34, 0x12 give 0x1234.
                        data[i] = BitTools.toInt(bytes[2 * i + 1], bytes[2 * i]);
                    }
                }
            } else {
                // 8-bit entries packed two to a word, the first in the low byte, as in the US case
                for (int i = 0; i < data.length; i++) {
                    data[i] = bytes[i] & 0xff;
                }
            }
        } else if (lutDataType == 3) {
            lut8bitsIn16bitsAllocated = 
                (dicomLutObject.getSize(lutDataTag) == numberOfEntries)&& numberOfBits <= 8;
            if (numberOfBits > 8 || lut8bitsIn16bitsAllocated) {
                if (numberOfBits <= 16) {
                    for (int i = 0; i < data.length; i++) {
                        data[i] = dicomLutObject.getInteger(lutDataTag, i);
                    }
                }
            } else {
                for (int i = 0; i < data.length; i++) {
                    // Two entries share each word, the even entry in the low byte and the odd one
                    // in the high byte: word 0x1234 gives data[0] = 0x34 and data[1] = 0x12.
                    data[i] = ((i & 1) == 0) ? 0xff & dicomLutObject.getInteger(lutDataTag, i >> 1) :
                    dicomLutObject.getInteger(lutDataTag, i >> 1) >> 8;
                }
            }
        } else {
            throw new DicomException("Illegal data type for LUT data: " + DDictBase.getTypeName(lutDataType));
        }
    }

    /**
     * Expands segmented LUT data into out. The input is a run of segments, each an opcode and a
     * length followed by its operands, and out must be filled exactly. An index error while
     * reading or writing becomes a DicomException, and so does stopping short of out.length.
     */
    private void expandSegmentedLut(int[] in, int[] out) throws DicomException {
        int op, n, outIndex = 0;
        try {
            for (int i = 0; i < in.length;) {
                op = in[i++];
                n = in[i++];
                switch (op) {
                    case 0: // discrete segment
                        while (n-- > 0) {
                            out[outIndex++] = in[i++];
                        }
                        break;
                    case 1: // linear segment
                        outIndex = linearSegment(in[i++], out, outIndex, n);
                        break;
                    case 2: // indirect segment: replays n segments starting at the given offset
                        // The offset of the segments to replay is held in two words, low half
                        // first.
                        int segmentedIndex = ((in[i++] & 0xffff) | in[i++] << 16);
                        while (n-- > 0) {
                            int subOp = in[segmentedIndex++];
                            int subLength = in[segmentedIndex++] & 0xffff;
                            switch (subOp) {
                                case 0:
                                    while (subLength-- > 0) {
                                        out[outIndex++] = in[segmentedIndex++];
                                    }
                                    break;
                                case 1:
                                    outIndex = linearSegment(in[segmentedIndex++], out, outIndex, subLength);
                                    break;
                                default:
                                    throw new DicomException(
                                            "Illegal opcode in segmented lut data: " + subOp);
                            }
                        }
                        break;
                    default:
                        throw new DicomException("Illegal opcode in segmented lut data: " + op);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            if (outIndex > out.length) {
                throw new DicomException("To much data in segmented lut");
            } else {
                throw new DicomException("Insufficient data in segmented lut: " + ex);
            }
        }
        if (outIndex < out.length) {
            throw new DicomException("Insufficient data in segmented lut");
        }
    }

    /**
     * Writes n values that step linearly from the previous output value to y1, ending exactly at
     * y1. With integer division, y0 0, y1 10 and n 4 gives 2, 5, 7, 10. It needs a previous value,
     * so it cannot start the table, and n 0 writes nothing.
     */
    private static int linearSegment(int y1, int[] out, int outIndex, int n)
            throws DicomException {
        if (outIndex == 0) {
            throw new DicomException(
                    "Illegal segment of type lineair as first segment");
        }
        try {
            int y0 = out[outIndex - 1];
            int dy = y1 - y0;
            for (int j = 1; j <= n; j++) {
                out[outIndex++] = y0 + dy * j / n;
            }
        } catch (IndexOutOfBoundsException e) {
            throw new DicomException("To much data in segmented lut during expansion of lineair segment");
        }
        return outIndex;
    }
    
    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    public int getFirstStoredPixelValue() {
        return firstStoredPixelValue;
    }

    public int getNumberOfBits() {
        return numberOfBits;
    }

    public int[] getData() {
        return data;
    }

    /**
     * Clamps out-of-range pixels to the first or last entry: with first value 100 and 4096
     * entries, 50 maps to data[0], 150 to data[50] and 5000 to data[4095].
     */
    public final int lookup(int pixel) {
        if (pixel <= firstStoredPixelValue) {
            return data[0];
        } else if (pixel >= firstStoredPixelValue + numberOfEntries) {
            return data[numberOfEntries - 1];
        } else {
            return data[pixel - firstStoredPixelValue];
        }
    }

    /**
     * Linear scan over every entry; getMax works the same way.
     */
    public int getMin() {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < data.length; i++) {
            if (data[i] < min) {
                min = data[i];
            }
        }
        return min;
    }

    public int getMax() {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > max) {
                max = data[i];
            }
        }
        return max;
    }

    public boolean isLut8bitsIn16bitsAllocated() {
        return lut8bitsIn16bitsAllocated;
    }

}
