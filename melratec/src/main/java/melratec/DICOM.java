/*
 * Loads a DICOM file into a tree of DicomTag records, edits selected elements, and writes the
 * result to a new file. parse() must run first: it opens GlobalElements.path, checks the marker
 * after the 128-byte preamble, reads tags into dcmList with sequence children under items, and
 * records the transfer syntax. That syntax governs byte order and VR handling both for reading and
 * for re-encoding. The anonymize methods then update, blank or remove elements anywhere in the
 * tree, re-encoding changed tags and recomputing group-length and sequence-length fields.
 * writeData() emits re-encoded tags from their own buffers and copies untouched tags from the
 * still-open input by offset, and clear() releases the tags and closes both files.
 */
package melratec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DICOM {
    //****************************************
    //******        변수 선언 및 할당       ******
    //****************************************
    
    private int OK = 0;
    /**
     * parse() returns this when the four bytes at offset 128 are not "DICM", or when the file
     * itself begins with "DICM" and so has no preamble.
     */
    private int ERR_NOT_DICOM = 1;
    /**
     * parse() returns this when reading any tag throws, or when the read position does not end
     * exactly at the file size.
     */
    private int ERR_PARSE = 2;
    /**
     * Top-level tags in file order, with sequence contents nested in each tag's items. The edit
     * methods modify this list in place and also assign their result back to it.
     */
    public List<DicomTag> dcmList = new ArrayList<>();
    /**
     * Filled from (0002,0010) during parse. "1.2.840.10008.1.2" selects implicit VR, with the VR
     * taken from the dictionary and a 4-byte length, and "1.2.840.10008.1.2.2" selects big endian
     * for every group after 0002. Until it is read, the meta header is decoded as explicit VR
     * little endian.
     */
    public String transferSyntax = "";
    public String sopclass = "";
    /**
     * Holds at most one entry per group/element, with the newest message replacing the older one.
     * Entries are added only while debug is true and are drained by getLog().
     */
    public List<Tag> log = new ArrayList<>();
    public int studyCount = 1;
    public Boolean debug = false;
    
    /**
     * Supplies the VR for a group/element when the data does not carry one: in implicit VR files,
     * for newly created tags, and for tags stored with an empty VR.
     */
    private DicomDictionary library = new DicomDictionary();
    
    /**
     * Byte order given to every buffer readData returns. It starts little endian and is switched
     * to big endian by readTag or hasItemTag; nothing shown switches it back.
     */
    private ByteOrder endian = ByteOrder.LITTLE_ENDIAN;
    private RandomAccessFile fileToWrite = null;
    private RandomAccessFile fileToRead = null;
    
    /**
     * Input length, set in parse. It bounds the top-level read loop and serves as the end of
     * undefined-length sequences and items.
     */
    private long filesize = 0;
    
    /**
     * Offset of the next byte to read. setDataPos and readData keep it equal to fileToRead's file
     * pointer.
     */
    private int position = 0;
    
    //****************************************
    //******        함수 선언 및 정의       ******
    //****************************************
    
    private void setDataPosBySize(int size) {
        // Relative move that also seeks. readTag passes -2 to step back and re-read a group
        // number.
        position += size;
        setDataPos(position);
    }
    
    /**
     * An IOException from seek is only printed. In that case position already holds pos while the
     * file pointer stays where it was.
     */
    private void setDataPos(int pos) {
        position = pos;
        try {
            fileToRead.seek(pos);
        } catch (IOException ex) {
            System.out.println("setDataPos IOException:" + PrintTrace(ex));
        }
    }
    
    /**
     * Reads size bytes from the file pointer into a new buffer in the current byte order, rewound
     * to 0. It does not advance position: the caller follows with setDataPosBySize(size), which
     * seeks to the old position plus size, exactly where the read stopped.
     */
    private ByteArray readData(int size) {
        try {
            position = (int) fileToRead.getFilePointer();
        } catch (IOException ex) {
            System.out.println("readData IOException:" + PrintTrace(ex));
        }
        ByteArray bytes = new ByteArray();
        bytes.setEndian(endian);
        byte[] buffer = new byte[size];
        try {
            // Near the end of the file this read can return fewer bytes than requested; the rest
            // of the buffer then stays zero.
            fileToRead.read(buffer);
            bytes.writeBytes(buffer);
            bytes.setPosition(0);
        } catch (IOException ex) {
            System.out.println("readData IOException:" + PrintTrace(ex));
        }
        return bytes;
    }
    
    
    /**
     * Returns OK, ERR_NOT_DICOM or ERR_PARSE. On ERR_PARSE, dcmList keeps the tags read before the
     * error.
     */
    public int parse() {
        try {
            // An opening error is only printed. The read below then throws unless a file is still
            // open from an earlier call, and that exception ends in ERR_PARSE.
            fileToRead = new RandomAccessFile(GlobalElements.path, "r");
            filesize = fileToRead.length();
        } catch (FileNotFoundException ex) {
            System.out.println("parse FileNotFoundException:" + PrintTrace(ex));
        } catch (IOException ex) {
            System.out.println("parse IOException:" + PrintTrace(ex));
        }
        
        
        try {
            String prefix = readUTFBytes(4);
            
            // A file starting with "DICM" (no 128-byte preamble) is rejected
            if (prefix.equals("DICM")) return ERR_NOT_DICOM;
            
            // The 128 preamble bytes are skipped unread. The marker occupies bytes 128–131, so the
            // first tag starts at 132.
            setDataPos(128);
            prefix = readUTFBytes(4);
            if (debug) System.out.println("prefix:" + prefix);
            if (!prefix.equals("DICM")) return ERR_NOT_DICOM;
            
            
            // Each readTag call consumes one whole top-level element, including any nested
            // sequence contents, so the loop advances by whole elements.
            while (position < filesize) {
                DicomTag tag = readTag();
                // The transfer syntax takes effect for every tag read after (0002,0010).
                // gettagValueString rereads the value without losing the loop's position.
                if (tag.group == 0x0002 && tag.element == 0x0010) transferSyntax = gettagValueString(tag).trim();
                if (tag.group == 0x0002 && tag.element == 0x0002) sopclass = gettagValueString(tag).trim();
                dcmList.add(tag);
            }
            
        } catch (Exception e) {
            System.out.println(PrintTrace(e));
            return ERR_PARSE;
        }
        
        if(debug) {
            System.out.println("tag dump:");
            System.out.println(dumpArray(dcmList));
            System.out.println("dump end");
        }
        
        // A final tag whose length runs past the end leaves position beyond filesize. That case is
        // reported as ERR_PARSE even though the tags were collected.
        if (position != filesize) return ERR_PARSE;        
        return OK;
    }
    
    /**
     * Builds the exception message followed by one stack frame per line, for console output.
     */
    public String PrintTrace(Exception e) {
        String trace = e.getMessage() + "\n";
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            trace += element.toString() + "\n";
        }
        return trace;
    }
    
    /**
     * Loads the tag's bytes from its start offset tag.pos into tag.array, then restores the saved
     * position. The length is clamped to the bytes left in the file: a tag at 1000 with len 30 in
     * a 1020-byte file reads 20 bytes. For a plain tag, len includes the header, so the buffer
     * starts with group and element.
     */
    public String gettagValueString(DicomTag tag) {
        int savedPosition = position;
        setDataPos(tag.pos);
        int len = (int) Math.max(0, Math.min((long) tag.len, filesize - tag.pos));
        tag.array = readData(len);
        setDataPos(savedPosition);
        return tag.getValue();
    }
    
    private String dumpArray(List<DicomTag> array) {
        return dumpArray(array, "");
    }
    
    
    /**
     * Numbers the tags of each level from 0 and indents nested levels by one more tab. Only an
     * empty top-level list yields "null", because recursion happens only for non-empty children.
     */
    private String dumpArray(List<DicomTag> array, String tab) {
        if (array.isEmpty()) {
            return "null";
        }
        String str = "";
        int k = 0;
        for (DicomTag tag : array) {
            str += "\n"+ tab + k + " : " + tag.getDump();
            if (!tag.items.isEmpty()) {
                str += dumpArray(tag.items, tab + "\t");
            }
            k++;
        }
        return str;
    }
    
    /**
     * Parses through double, so "12.9" gives 12 and "1e3" gives 1000. NaN and values outside int
     * range return def, but a non-numeric string throws NumberFormatException instead of returning
     * def.
     */
    public int parseInteger(String str, int def) {
        Double num = Double.parseDouble(str);
        if (num.isNaN() || num > 2147483647 || num < -2147483648) return def;
        return num.intValue();
    }
    
    /**
     * Encodes a brand-new element from dataStr with the same header rules readTag decodes. The
     * result is marked updated, so writeCollectionData writes its buffer rather than copying from
     * the input.
     */
    private DicomTag createTag(int group, int element, String dataStr) {
        String vr = library.vr(group, element);
        int vl = 0;
        int pos = 0;
        int len = 0;
        int position = 0;

        ByteArray tmpData = new ByteArray();
        int dataUint = 0;
        
        if (!dataStr.equals("")) {
            switch (vr) {
                case "AE":
                case "SH":
                case "CS":
                    if (dataStr.length() > 16) dataStr = dataStr.substring(0, 16);
                    // Pads to an even length: 5 characters give vl 6, and 4 give vl 4.
                    vl = dataStr.length() + (dataStr.length() % 2);
                    break;
                case "LO":
                case "PN":
                case "UI":
                    if (dataStr.length() > 64) dataStr = dataStr.substring(0, 64);
                    vl = dataStr.length() + (dataStr.length() % 2);
                    break;

                case "UL":
                    // The string becomes a 4-byte integer value. A non-number throws here, from
                    // parseInteger.
                    dataUint = parseInteger(dataStr, 0);
                    vl = 4;
                    break;

                default:
                    vl = (dataStr.length()) + (dataStr.length() % 2);
                    break;
            }
            
        }
        
        // The meta group 0002 stays little endian even in a big-endian file, matching how readTag
        // decodes it.
        if (transferSyntax.equals("1.2.840.10008.1.2.2") && group != 0x0002) {
            tmpData.setEndian(ByteOrder.BIG_ENDIAN);
        } else {
            tmpData.setEndian(ByteOrder.LITTLE_ENDIAN);
        }
        
        tmpData.writeShort(group);
        tmpData.writeShort(element);
        
        // Item tags and implicit-VR tags carry no VR, only a 4-byte length.
        if (group == 0xFFFE || (transferSyntax.equals("1.2.840.10008.1.2") && group != 0x0002)) {
            tmpData.writeUnsignedInt(vl);
        } else {
            tmpData.writeUTFBytes(vr);
            
            // These VRs use two reserved zero bytes and a 4-byte length; the other VRs use a
            // 2-byte length.
            if (vr.equals("OF") || vr.equals("OB") || vr.equals("OW") || vr.equals("SQ") || vr.equals("UN")) {
                tmpData.writeShort(0);
                tmpData.writeUnsignedInt(vl);
            } else {
                tmpData.writeShort(vl);
            }
        }
        
        position = tmpData.getPosition();
        
        
        // An empty dataStr produces a header only, with vl 0.
        if (!dataStr.equals("") && vl > 0) {
            switch (vr) {
                case "OF":
                case "OB":
                case "UI":
                    tmpData.writeUTFBytes(dataStr);
                    // UI, OB and OF values are padded with a zero byte; the other VRs are padded
                    // with a space.
                    if (vl > dataStr.length()) tmpData.writeByte(0);
                    break;

                case "UL":
                    tmpData.writeUnsignedInt(dataUint);
                    break;

                default:
                    tmpData.writeUTFBytes(dataStr);
                    if (vl > dataStr.length()) tmpData.writeByte(' ');
                    break;
            }
            
        }
        
        DicomTag tag = new DicomTag();
        tag.array = tmpData;
        // len counts the whole buffer. An explicit-VR LO "ABC" is 8 header bytes plus 4 value
        // bytes, so len is 12. The group-length sums read this field.
        tag.pos = 0;
        tag.len = tmpData.getPosition();
        tag.group = group;
        tag.element = element;
        tag.vr = vr;
        tag.vl = vl;
        tag.position = tag.len;
        tag.updated = true;
        
        
        if (debug) this.addLog(tag, "Created tag:" + tag.getShortDump() + "\n");
        
        return tag;
    }
    
    /**
     * Replaces the text of a matching group/element entry, or appends a new one, so no element is
     * listed twice.
     */
    private void addLog(DicomTag tag, String data) {
        boolean add = true;
        
        for (Tag item : log) {
            if (item.group == tag.group && item.element == tag.element) {
                item.value = data;
                add = false;
            }
        }
        
        if (add) log.add(new Tag(tag.group, tag.element, data));
    }
    
    /**
     * Concatenates the messages and empties the list, so a second call returns "" until more
     * messages are logged.
     */
    public String getLog() {
        String str = "";
        for (Tag item : log) {
            str += item.value;
            item = null;
        }
        if (!log.isEmpty()) log.clear();
        
        return str;
    }
    
    /**
     * When the last child is the sequence delimiter (FFFE,E0DD), only that delimiter is kept, so a
     * blanked undefined-length sequence is still terminated when written. In any other case the
     * children are left as they are.
     */
    private DicomTag removeSeqItemsEceptEnd(DicomTag tag) {
        if (tag.items.size() > 0) {
            int lastindex = tag.items.size() - 1;
            if (tag.items.get(lastindex).group == 0xFFFE && tag.items.get(lastindex).element == 0xE0DD) {
                DicomTag lasttag = tag.items.get(lastindex);
                tag.items = new ArrayList<>();
                tag.items.add(lasttag);
            }
        }
        return tag;
    }
    
    private DicomTag updateTag(DicomTag tag, String dataStr) {
        return updateTag(tag, dataStr, 0);
    }
    
    /**
     * Re-encodes an existing tag in place and marks it updated. vl is used only when dataStr is
     * empty: dcmListUpdateTag passes a new sequence length that way to rewrite just a sequence
     * header. Otherwise vl is derived from dataStr by the same rules as in createTag.
     */
    private DicomTag updateTag(DicomTag tag, String dataStr, int vl) {
        String vr = tag.vr;
        // An empty VR comes from item tags and from a stored VR of two U+FFFF characters, and is
        // filled from the dictionary.
        if (vr.equals("")) vr = library.vr(tag.group, tag.element);
        
        
        // Blanking a tag with children: an undefined-length one (vl -1) keeps vl -1 and only its
        // delimiter, and a defined-length one loses all children and gets vl 0.
        if (vl == 0 && dataStr.equals("") && !tag.items.isEmpty()) {
            if (tag.vl == -1) {
                vl = -1;
                tag = removeSeqItemsEceptEnd(tag);
            } else {
                tag.items = new ArrayList<>();
            }
            dataStr = "";
        }
        int dataUint = 0;
        if (!dataStr.equals("")) {
            switch (vr) {
                case "AE":
                case "SH":
                case "CS":
                    if (dataStr.length() > 16) dataStr = dataStr.substring(0, 16);
                    vl = dataStr.length() + (dataStr.length() % 2);
                    break;
                case "LO":
                case "PN":
                case "UI":
                    if (dataStr.length() > 64) dataStr = dataStr.substring(0, 64);
                    vl = dataStr.length() + (dataStr.length() % 2);
                    break;

                case "UL":
                    dataUint = parseInteger(dataStr, 0);
                    vl = 4;
                    break;

                default:
                    vl = (dataStr.length()) + (dataStr.length() % 2);
                    break;
            }
        }
        ByteArray tmpData = new ByteArray();
        
        if (transferSyntax.equals("1.2.840.10008.1.2.2") && tag.group != 0x0002) {
            tmpData.setEndian(ByteOrder.BIG_ENDIAN);
        } else {
            tmpData.setEndian(ByteOrder.LITTLE_ENDIAN);
        }
        
        tmpData.writeShort(tag.group);
        tmpData.writeShort(tag.element);
        
        // These are the same header rules as in createTag. Here UT also takes the long 4-byte
        // length form.
        if (tag.group == 0xFFFE || (transferSyntax.equals("1.2.840.10008.1.2") && tag.group != 0x0002)) {
            tmpData.writeUnsignedInt(vl);
        } else {
            tmpData.writeUTFBytes(vr);

            if (vr.equals("OF") || vr.equals("OB") || vr.equals("OW") || vr.equals("SQ") || vr.equals("UN") || vr.equals("UT")) {
                tmpData.writeShort(0);
                tmpData.writeUnsignedInt(vl);
            } else {
                tmpData.writeShort(vl);
            }
        }
        
        if (!dataStr.equals("") && vl > 0) {
            switch (vr) {
                case "OF":
                case "OB":
                case "UI":
                    tmpData.writeUTFBytes(dataStr);
                    if (vl > dataStr.length()) tmpData.writeByte(0);
                    break;

                case "UL":
                    tmpData.writeUnsignedInt(dataUint);
                    break;

                default:
                    tmpData.writeUTFBytes(dataStr);
                    if (vl > dataStr.length()) tmpData.writeByte(' ');
                    break;
            }
        }
        
        // pos is left unchanged, but updated makes the writer use array, so the old offset is no
        // longer read. len becomes the new encoded size that the group and sequence sums add up.
        tag.array = tmpData;
        tag.vl = vl;
        tag.len = tmpData.getPosition();
        tag.updated = true;
        
        if (debug) this.addLog(tag, "Updated tag:" + tag.getShortDump() + "\n");
        
        return tag;
    }
    
    /**
     * Adds up len over the list and, recursively, over the children. It returns 0 when only item
     * and item-delimiter tags contribute: a list of one 8-byte item and one 8-byte item delimiter,
     * with no children, sums to 16 on both counters and yields 0. The sequence delimiter E0DD is
     * not an item tag here, so a list containing it yields its length.
     */
    private int getSeqLen(List<DicomTag> tagList) {
        if (tagList.isEmpty()) return 0;

        int len = 0;
        int tagsLen = 0;
        int i = 0;
        
        for (i = 0; i < tagList.size(); i++) {
            len += tagList.get(i).len;
            if (isItemTag(tagList.get(i).group, tagList.get(i).element)) tagsLen += tagList.get(i).len;
            if (!tagList.get(i).items.isEmpty()) len += getSeqLen(tagList.get(i).items);
        }
        if (len == tagsLen) return 0;
        
        return len;
    }
    
    /**
     * Matches item (E000) and item delimiter (E00D), but not the sequence delimiter E0DD.
     */
    private Boolean isItemTag(int group, int element) {
        if (group == 0xFFFE && element == 0xE000) return true;
        if (group == 0xFFFE && element == 0xE00D) return true;
        return false;
    }
    
    
    // **************************************
    // *****   collection item functions    *****
    // **************************************
    
    private List<DicomTag> dcmListUpdateTag(int group, int element) {
        return dcmListUpdateTag(group, element, "", new ArrayList<>());
    }
    
    private List<DicomTag> dcmListUpdateTag(int group, int element, String dataStr) {
        return dcmListUpdateTag(group, element, dataStr, new ArrayList<>());
    }
    
    /**
     * Re-encodes every element matching group/element, at any depth, then fixes lengths around it.
     * An empty tagList stands for dcmList. The list is modified in place and returned.
     */
    private List<DicomTag> dcmListUpdateTag(int group, int element, String dataStr, List<DicomTag> tagList) {
        if (tagList.isEmpty()) tagList = dcmList;

        if (!canBeModified(group, element)) return tagList;

        int i = 0;
        int j = 0;
        int len = 0;
        int groupIndex = -1;
        for (i = 0; i < tagList.size(); i++) {
            DicomTag tag = tagList.get(i);
            if (tag.group == group) {
                // A group-length element (element 0) starts a new running sum of the lens of the
                // elements that follow it in the same group.
                if (tag.element == 0) {
                    groupIndex = i;
                    len = 0;
                    continue;
                } else if (tag.element == element) {
                    tag = updateTag(tag, dataStr);
                }
                
            } else {
                // When a tag of another group appears and the sum differs from the group-length
                // tag's len, that element's value is rewritten to the sum. Two following tags of
                // len 12 and 20 give the value "32".
                if (groupIndex > -1 && len != tagList.get(groupIndex).len) {
                    updateTag(tagList.get(groupIndex), Integer.toString(len));
                }
                groupIndex = -1;
                len = 0;
            }
            // Children are updated first. A sequence with a defined length whose stored vl differs
            // from the new child total gets its header re-encoded; vl -1 and 65535 are left alone.
            if (!tag.items.isEmpty()) {
                tag.items = dcmListUpdateTag(group, element, dataStr, tag.items);
                
                int sequenceLength = getSeqLen(tag.items);
                len += sequenceLength;
                if (tag.vl != -1 && tag.vl != 65535 && tag.vl != sequenceLength) tag = updateTag(tag, "", sequenceLength);
            }
            // The group sum includes both the children's total and the tag's own len, so a
            // sequence counts with everything it contains.
            len += tag.len;
        }
        return tagList;
    }
    
    private List<DicomTag> dcmListCreateTag(int group, int element, String dataStr) {
        return dcmListCreateTag(group, element, dataStr, new ArrayList<>(), false);
    }
    
    private List<DicomTag> dcmListCreateTag(int group, int element, String dataStr, List<DicomTag> tagList) {
        return dcmListCreateTag(group, element, dataStr, tagList, false);
    }
    
    /**
     * First runs an update so that an existing element simply takes the new value. Only when no
     * element matches is a new one inserted, before the first tag that sorts after (group,
     * element). With (0008,0020), (0008,0030), (0010,0010), creating (0008,0025) inserts it at
     * index 1. force bypasses the group-FFFE check. Only the given list is searched, not nested
     * sequences.
     */
    private List<DicomTag> dcmListCreateTag(int group, int element, String dataStr, List<DicomTag> tagList, boolean force) {
        if (tagList.isEmpty()) tagList = dcmList;
        
        if (!force && !canBeModified(group, element)) return tagList;
        
        DicomTag tag = new DicomTag();
        
        int i = 0;
        int j = 0;
        int groupIndex = -1;
        int maxIndex = -1;
        int groupLen = 0;
        
        tagList = dcmListUpdateTag(group, element, dataStr, tagList);
        for (i = 0; i < tagList.size(); i++) {
            tag = tagList.get(i);
            
            if (tag.group == group) {
                if (tag.element == 0) {
                    groupIndex = i;
                } else {
                    if (tag.element == element) {
                        return tagList;
                    }
                    groupLen += tag.len;
                }
            }
            
            if (maxIndex == -1 && (tag.group == group && tag.element > element || tag.group > group)) {
                maxIndex = i;
                break;
            }
        }
        
        // When no later tag exists, maxIndex stays -1 and nothing is inserted.
        if (maxIndex > -1) {
            tag = createTag(group, element, dataStr);
            groupLen += tag.len;
            tagList.add(maxIndex, tag);
        }
        
        // Rewrites the group-length element's value to groupLen when that group has one.
        if (groupIndex > -1 && groupLen != 0) {
            tagList.set(groupIndex, updateTag(tagList.get(groupIndex), Integer.toString(groupLen)));
        }
        return tagList;
    }
    
    private List<DicomTag> dcmListRemoveTag(int group, int element) {
        return dcmListRemoveTag(group, element, new ArrayList<>());
    }
    
    
    /**
     * Removes matching elements at any depth. With element 0, every element of the group except
     * its group-length element is removed, and that element then goes too once its remaining sum
     * is 0.
     */
    private List<DicomTag> dcmListRemoveTag(int group, int element, List<DicomTag> tagList) {
        DicomTag tag = new DicomTag();
        
        int i = 0;
        int j = 0;
        int len = 0;
        int groupIndex = -1;
        int removedIndex = -1;
        
        boolean addLen = true;
        
        if (tagList.isEmpty()) tagList = dcmList;
        
        for (i = 0; i < tagList.size(); i++) {
            tag = tagList.get(i);
            
            if (tag.group == group) {
                if (tag.element == 0) {
                    groupIndex = i;
                    len = 0;
                    continue;
                } else if (element==0) {
                    removedIndex = i;

                } else if (tag.element == element) {
                    removedIndex = i;
                }
                
            } else {
                // When a group ends, its length is rewritten to what remains, or the group-length
                // tag is dropped when nothing remains. The i-- keeps i on the current tag after
                // the earlier index shifts down.
                if (groupIndex > -1 && len != tagList.get(groupIndex).len) {
                    if (len > 0) {
                        tagList.set(groupIndex, updateTag(tagList.get(groupIndex), Integer.toString(len)));
                    } else {
                        if (debug) this.addLog(tagList.get(groupIndex),  "Remove tag:" + tagList.get(groupIndex).getShortDump(true) + "\n");
                        tagList.remove(groupIndex);
                        i--;
                    }
                }
                groupIndex = -1;
                len = 0;
            }
           addLen = true;
            
            // A tag about to be removed is not descended into.
            if (!tag.items.isEmpty() && removedIndex != i && !tag.items.isEmpty()) {
                tag.items = dcmListRemoveTag(group, element, tag.items);

                int sequenceLength = getSeqLen(tag.items);
                len += sequenceLength;
                // An undefined-length sequence whose contents sum to 0 under getSeqLen is removed
                // outright. A defined-length one gets its header re-encoded with the new length.
                if (tag.vl == -1 || tag.vl == 65535) {
                    if (sequenceLength == 0) {
                        if (debug) this.addLog(tagList.get(i),  "Remove tag:" + tagList.get(i).getShortDump(true) + "\n");
                        tagList.remove(i);
                        i--;
                        addLen = false;
                    }
                } else {
                    if (tag.vl != sequenceLength) tag = updateTag(tag, "", sequenceLength);
                }
            }
            
            if (removedIndex > -1) {
                if (debug) this.addLog(tagList.get(removedIndex),  "Remove tag:" + tagList.get(removedIndex).getShortDump(true) + "\n");
                
                // The i-- revisits the element that shifted into this index, and addLen keeps the
                // removed tag out of the group sum.
                tagList.remove(removedIndex);
                i--;
                addLen = false;
                removedIndex = -1;
            }
            if (addLen) len += tag.len;
        }
        return tagList;
    }
    
    
    /**
     * Needs fileToRead still open from parse, because unchanged tags are copied from it. The
     * preamble is written as zeros rather than copied. Errors are printed and can leave a partial
     * file, and the output stays open until clear().
     */
    public void writeData() {
        try {
            fileToWrite = new RandomAccessFile(new File(GlobalElements.save), "rw");
            // An existing file is overwritten from its start, so its old bytes must not remain.
            fileToWrite.setLength(0);
            
            ByteArray header = new ByteArray();
            
            for (int i = 0; i < 128; i++) {
                header.writeByte(0);
            }
            header.writeUTFBytes("DICM");
            header.setPosition(0);
            fileToWrite.write(header.getBytes());

            writeCollectionData(dcmList);
            header.clear();
        } catch (FileNotFoundException ex) {
            System.out.println("writeData FileNotFoundException:" + PrintTrace(ex));
        } catch (IOException ex) {
            System.out.println("writeData IOException:" + PrintTrace(ex));
        }
    }
    
    
    /**
     * Copies tag.len bytes from the tag's original offset in 1 KB chunks, or 1 MB chunks when the
     * tag is over 1 MB. A 2500-byte tag goes as 1024, 1024, 452. A read or write error ends the
     * copy and is passed on to writeData.
     */
    private void moveTagBytes(DicomTag tag) throws IOException {
        setDataPos(tag.pos);
        int chunksize = 1024;
        if (tag.len > 1024 * 1024) chunksize = 1024 * 1024;
        
        if (tag.len < chunksize) chunksize = tag.len;
        int readlen = 0;
        
        while (true) {
            try {
                byte[] chunk = new byte[chunksize];
                fileToRead.read(chunk);
                fileToWrite.write(chunk);
                readlen += chunksize;
                
                // Shrinks the next chunk to the bytes still missing.
                if (tag.len < readlen + chunksize) chunksize = tag.len - readlen;
                
                // Stops once more bytes than the file size have been copied.
                if (readlen > filesize) return;
                
                // Pauses 50 ms before each full 1 MB chunk.
                if (chunksize == 1024 * 1024) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException ex) {
                System.out.println("moveTagBytes InterruptedException:" + PrintTrace(ex));
            }
            // A zero-length tag reads and writes nothing and exits on the first pass.
            if (tag.len <= readlen) break;
        }
    }
    
    
    /**
     * A parent is written before its children. For a parsed sequence, len covers only the header,
     * so the children supply the rest. The first write error ends the writing.
     */
    private void writeCollectionData(List<DicomTag> tagList) throws IOException {
        for (DicomTag tag : tagList) {
            // An updated tag is written from its re-encoded buffer; any other tag is copied from
            // the input by its pos and len.
            if (tag.updated) {
                tag.array.setPosition(0);
                byte[] bytes = tag.array.getBytes();
                fileToWrite.write(bytes);
            } else {
                moveTagBytes(tag);
            }
            // Children follow right after their parent, so the output order is the tree walked
            // depth-first, matching the input order.
            if (!tag.items.isEmpty()) writeCollectionData(tag.items);
        }
    }
    
    
    /**
     * Item and delimiter tags (group FFFE) are never edited through the update or remove paths, so
     * sequence structure markers survive.
     */
    private boolean canBeModified(int group, int element) {
        return (group != 0xFFFE);
    }
    
    
    /**
     * Only updates: a UID that is absent from the file is not created. Each call walks the whole
     * tree.
     */
    public void anonymizeUID() {
        dcmList = this.dcmListUpdateTag(0x0002, 0x0003, GlobalElements.imageUID);
        dcmList = this.dcmListUpdateTag(0x0008, 0x0018, GlobalElements.imageUID);
        dcmList = this.dcmListUpdateTag(0x0020, 0x000D, GlobalElements.studyUID);
        dcmList = this.dcmListUpdateTag(0x0020, 0x000E, GlobalElements.seriesUID);
    }
    
    /**
     * Every element matching a Tag's group/element takes that Tag's value; missing elements are
     * not added.
     */
    public void anonymizeModifyTags(List<Tag> tags) {
        if (tags.isEmpty()) return;
        
        int i = 0;
        for (i = 0; i<tags.size(); i++) {
            dcmList = dcmListUpdateTag(tags.get(i).group, tags.get(i).element, tags.get(i).value);
        }
    }
    
    /**
     * An empty value leaves a header with vl 0. Sequences lose their children, or keep only the
     * delimiter if their length is undefined.
     */
    public void anonymizeEmptyTags(List<Tag> tags) {
        if (tags.isEmpty()) return;
        
        int i = 0;
        for (i = 0; i<tags.size(); i++) {
            dcmList = dcmListUpdateTag(tags.get(i).group, tags.get(i).element);
        }
    }
    
    public void anonymizeRemoveTags(List<Tag> tags) {
        if (tags.isEmpty()) return;
        
        int i = 0;
        for (i = 0; i<tags.size(); i++) {
            dcmList = dcmListRemoveTag(tags.get(i).group, tags.get(i).element);
        }
    }
    
    /**
     * A file that was never opened is null, and equals on it throws NullPointerException, which is
     * caught.
     */
    public void clear() {
        if (!dcmList.isEmpty()) {
            for (DicomTag item : dcmList) {
                item.clear();
                item = null;
            }   dcmList.clear();
        }
        
        try {
            if (!fileToRead.equals(null)) fileToRead.close();
            if (!fileToWrite.equals(null)) fileToWrite.close();
        } catch (IOException e) {
        } catch (NullPointerException e) {}
    }
    
    
    /**
     * Reads in the current byte order and advances position by 2.
     */
    private int readUnsignedShort() {
        ByteArray data = readData(2);
        int value = data.readUnsignedShort();
        
        setDataPosBySize(2);
        data.clear();
        return value;
    }
    private int readUnsignedInt() {
        ByteArray data = readData(4);
        int value = data.readUnsignedInt();
        setDataPosBySize(4);
        data.clear();
        return value;
    }
    private String readUTFBytes(int len) {
        ByteArray data = readData(len);
        String value = data.readUTFBytes(len);
        setDataPosBySize(len);
        data.clear();
        return value;
    }
    private DicomTag readTag() {
        return readTag("");
    }
    
    /**
     * Reads one element header at position. A sequence that has items has its children read
     * recursively into items, which leaves position after them; for other elements, the value is
     * skipped. len ends as header plus vl for plain tags and as header only for tags with
     * children.
     */
    private DicomTag readTag(String parentVr) {
        int pos = 0;
        int len = 0;
        int group = 0;
        int element = 0;
        String vr = "";
        int vl = 0;
        List<DicomTag> items = new ArrayList<>();
        
        DicomTag tag = new DicomTag();
        
        // Start offset of the header, later used by moveTagBytes and gettagValueString.
        pos = position;
        
        group = readUnsignedShort();
        
        len += 2;
        
        // Explicit VR big endian: everything after group 0x0002 is re-read as big endian
        if (transferSyntax.equals("1.2.840.10008.1.2.2") && group != 0x0002 && !endian.equals(ByteOrder.BIG_ENDIAN)){
            endian = ByteOrder.BIG_ENDIAN;
            // Steps back so the group just read little endian is read again big endian. This
            // happens once, at the first tag after group 0002.
            setDataPosBySize(-2);
            group = readUnsignedShort();
        }
        element = readUnsignedShort();
        len += 2;
        
        // An item carries no VR. Its contents are parsed only inside an SQ; under OB or OW the
        // fragments stay an opaque value that is skipped.
        if (group == 0xFFFE && element == 0xE000) {
            vr = "";
            vl = readUnsignedInt();
            len += 4;
            if (parentVr.equals("SQ")) {
                items = getItemItems(vl);
            }
            
        } else if (transferSyntax.equals("1.2.840.10008.1.2") && group != 0x0002){
            vr = library.vr(group, element);
            vl = readUnsignedInt();
            len += 4;
            if (vr.equals("OF") || vr.equals("OB") || vr.equals("OW") || vr.equals("SQ")) {
                // Contents are parsed only when the next tag is an item or a delimiter; otherwise
                // the value is skipped as bytes.
                if (hasItemTag()) items = getSequenceItems(vl, vr);
            }
        } else {
            vr = readUTFBytes(2);
            len += 2;
            
            if (vr.equals("OF") || vr.equals("OB") || vr.equals("OW") || vr.equals("SQ")) {
                // two reserved bytes before the 4-byte length
                readUnsignedShort();
                len += 2;
                vl = readUnsignedInt();
                len += 4;
                // Sequences in the meta group are not descended into.
                if (group != 0x0002 && hasItemTag()) {
                    items = getSequenceItems(vl, vr);
                }
                
            } else if (vr.equals("UT") || vr.equals("UN")) {
                readUnsignedShort();
                len += 2;
                vl = readUnsignedInt();
                len += 4;
            } else {
                // Short form: a 2-byte length of at most 65535.
                vl = readUnsignedShort();
                len += 2;
            }
        }
        tag.pos = pos;
        tag.len = len;
        tag.group = group;
        tag.element = element;
        tag.vr = vr;
        tag.vl = vl;
        tag.items = items;
        tag.position = position;
        
        
        // A length of 65535 is treated as 0, so no value bytes are counted or skipped.
        if (tag.vl == 65535) tag.vl = 0;
        if (tag.vr.equals("\uFFFF\uFFFF")) tag.vr = "";
        // A 4-byte length of 2^31 or more, other than 0xFFFFFFFF (-1), comes out negative as an
        // int and is rejected. For example, 0x80000000 becomes -2147483648, and the exception
        // makes parse return ERR_PARSE.
        if (tag.vl < -1) {
            throw new IllegalStateException("Invalid value length " + Integer.toUnsignedString(tag.vl) + " at position " + pos);
        }
        // Undefined-length tags and tags with children keep len as the header size only, since the
        // children carry their own lengths.
        if (tag.vl != -1 && tag.vl != 65535 && tag.items.isEmpty()) tag.len += tag.vl;
        
        tag.endian = endian;
        if (tag.vl != -1 && tag.vl != 65535 && tag.items.isEmpty()) this.setDataPosBySize(tag.vl);
        
        return tag;
    }
    
    /**
     * Peeks at the next group and element and seeks back, returning true for an item, an item
     * delimiter or a sequence delimiter. At or beyond the end of the file it returns false without
     * reading.
     */
    private boolean hasItemTag() {
        if (position >= filesize) return false;
        
        int pos = position;
        int group = 0;
            
        // Makes sure the peek reads big endian in a big-endian file.
        if (transferSyntax.equals("1.2.840.10008.1.2.2") && !endian.equals(ByteOrder.BIG_ENDIAN)) endian = ByteOrder.BIG_ENDIAN;
        
        group = readUnsignedShort();
        int element = readUnsignedShort();
        setDataPos(pos);
        
        return (group == 0xFFFE && (element == 0xE000 || element == 0xE00D || element == 0xE0DD));
    }
    
    public List<DicomTag> getSequenceItems(int sequenceLen) {
        return getSequenceItems(sequenceLen, "");
    }

    /**
     * Reads tags until position reaches the sequence end or a sequence delimiter appears.
     * Undefined lengths (-1 or 65535) run to the end of the file. For vl 100 starting at 500, it
     * stops after the tag that brings position to 600 or beyond.
     */
    public List<DicomTag> getSequenceItems(int sequenceLen, String parentVr) {
        List<DicomTag> items = new ArrayList<>();
        
        long endPosition = (int) filesize;
        
        if (sequenceLen != -1 && sequenceLen != 65535) {
            endPosition = position + sequenceLen;
        }
        
        boolean run = true;
        while (run) {
            DicomTag tag = readTag(parentVr);
            
            // The end check runs after each read, so at least one tag is read.
            if (position >= endPosition) {
                run = false;
            }
            
            // sequence delimitation item
            if (tag.group == 0xFFFE && tag.element == 0xE0DD) {
                run = false;
            }
            // The delimiter is kept as the last child, so writeCollectionData writes it back.
            items.add(tag);
        }
        return items;
    }
    
    
    /**
     * Reads the contents of one item until its length is used up or an item delimiter appears. A
     * read error is passed on, so that parse() answers ERR_PARSE.
     */
    public List<DicomTag> getItemItems(int sequenceLen) {
        List<DicomTag> items = new ArrayList<>();
       try {
            long endPosition = filesize;
            
            // An undefined item length is bounded by the end of the file.
            if (sequenceLen != -1 && sequenceLen != 65535) {
                endPosition = position + sequenceLen;
            }

            boolean run = true;
            while (run) {
                // Children are read without a parent VR, so an item tag found directly here has
                // its bytes skipped as a value.
                DicomTag tag = readTag();

                if (position >= endPosition) {
                    run = false;
                }
               
                // item delimitation item
                if (tag.group == 0xFFFE && tag.element == 0xE00D) {
                    run = false;
                }
                // The item delimiter is kept as the last child so it is written back.
                items.add(tag);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage() + "3");
            // a damaged item fails the parse rather than leaving it misaligned
            throw e;
        }
        return items;
    }
    
}
