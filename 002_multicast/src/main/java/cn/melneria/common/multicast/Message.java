/*
 * Holds a message body as bytes, converting with the platform default charset in both directions;
 * MAX_SIZE is the limit Channel.send enforces.
 */
package cn.melneria.common.multicast;

public class Message {
    public static final int MAX_SIZE = 41400;
    public static final String MAX_SIZE_MESSAGE = "Message size to large(allow max " + MAX_SIZE + " bytes)";
    byte[] buffer;
    public byte[] getBuffer() { return buffer; }
    public Message(String msg) { buffer = msg.getBytes(); }
    public Message(byte[] buffer) { this.buffer = buffer; }
    /**
     * Copies the slice, unlike the one-argument constructor, which keeps the caller's array.
     */
    public Message(byte[] buffer, int offset, int length) {
        byte[] buf = new byte[length];
        System.arraycopy(buffer, offset, buf, 0, length);
        this.buffer = buf;
    }
    public String toString() {return new String(buffer);}
}
