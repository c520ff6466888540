/**
 * Reads a text resource: whitespace-separated decimal numbers, and the rest of a line as a string.
 */
final class ResourceReader {

    private String text;
    private int position;

    ResourceReader(String text) {

        this.text = text;
    }

    public final int readInt() {

        int length = text.length();

        while(position < length && text.charAt(position) <= ' ')
            position++;

        int start = position;

        while(position < length && text.charAt(position) > ' ')
            position++;

        int value = Integer.parseInt(text.substring(start, position));

        // the one space after a number belongs to it
        if(position < length && text.charAt(position) == ' ')
            position++;

        return value;
    }

    public final byte readByte() {

        return (byte)readInt();
    }

    public final String readString() {

        int end = text.indexOf('\n', position);

        if(end == -1)
            end = text.length();

        String s = text.substring(position, end);
        position = end + 1;

        return s;
    }
}
