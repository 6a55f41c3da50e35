/*
 * Wraps one message body and frames it for the wire with a leading length byte.
 */
package lib.visual.chart;

/**
 * 发给手机端的一条消息: 首字节是命令. 线上先发一个字节的长度, 再发消息本身
 */
public class Packet {

    private final byte[] data;

    public Packet(byte[] data) {
        this.data = data;
    }

    public byte[] toBytes() {
        // The length is cast to one byte, so only its low eight bits are sent. A 5-byte body
        // becomes 6 bytes, the first of which is 5.
        return CommonUtil.concat(new byte[]{(byte) data.length}, data);
    }
}
