package melratec;

/**
 * A tag and a value: an instruction to modify, empty or remove, or a log entry.
 */
public class Tag {

    public int group;
    public int element;
    public String value;

    public Tag(int group, int element, String value) {
        this.group = group;
        this.element = element;
        this.value = value;
    }
}
