package melratec;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of the tag tree. pos is its offset in the source file and len the bytes it takes
 * there (the header alone for a sequence or item, whose children follow in items); vl is the value
 * length (-1 undefined). array holds the element's bytes, header and value, once read or rewritten.
 */
public class DicomTag {

    public int group;
    public int element;
    public String vr = "";
    public int vl;
    public int pos;
    public int len;
    public int position;
    public List<DicomTag> items = new ArrayList<>();
    public ByteArray array;
    public boolean updated;
    public ByteOrder endian = ByteOrder.LITTLE_ENDIAN;

    /**
     * The value in array, after its header: a number for US and UL, else the text with its
     * padding.
     */
    public String getValue() {
        if (array == null) {
            return "";
        }
        array.setPosition(Math.max(0, len - vl));
        if (vr.equals("US") && vl >= 2) {
            return Integer.toString(array.readUnsignedShort());
        }
        if (vr.equals("UL") && vl >= 4) {
            return Integer.toUnsignedString(array.readUnsignedInt());
        }
        return array.readUTFBytes(vl);
    }

    public String getDump() {
        return getShortDump(true) + " vl=" + vl + " pos=" + pos + " len=" + len + (items.isEmpty() ? "" : " items=" + items.size());
    }

    public String getShortDump() {
        return getShortDump(false);
    }

    /**
     * The tag and VR, and unless headerOnly the value.
     */
    public String getShortDump(boolean headerOnly) {
        String dump = String.format("(%04X,%04X) %s", group, element, vr);
        return headerOnly ? dump : dump + " [" + getValue().trim() + "]";
    }

    public void clear() {
        if (array != null) {
            array.clear();
        }
        items.forEach(DicomTag::clear);
        items.clear();
    }
}
